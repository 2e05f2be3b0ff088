/*
 * Two-page pager of file lists, photos at index 0 and videos at index 1, with two text tabs above
 * it. Clicking a tab jumps the pager to its page without animation, and the page-change listener
 * marks the matching tab as selected, so swipes and clicks both keep the tabs in step.
 */
package com.solvodor.zrt.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvodor.zrt.R;

public class FileFragment extends Fragment  {

    private ViewPager pager;
    private TextView photosTab;
    private TextView videosTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_file, container, false);
        initViews(result);
        return result;
    }

    private void initViews(View result) {
        photosTab = (TextView) result.findViewById(R.id.id_activity_main_file_photos);
        videosTab = (TextView) result.findViewById(R.id.id_activity_main_file_videos);

        pager = (ViewPager) result.findViewById(R.id.id_fragment_file_vp);

        photosTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPage(0);
            }
        });

        videosTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPage(1);
            }
        });

        setupPager();

        // Selecting page 0 on a fresh pager is not reported as a page change, so the tab state is
        // set directly as well.
        selectPage(0);
        updateTabs(0);
    }

    private void setupPager() {
        // The fragment manager keeps added pages by tag and reuses them, so getItem hands out
        // these instances only when no page exists yet for that position.
        final FileChildFragment[] fragments = {
                FileChildFragment.newInstance(true),
                FileChildFragment.newInstance(false)
        };
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return super.instantiateItem(container, position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTabs(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void updateTabs(int position) {
        // Positions other than 0 and 1 leave both tabs as they were.
        if (position == 0) {
            photosTab.setSelected(true);
            videosTab.setSelected(false);
        } else if(position == 1) {
            photosTab.setSelected(false);
            videosTab.setSelected(true);
        }
    }

    private void selectPage(int position) {
        // Passing false skips the scroll animation; onPageSelected still fires for a real change
        // and updates the tabs.
        pager.setCurrentItem(position, false);
    }

}
