/*
 * Hosts two tabs, the update page and the update status page, in a ViewPager whose pages are child
 * fragments, with a TabLayout showing their titles. The adapter keeps a reference to the
 * UpdateAadharFragment it creates. onActivityResult uses it to pass results on while that tab is
 * the current one.
 */
package io.norvito.aadhaar.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.norvito.aadhaar.R;

public class UpdateAadharGroupFragment extends BaseFragment {

    private static final String TAG = UpdateAadharGroupFragment.class.getSimpleName();

    private ViewPager mViewPager;

    private UpdateAadharFragment mUpdateAadhaarFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_update_aadhar_parent, container, false);

        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // getChildFragmentManager nests the pages in this fragment, so their lifecycle follows it.
        mViewPager.setAdapter(new UpdateAadhaarAdapter(getChildFragmentManager()));
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
        // The tabs take their labels from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only while page 0 is shown and the adapter has already created its
        // fragment.
        if (mViewPager.getCurrentItem() == 0 && mUpdateAadhaarFragment != null) {
            mUpdateAadhaarFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public class UpdateAadhaarAdapter extends FragmentPagerAdapter {

        /**
         * Must match the length of tabTitles, since getPageTitle indexes it by position.
         */
        private final int PAGE_COUNT = 2;
        private int[] tabTitles;

        public UpdateAadhaarAdapter(FragmentManager fm) {
            super(fm);
            tabTitles = new int[]{R.string.update_aadhar_string_header, R.string.update_status_string_header};
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment;
            if (position == 0) {
                // The chained assignment records the page so onActivityResult can reach it.
                fragment = mUpdateAadhaarFragment = new UpdateAadharFragment();
            } else {
                fragment = new UpdateStatusFragment();
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getResources().getString(tabTitles[position]);
        }
    }
}
