/*
 * Reports whether any visible TextView in the given set shows a trailing ellipsis, working out the
 * answer once and keeping it.
 */
package com.bridatix.asp.ui.hover;

import android.text.Layout;
import android.view.View;
import android.widget.TextView;

/**
 * A Condition checker which returns true if any of the specified TextViews have a trailing ellipsis.
 */
public final class EllipsisChecker implements GenericActionHoverListener.Condition2 {
    private final TextView[] textViews;
    /**
     * Null until isActive first runs. After that the stored answer is returned, so later text or
     * layout changes do not alter it.
     */
    private       Boolean    cachedResult = null;

    public EllipsisChecker(final TextView... textViews) {
        this.textViews = textViews;
    }

    @Override
    public final boolean isActive() {
        if (cachedResult == null) {
            for (final TextView textView : textViews) {
                if (textView.getVisibility() == View.VISIBLE) {
                    final Layout layout = textView.getLayout();
                    // Only the last line's ellipsis count is checked. A view with no layout yet,
                    // or with zero lines, counts as not ellipsized.
                    final boolean ellipsized = layout != null && layout.getLineCount() > 0 && layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
                    if (ellipsized) {
                        cachedResult = true;
                        break;
                    }
                }
            }
            // When no visible view is ellipsized, or the array is empty, the stored answer becomes
            // false.
            if (cachedResult == null) {
                cachedResult = false;
            }
        }
        return cachedResult;
    }
}
