/*
 * Supplies the two tabs of a ViewPager, with titles read from string resources so they follow the
 * device language. Position 0 is a LessonListFragment2 and any other position a
 * LessonListFragment. getCount and the titles array both fix the count at two, so adding a page
 * means changing them and getItem together.
 */
package net.dorrerex.yosar.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import net.dorrerex.yosar.R;
import net.dorrerex.yosar.fragments.LessonListFragment;
import net.dorrerex.yosar.fragments.LessonListFragment2;

public class ContentPagerAdapter extends FragmentPagerAdapter {

    // Replaced by the localized titles in the constructor
    private String[] titles = {"Videos","PDFs"};

    public ContentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        this.titles = new String[]{
                context.getString(R.string.videos_text),
                context.getString(R.string.pdfs_text),
        };
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position ){
        // Builds a new fragment on each call; FragmentPagerAdapter asks only when it holds none
        // for that position.
        if(position == 0)
            return new LessonListFragment2();
        else
            return new LessonListFragment();
    }
}
