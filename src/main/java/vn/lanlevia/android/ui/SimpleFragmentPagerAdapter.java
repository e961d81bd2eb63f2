/*
 * Supplies one FragmentSinglePage per sub-tab of the given home tab info. Each fragment receives
 * only its position as an argument and looks up its own page info from that index, so positions
 * here must match the host's page info order. The page count is the length of mSubTabs, and every
 * page title is blank.
 */
package vn.lanlevia.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import vn.lanlevia.configs.BHomeTabInfo;

/**
 * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
 */
public class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter
{
    private final List<BaseFragment> mFragmentList = new ArrayList<BaseFragment>();

    private BHomeTabInfo mTabInfo;

    public SimpleFragmentPagerAdapter(Context context, Bundle savedInstanceState, FragmentManager fm, BHomeTabInfo tabInfo)
    {
        super(fm);
        mTabInfo = tabInfo;
    }

    @Override
    public Fragment getItem(int position)
    {
        // A new fragment is built for each call; the fragment reads its page info only in its own
        // onCreate, from the index stored below.
        Fragment fragment = new FragmentSinglePage();
        Bundle args = new Bundle();

        args.putInt(FragmentSinglePage.KEY_PAGEINFO_INDEX, position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getCount()
    {
        // Example: a tab with four sub-tabs gives pages at positions 0 to 3.
        return mTabInfo.mSubTabs.length;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Title should be blank
        return "";
    }

}
