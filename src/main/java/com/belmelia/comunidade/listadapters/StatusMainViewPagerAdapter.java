/*
 * Serves the three pages of a status screen to a ViewPager: a list, a map and a chart fragment.
 * The constructor and updateBundle turn the states, requests and settings into JSON strings with
 * Gson and store them in one Bundle. getItem attaches that same Bundle to every new fragment.
 * Because getItemPosition reports every page as gone, calling notifyDataSetChanged after
 * updateBundle makes the pager rebuild its pages with the new data. setTabsIcons and
 * setTabsIconsColor style a TabLayout whose tabs follow the same order as the pages.
 */
package com.belmelia.comunidade.listadapters;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.fragments.StatusChartFragment;
import com.belmelia.comunidade.fragments.StatusListFragment;
import com.belmelia.comunidade.fragments.StatusMapFragment;
import com.belmelia.comunidade.objects.States;
import com.belmelia.comunidade.objects.StatusRequest;
import com.belmelia.comunidade.objects.StatusSettings;

import java.util.List;

public class StatusMainViewPagerAdapter extends FragmentStatePagerAdapter {
    // Number of fragments shown by the pager
    private final int MAXFRAGMENTCOUNT = 3;
    /**
     * Shared by every fragment created afterwards. updateBundle replaces it rather than changing
     * it, so fragments already made keep the Bundle they were given.
     */
    private Bundle bundle;

    public StatusMainViewPagerAdapter(FragmentManager fm, List<States> states, List<StatusRequest> stateRequests, StatusSettings statusSettings) {
        // Only the visible page is moved to RESUMED; the other pages stay at most STARTED.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        updateBundle(states, stateRequests, statusSettings);
    }

    @Override
    public int getCount() {
        return MAXFRAGMENTCOUNT;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 1:
                fragment = new StatusMapFragment();
                break;
            case 2:
                fragment = new StatusChartFragment();
                break;
            // Position 0, and any position other than 1 or 2, gets the list page.
            default:
                fragment = new StatusListFragment();
                break;
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the pager that no existing fragment is still valid. On
        // notifyDataSetChanged it destroys them and recreates them through getItem, so they pick
        // up the current bundle.
        return POSITION_NONE;
    }

    /**
     * Only swaps the stored Bundle; pages on screen change once the pager recreates them.
     */
    public void updateBundle(List<States> states, List<StatusRequest> stateRequests, StatusSettings statusSettings) {
        this.bundle = getFragmentBundle(states, stateRequests, statusSettings);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Tabs carry no text; they are told apart by the icons that setTabsIcons sets.
        return "";
    }

    public Bundle getFragmentBundle(List<States> states, List<StatusRequest> stateRequests, StatusSettings statusSettings) {
        // Each value is stored as a JSON string under a fixed key, so the fragments have to read
        // back these same three keys.
        String statesListJson = new Gson().toJson(states);
        String requestListJson = new Gson().toJson(stateRequests);
        String statusSettingsJson = new Gson().toJson(statusSettings);
        Bundle bundle = new Bundle();
        bundle.putString("statesListJson", statesListJson);
        bundle.putString("requestListJson", requestListJson);
        bundle.putString("statusSettingsJson", statusSettingsJson);
        return bundle;
    }


    public void setTabsIcons(TabLayout tabs) {
        // Needs the TabLayout to already have at least three tabs, since getTabAt returns null for
        // a missing index and the call then throws.
        tabs.getTabAt(0).setIcon(R.drawable.ic_listagem);
        tabs.getTabAt(1).setIcon(R.drawable.ic_mapa);
        tabs.getTabAt(2).setIcon(R.drawable.ic_grafico);
    }

    public void setTabsIconsColor(TabLayout tabs, int tab1Color, int tab2Color, int tab3Color) {
        try {
            // BlendModeColorFilter needs API 29 (Q), so older versions use the PorterDuff overload
            // instead. Both tint with SRC_ATOP, which keeps the icon's shape and paints its pixels
            // in the given colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BlendModeColorFilter blendModeColorFilter1 = new BlendModeColorFilter(tab1Color, BlendMode.SRC_ATOP);
                BlendModeColorFilter blendModeColorFilter2 = new BlendModeColorFilter(tab2Color, BlendMode.SRC_ATOP);
                BlendModeColorFilter blendModeColorFilter3 = new BlendModeColorFilter(tab3Color, BlendMode.SRC_ATOP);
                //noinspection ConstantConditions
                tabs.getTabAt(0).getIcon().setColorFilter(blendModeColorFilter1);
                //noinspection ConstantConditions
                tabs.getTabAt(1).getIcon().setColorFilter(blendModeColorFilter2);
                //noinspection ConstantConditions
                tabs.getTabAt(2).getIcon().setColorFilter(blendModeColorFilter3);
            } else {
                //noinspection ConstantConditions
                tabs.getTabAt(0).getIcon().setColorFilter(tab1Color, PorterDuff.Mode.SRC_ATOP);
                //noinspection ConstantConditions
                tabs.getTabAt(1).getIcon().setColorFilter(tab2Color, PorterDuff.Mode.SRC_ATOP);
                //noinspection ConstantConditions
                tabs.getTabAt(2).getIcon().setColorFilter(tab3Color, PorterDuff.Mode.SRC_ATOP);
            }
        } catch (NullPointerException e) {
            // A missing tab or icon ends the method here, so the tabs after it are left untinted.
            e.printStackTrace();
        }
    }
}
