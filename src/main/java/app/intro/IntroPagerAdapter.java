/*
 * Supplies the six onboarding pages to a pager. Each page is a new IntroFragment whose
 * "section_number" argument is its position plus one. Page titles are looked up by position in a
 * table of string resources.
 */
package app.intro;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.midarix.zonelauncher.R;

/**
 * A pager adapter that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class IntroPagerAdapter extends FragmentPagerAdapter {

    /**
     * getPageTitle indexes this by position, so it needs at least getCount() entries; it has six,
     * one per page.
     */
    @StringRes
    public static final int[] tabTitleIds = new int[]{
            R.string.tab_text_1,
            R.string.tab_text_2,
            R.string.tab_text_1,
            R.string.tab_text_2,
            R.string.tab_text_2,
            R.string.tab_text_2
    };
    public final Context context;

    public IntroPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {

        // Called to instantiate the fragment for the given page.
        Fragment fragment = new IntroFragment();
        Bundle bundle = new Bundle();
        // Shifts the zero-based position to the one-based step number that IntroFragment switches
        // on.
        bundle.putInt("section_number", position + 1);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getResources().getString(tabTitleIds[position]);
    }

    @Override
    public int getCount() {
        // Must not exceed the length of tabTitleIds or the six steps IntroFragment handles.
        return 6;
    }
}
