/*
 * Shows one page per entry of texts in a ViewPager, each page a TextView wrapped in an
 * EulaFragment. The adapter asks pageCount and createPage for its size and its pages, and these
 * are the two hooks a subclass overrides to add pages. Fragments are added and removed by hand as
 * the pager instantiates and destroys items.
 */
package com.beldarel.andreuccicodrive;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The help pages, one EulaFragment each, slid through in a pager. Welcome adds the licence
 * agreement page after them.
 */
public class ScreenSlideActivity extends Activity {
    /**
     * Protected so a subclass can count past it: Welcome uses texts.length as the index of its
     * extra page.
     */
    protected int[] texts = {R.string.helptour_dest_address, R.string.helptour_level,
            R.string.helptour_speedometer, R.string.helptour_help};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);

        ((ViewPager) findViewById(R.id.pager)).setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageCount();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment fragment = EulaFragment.newInstance(position, createPage(container, position));
                // commitNow runs the add before returning, so the fragment's view is already in
                // the container when the pager matches views through isViewFromObject.
                getFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
                return fragment;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                getFragmentManager().beginTransaction().remove((Fragment) object).commitNow();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return ((Fragment) object).getView() == view;
            }
        });
    }

    protected int pageCount() {
        return texts.length;
    }

    protected View createPage(ViewGroup container, int position) {
        TextView page = (TextView) getLayoutInflater().inflate(R.layout.slide_page, container, false);
        page.setText(texts[position]);
        return page;
    }
}
