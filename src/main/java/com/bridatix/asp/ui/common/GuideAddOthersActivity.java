/*
 * Shows a three-page help guide for PC, mobile and TV, with a row of tabs and a swipeable
 * ViewPager kept in step. The tabs hold only empty placeholder content, and the visible pages are
 * three help fragments served by the inner pager adapter. Picking a tab moves the pager to the
 * same index, and swiping the pager selects the matching tab, so the tab order and the fragment
 * list order must match. Left and right D-pad presses inside a scrolling page switch tabs, and the
 * home button closes the screen.
 */
package com.bridatix.asp.ui.common;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ui.LifecycleTrackingActivity;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.R;
import com.sec.pcw.util.DebugLog;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

@SuppressWarnings("deprecation")
public class GuideAddOthersActivity extends LifecycleTrackingActivity implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {

    private TabHost tabHost;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private final HashMap<String, TabInfo> tabInfos = new HashMap<String, TabInfo>();

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        DebugLog.logDebug("jsmith", "onCreate");
        // The theme is chosen from a static application flag before setContentView, so the
        // inflated layout picks up the chosen style.
        if (ASPApplication.notificationOverride) {
            this.setTheme(R.style.SLPF_Theme_Light);
        } else {
            this.setTheme(R.style.SLPF_Theme);
        }

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);

        setTitle(R.string.temp_code_028);

        setContentView(R.layout.guide_add_other);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before any tab is added, because this TabHost is found in the layout
        // rather than hosted by a TabActivity.
        tabHost.setup();

        // Each tab's tag, fragment class and creation bundle are recorded in tabInfos, keyed by
        // tag.
        TabInfo tabInfo = new TabInfo("pc", PcRegisterHelpFragment.class, arg0);
        addTab(GuideAddOthersActivity.this, tabHost,
                tabHost.newTabSpec("pc").setIndicator(getResources().getString(R.string.register_title_pc)));
        this.tabInfos.put(tabInfo.tag, tabInfo);
        tabInfo = new TabInfo("mobile", MobileRegisterHelpFragment.class, arg0);
        addTab(GuideAddOthersActivity.this, tabHost,
                tabHost.newTabSpec("mobile").setIndicator(getResources().getString(R.string.register_title_mobile)));
        this.tabInfos.put(tabInfo.tag, tabInfo);
        tabInfo = new TabInfo("tv", TvRegisterHelpFragment.class, arg0);
        addTab(GuideAddOthersActivity.this, tabHost,
                tabHost.newTabSpec("tv").setIndicator(getResources().getString(R.string.register_title_tv)));
        this.tabInfos.put(tabInfo.tag, tabInfo);

        tabHost.setOnTabChangedListener(this);

        // Each tab indicator gets the id 1110 plus its index (1110, 1111, 1112), so
        // dispatchKeyEvent can point upward focus from a page at its tab. On Lollipop and later,
        // the child at index 1 of an indicator, when it is a TextView, becomes a single-line
        // marquee label.
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setId(i + 1110);
            if (UiUtils.isLollipopOrLater() && tabHost.getTabWidget().getChildAt(i) instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) tabHost.getTabWidget().getChildAt(i);
                if (vg.getChildAt(1) instanceof TextView) {
                    TextView tv = (TextView) vg.getChildAt(1);
                    tv.setSingleLine();
                    tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                }
            }
        }

        // The fragment order PC, mobile, TV must match the tab order above, since tab and page
        // indexes are passed across unchanged.
        final List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(Fragment.instantiate(this, PcRegisterHelpFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, MobileRegisterHelpFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, TvRegisterHelpFragment.class.getName()));

        this.pagerAdapter = new TabPagerAdapter(super.getSupportFragmentManager(), fragments);
        this.viewPager = (ViewPager) super.findViewById(R.id.viewpager);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setOnPageChangeListener(this);
    }

    /**
     * Gives the tab an empty content view, so selecting it only changes the indicator and the
     * pager supplies the real page.
     */
    private static void addTab(final GuideAddOthersActivity activity, final TabHost tabHost, final TabHost.TabSpec tabSpec) {
        tabSpec.setContent(activity.new EmptyTabContentFactory(activity));
        tabHost.addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tabId) {
        // The tab index is used directly as the pager page index.
        int currentPage = tabHost.getCurrentTab();
        viewPager.setCurrentItem(currentPage);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        // This is the reverse direction of onTabChanged: a swipe to page n selects tab n.
        this.tabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds a zero-size blank View for every tab tag, used only to satisfy the TabHost's need for
     * content.
     */
    final class EmptyTabContentFactory implements TabHost.TabContentFactory {

        private final Context context;

        public EmptyTabContentFactory(final Context context) {
            this.context = context;
        }

        @Override
        public final View createTabContent(final String tag) {
            final View view = new View(this.context);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);
            return view;
        }
    }

    /**
     * Holds a tab's tag, its fragment class and the bundle given to onCreate.
     */
    private final class TabInfo {
        private final String tag;
        private final Class<?> clazz;
        @SuppressWarnings("unused")
        private final Bundle args;

        TabInfo(final String _tag, final Class<?> _class, final Bundle _args) {
            this.tag = _tag;
            this.clazz = _class;
            this.args = _args;
        }
    }

    /**
     * Serves the pre-built fragments by list position, so the page count equals the list size,
     * which is three here.
     */
    public final class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments;

        public TabPagerAdapter(final FragmentManager fm, final List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public final Fragment getItem(final int position) {
            // Position must lie between 0 and size minus 1; anything else makes List.get throw
            // IndexOutOfBoundsException.
            return this.fragments.get(position);
        }

        @Override
        public final int getCount() {
            return this.fragments.size();
        }

        @Override
        public final CharSequence getPageTitle(final int position) {
            String title;
            switch (position) {
                case 0:
                    title = getString(R.string.register_title_pc);
                    break;
                case 1:
                    title = getString(R.string.register_title_pc);
                    break;
                case 2:
                    title = getString(R.string.register_title_pc);
                    break;
                default:
                    title = getString(R.string.register_title_pc);
            }
            return title;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.logDebug("jsmith", "onDestroy");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        // The home item is the up arrow enabled in onCreate and closes the screen; every other
        // item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        final View currFocus = this.getCurrentFocus();
        // Only key-down events are intercepted, and only while focus sits on a ScrollView, which
        // is the body of a page.
        if (currFocus != null && currFocus instanceof ScrollView && event.getAction() == KeyEvent.ACTION_DOWN) {
            final int currentPage = tabHost.getCurrentTab();
            // Pressing up from the page moves focus to the current tab's indicator, using the ids
            // assigned in onCreate.
            currFocus.setNextFocusUpId(tabHost.getTabWidget().getChildAt(currentPage).getId());
            // Left on tab 0 is consumed without moving; left on tab 1 selects tab 0 and moves
            // focus to the tab host.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (currentPage > 0) {
                    tabHost.setCurrentTab(currentPage - 1);
                    tabHost.requestFocus();
                }
                result = true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // With three tabs, right moves only from tab 0 or tab 1; on tab 2 the key is still
                // consumed but nothing changes.
                if (currentPage < tabHost.getTabWidget().getTabCount() - 1) {
                    tabHost.setCurrentTab(currentPage + 1);
                    tabHost.requestFocus();
                }
                result = true;
            }
        }
        // Keys not handled above go through the normal dispatch.
        return result == false ? super.dispatchKeyEvent(event) : true;
    }
}
