/*
 * Keeps pages and tab titles in two parallel lists that addFragment fills together, so index i in
 * one list matches index i in the other. The pager reads both by position.
 */
package com.pelsavik.redeem.utility;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of a ViewPager with their tab titles, shown in the order they are added.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * Positions follow the order of insertion. A page added after the adapter is attached is only
     * seen once notifyDataSetChanged is called, as PagerAdapter requires.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0..getCount()-1 throws IndexOutOfBoundsException from the list.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
