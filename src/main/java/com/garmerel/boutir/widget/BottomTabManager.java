/*
 * Builds and drives the home screen's bottom tab bar: a fixed list of five tabs (home, order,
 * product, people, more) is turned into a FragmentPagerItemAdapter for the activity's ViewPager,
 * and a SmartTabLayout draws one custom icon-and-title view per tab. As each tab view is created,
 * its icon and title views are recorded, so that the page-change listener can later recolour them
 * by index for enterprise users. On each page change the listener also updates the status bar
 * colour and the activity's add-product button, then notifies the shown fragment. Instances come
 * only from init, which needs the activity's layout to already contain view_pager_tab and
 * viewPager; the other public methods act on the pager that init wired up.
 */
package com.garmerel.boutir.widget;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.garmerel.boutir.R;
import com.garmerel.boutir.activity.HomeActivity;
import com.garmerel.boutir.activity.order.OrderListFragment;
import com.garmerel.boutir.activity.people.PendingCartsFragment;
import com.garmerel.boutir.activity.people.PeopleHomeFragment;
import com.garmerel.boutir.activity.product.ProductListFragment;
import com.garmerel.boutir.activity.setting.MoreSettingFragment;
import com.garmerel.boutir.activity.store.HomePageFragment;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.utils.ColorUtils;

import java.util.ArrayList;
import java.util.List;

public class BottomTabManager {
    /**
     * Implemented by tab fragments that reloadTab can ask to refresh; fragments without it are
     * skipped.
     */
    public interface Reloadable {
        void reload();
    }

    /**
     * Implemented by tab fragments that want onPageShown called each time their page is selected.
     */
    public interface TabFragment {
        void onPageShown();
    }

    /**
     * One tab's string resource for the title, drawable resource for the icon, and the fragment
     * class the adapter creates for that page.
     */
    private static class Tab {
        int title;
        int image;
        Class<? extends Fragment> fragment;

        Tab(int title, int image, Class<? extends Fragment>fragment) {
            this.title = title;
            this.image = image;
            this.fragment = fragment;
        }
    }

    private SmartTabLayout viewPagerTab;
    private ViewPager viewPager;
    private FragmentPagerItemAdapter adapter;

    /**
     * Icon and title views appended by the custom tab view factory in creation order, so
     * onPageSelected can index them by page position; tabTitles follows the same order.
     */
    private List<ImageView> tabImages = new ArrayList<>();
    private List<TextView> tabTitles = new ArrayList<>();

    /**
     * Private so that every instance is built and wired through init.
     */
    private BottomTabManager() {

    }

    /**
     * List order fixes the page indexes: 0 home, 1 order, 2 product, 3 people, 4 more. Code below
     * hard-codes index 0, 2 and 4, so reordering or inserting tabs must update those checks too.
     */
    private static List<Tab> getTabList() {
        List <Tab> tabs = new ArrayList<>();

        Tab home = new Tab(R.string.TXT_MAIN_Home, R.drawable.state_home_tab_store, HomePageFragment.class);
        Tab order = new Tab(R.string.TXT_MAIN_Order, R.drawable.state_home_tab_order, OrderListFragment.class);
        Tab product = new Tab(R.string.TXT_MAIN_Product, R.drawable.state_home_tab_product, ProductListFragment.class);
        Tab people;

        // The people tab shares its title and icon in both cases; only the fragment class depends
        // on the enterprise flag.
        if(App.me.isEnterpriseUser()) {
            people = new Tab(R.string.TXT_SSM_People, R.drawable.state_home_tab_people, PendingCartsFragment.class);
        } else {
            people = new Tab(R.string.TXT_SSM_People, R.drawable.state_home_tab_people, PeopleHomeFragment.class);
        }

        Tab more = new Tab(R.string.TXT_MAIN_More, R.drawable.state_home_tab_more, MoreSettingFragment.class);


        tabs.add(home);
        tabs.add(order);
        tabs.add(product);
        tabs.add(people);
        tabs.add(more);

        return tabs;
    }

    public static BottomTabManager init(final HomeActivity activity) {
        BottomTabManager manager = new BottomTabManager();

        List <Tab> tabs = getTabList();

        // Registers each fragment class under its title resource; the adapter later reports that
        // title through getPageTitle.
        FragmentPagerItems.Creator creator = FragmentPagerItems.with(activity);
        for (int i = 0; i < tabs.size(); i++) {
            Tab t = tabs.get(i);
            creator.add(t.title, t.fragment);
        }

        manager.viewPagerTab = activity.findViewById(R.id.view_pager_tab);
        manager.viewPager = activity.findViewById(R.id.viewPager);
        // With a limit equal to the tab count (5), every page stays alive once it has been
        // created, so fragment state is kept across tab switches and adapter.getPage can return
        // the live fragment.
        manager.viewPager.setOffscreenPageLimit(tabs.size());
        manager.adapter = new FragmentPagerItemAdapter(
                activity.getSupportFragmentManager(), creator.create());
        manager.viewPager.setAdapter(manager.adapter);
        // The factory, like the listener below, is registered before setViewPager, which builds
        // the tab views with it.
        manager.viewPagerTab.setCustomTabView((container, position, pagerAdapter) -> {
            RelativeLayout tabView = (RelativeLayout) LayoutInflater.from(container.getContext()).inflate(R.layout.part_nav_tab_item, container, false);

            ImageView tabImage = (ImageView) tabView.findViewById(R.id.tab_image);
            tabImage.setImageResource(tabs.get(position).image);

            TextView tabTitle = (TextView) tabView.findViewById(R.id.tab_title);
            tabTitle.setText(pagerAdapter.getPageTitle(position));

            // For enterprise users, the product tab (position 2) gets a different icon, and the
            // home tab (position 0) gets an alternate title and is drawn green as the initially
            // selected tab. Any exception here is logged and the tab keeps its default look.
            try {
                if (App.me.isEnterpriseUser()) {
                    if (position == 2) {
                        tabImage.setImageResource(R.drawable.state_home_tab_damond);
                    }

                    if (position == 0) {
                        tabTitle.setText(tabView.getResources().getString(R.string.TXT_MAIN_Home_home));
                        tabImage.setColorFilter(new PorterDuffColorFilter(tabView.getContext().getResources().getColor(R.color.COLOR_Theme_Green), PorterDuff.Mode.SRC_IN));
                        tabTitle.setTextColor(tabView.getContext().getResources().getColor(R.color.COLOR_Theme_Green));
                    }
                }
            } catch (Exception ex) {
                Log.e("BottomTabManger", "cannot get child store");
            }

            // Both lists grow in step, one entry per created tab, which keeps the index i in
            // onPageSelected in range.
            manager.tabImages.add(tabImage);
            manager.tabTitles.add(tabTitle);

            return tabView;
        });

        manager.viewPagerTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Window.setStatusBarColor exists only from API 21.
                if(Build.VERSION.SDK_INT >= 21) {
                    Window window = activity.getWindow();
                    if(window != null) {
                        window.setStatusBarColor(ColorUtils.Companion.getShared().queryThemePrimaryColor(App.me));
                    }
                }

                // The add-product button is shown only while the product page (index 2) is
                // selected.
                activity.setAddProductBtnVisible(i == 2);

                try {
                    if (App.me.isEnterpriseUser()) {
                        // Greys every icon and then tints the selected one green, and does the
                        // same for the titles, so exactly one tab looks active; failures are
                        // logged and the colours are left as they were.
                        for (ImageView tab : manager.tabImages) {
                            tab.setColorFilter(new PorterDuffColorFilter(tab.getContext().getResources().getColor(R.color.COLOR_tab_disabled), PorterDuff.Mode.SRC_IN));
                        }
                        manager.tabImages.get(i).setColorFilter(new PorterDuffColorFilter(manager.tabImages.get(i).getContext().getResources().getColor(R.color.COLOR_Theme_Green), PorterDuff.Mode.SRC_IN));

                        for (TextView tab : manager.tabTitles) {
                            tab.setTextColor(tab.getContext().getResources().getColor(R.color.COLOR_tab_disabled));
                        }
                        manager.tabTitles.get(i).setTextColor(manager.tabTitles.get(i).getContext().getResources().getColor(R.color.COLOR_Theme_Green));
                    }
                } catch (Exception ex) {
                    Log.e("BottomTabManager", "Cannot filter enterprise color");
                }

                // getPage returns null for a page that has not been created, and instanceof then
                // fails, so no callback is made.
                Fragment f = manager.adapter.getPage(i);
                if(f instanceof TabFragment) {
                    ((TabFragment)f).onPageShown();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Binding the pager last creates the tab views and starts forwarding page changes to the
        // listener above.
        manager.viewPagerTab.setViewPager(manager.viewPager);

        return manager;
    }

    /**
     * Shows the red dot on the more tab (index 4) only when an account exists and its unread flag
     * is exactly "1"; any other value hides the dot.
     */
    public void updateInboxBadges() {
        boolean orderUnRead = App.me.getAccount() != null && App.me.getAccount().getHasUnreadMsg().equals("1");
        View img  = this.viewPagerTab.getTabAt(4);
        img.findViewById(R.id.tab_redDot).setVisibility(orderUnRead ? View.VISIBLE : View.GONE);
    }

    /**
     * Selecting a different page runs the page-change listener above, with its colour updates and
     * its onPageShown call.
     */
    public void changeTab(int index) {
        this.viewPager.setCurrentItem(index);
    }

    /**
     * Does nothing if the page at index has not been created or does not implement Reloadable.
     */
    public void reloadTab(int index) {
        Fragment f = adapter.getPage(index);
        if(f instanceof Reloadable) {
            ((Reloadable)f).reload();
        }
    }
}
