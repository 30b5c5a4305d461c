/*
 * Stand-in for the support library's v13 FragmentTabHost, which no package registry serves. It does
 * the part the app uses: a TabHost whose tabs each show one platform Fragment, created from its class
 * and arguments when the tab is selected, in the host's tab content frame (android.R.id.tabcontent).
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    private final Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
    private final Map<String, Bundle> arguments = new HashMap<String, Bundle>();
    private Context context;
    private FragmentManager fragmentManager;
    private String shownTag;

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager) {
        super.setup();
        this.context = context;
        this.fragmentManager = manager;
        // Unlike the support library's host, this one doesn't override setOnTabChangedListener, so
        // a caller's later listener replaces this one and tabs stop switching fragments.
        setOnTabChangedListener(this);
    }

    public void addTab(TabSpec tabSpec, Class<?> fragmentClass, Bundle args) {
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                View empty = new View(context);
                empty.setMinimumWidth(0);
                empty.setMinimumHeight(0);
                return empty;
            }
        });
        classes.put(tabSpec.getTag(), fragmentClass);
        arguments.put(tabSpec.getTag(), args);
        boolean first = getTabWidget().getTabCount() == 0 && shownTag == null;
        super.addTab(tabSpec);
        if (first) {
            onTabChanged(tabSpec.getTag());
        }
    }

    @Override
    public void onTabChanged(String tag) {
        if (tag == null || tag.equals(shownTag) || !classes.containsKey(tag)) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment shown = shownTag == null ? null : fragmentManager.findFragmentByTag(shownTag);
        if (shown != null) {
            transaction.detach(shown);
        }
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = Fragment.instantiate(context, classes.get(tag).getName(), arguments.get(tag));
            transaction.add(android.R.id.tabcontent, fragment, tag);
        } else {
            transaction.attach(fragment);
        }
        shownTag = tag;
        // The support library's host commits with commit() and only after onAttachedToWindow; this
        // one commits at once, even from addTab.
        transaction.commitAllowingStateLoss();
    }
}
