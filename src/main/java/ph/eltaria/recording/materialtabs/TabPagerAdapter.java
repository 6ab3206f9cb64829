package ph.eltaria.recording.materialtabs;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * A pager adapter that gives SlidingTabLayout each page's title and icon.
 */
public abstract class TabPagerAdapter extends FragmentPagerAdapter {

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract Drawable getIcon(int position);

    public abstract String getTitle(int position);
}
