/*
 * Serves a fixed list of fragments to a pager: the page count is the list size, and each position
 * returns the fragment at that index. The list is held as passed in.
 */
package com.calbelix.mobileiq.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class ProfessionalTestViewPaperAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public ProfessionalTestViewPaperAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException from the list lookup.
        return this.fragments.get(position);
    }
}
