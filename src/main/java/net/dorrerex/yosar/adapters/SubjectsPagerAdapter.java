/*
 * Supplies the four subject tabs of a ViewPager, titled from string resources and each backed by
 * its own fragment. Position 0 is FavoritesFragment2, 1 FavoritesFragment, 2
 * SecondFavoritesFragment, and any other position BookmarkFragment. getCount returns 4 to match
 * the titles array, so getPageTitle stays in range; adding a tab means changing getCount, the
 * array and getItem together.
 */
package net.dorrerex.yosar.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import net.dorrerex.yosar.R;
import net.dorrerex.yosar.fragments.BookmarkFragment;
import net.dorrerex.yosar.fragments.FavoritesFragment;
import net.dorrerex.yosar.fragments.FavoritesFragment2;
import net.dorrerex.yosar.fragments.SecondFavoritesFragment;

public class SubjectsPagerAdapter extends FragmentPagerAdapter {
    // Replaced by the localized titles in the constructor
    private String[] titles = {"Mathematics","Geometry","IQ","Problems"};
    /**
     * Set in the constructor and used only there to read the titles.
     */
    private Context context;

    public SubjectsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        this.context = context;
        this.titles = new String[]{
                context.getString(R.string.mathematics_text),
                this.context.getString(R.string.geometry_text),
                this.context.getString(R.string.iq_text),
                this.context.getString(R.string.problems_text),
        };
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment; FragmentPagerAdapter asks only when it holds none for
        // the position.
        if (position == 0)
            return new FavoritesFragment2();
        else if(position == 1)
            return new FavoritesFragment();
        else if(position == 2)
            return new SecondFavoritesFragment();
        else
            return new BookmarkFragment();
    }
}
