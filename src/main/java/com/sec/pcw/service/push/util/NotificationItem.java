package com.sec.pcw.service.push.util;

import android.text.TextUtils;

public final class NotificationItem {

	private int type;
    private String url;
    private String title;
    private String subText;

    /**
     * @return the type
     */
    public final int getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public final void setType(final int type) {
        this.type = type;
    }

    /**
     * @return the url
     */
    public final String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public final void setUrl(final String url) {
        this.url = url;
    }

    /**
     * @return the title
     */
    public final String getTitle() {
        return title;
    }
  
    /**
     * @param title the title to set
     */
    public final void setTitle(final String title) {
        this.title = title;
    }

    /**
     * @return the subText
     */
    public final String getSubText() {
        return subText;
    }


    /**
     * @param subText the subText to set
     */
    public final void setSubText(final String subText) {
        this.subText = subText;
    }
    
    /**
     * A title is always required. Type 1 needs nothing more, type 2 also needs a non-empty url,
     * and any other type is invalid. Since && binds before ||, this reads as 1 == type || (2 ==
     * type && url set).
     */
    public final boolean isValid() {
    	return !TextUtils.isEmpty(title)
    	        && (1 == type || 
    	        2 == type && !TextUtils.isEmpty(url));
    }
    
    @Override
    public final String toString() {
        // Unset fields print as "null".
        final StringBuffer sb = new StringBuffer();
        sb.append("[ type:").append(type)
        .append(", url:").append(url)
        .append(", title:").append(title)
        .append(", subText:").append(subText)
        .append(" ]");
        return sb.toString();
    }
}
