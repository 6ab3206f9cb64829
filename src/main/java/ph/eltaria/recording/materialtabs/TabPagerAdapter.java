package ph.eltaria.recording.materialtabs;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * A pager adapter that gives SlidingTabLayout each page's title and icon.
 */
public abstract class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * FragmentPagerAdapter keeps each page's fragment in fm under a tag built from the pager id
     * and the position.
     */
    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Every page counts as changed, so notifyDataSetChanged rebuilds the pages that are kept.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * The icon is asked for only when the tab's TabType includes one.
     */
    public abstract Drawable getIcon(int position);

    public abstract String getTitle(int position);
}
