/*
 * Supplies ViewPager2 pages from a fragment list handed in by SetFragmentsArray, and attaches the
 * Bundle at the same index as the fragment's arguments when there is one.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

/**
 * スライド可能なフラグメント用のアダプタクラス
 */
public class SlidePageAdapter extends FragmentStateAdapter {
    ArrayList<Fragment> mFragmentArray;
    ArrayList<Bundle> mBundleArray;

    /**
     * Must be called before the pager asks for pages. Both lists are kept by reference and matched
     * by index, and the bundle list may be null.
     */
    public void SetFragmentsArray(ArrayList<Fragment> FragmentArray, ArrayList<Bundle> BundleArray) {
        mFragmentArray = FragmentArray;
        mBundleArray = BundleArray;
    }

    public SlidePageAdapter(Fragment fragment) {
        super(fragment);
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = null;

        // A bad position or a short bundle list is caught and logged here, and null is returned.
        try {
            fragment = mFragmentArray.get(position);
            if (mBundleArray != null) {
                Bundle bundle = mBundleArray.get(position);
                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fragment;
    }

    @Override
    public int getItemCount() {
        return mFragmentArray.size();
    }
}
