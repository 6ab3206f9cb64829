package ph.eltaria.recording.materialtabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A horizontal strip of one tab per page of a ViewPager, with an indicator under the selected
 * tab. The pager's page events move the indicator and are then handed on to the listener given
 * to setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private ActionBar actionBar;
    private TabType tabType = TabType.TEXT;
    private int textSize = 12;
    private boolean distributeEvenly;
    private int[] indicatorColors = {Color.WHITE};

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    // In sp; applies to the tabs built by the next setViewPager.
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setTabType(TabType tabType) {
        this.tabType = tabType;
    }

    // The indicator under tab i takes colors[i % colors.length].
    public void setSelectedIndicatorColors(int... colors) {
        indicatorColors = colors;
        tabStrip.invalidate();
    }

    // Only kept; it may be null.
    public void setActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(final ViewPager pager) {
        tabStrip.removeAllViews();
        pager.addOnPageChangeListener(new PageListener());
        PagerAdapter adapter = pager.getAdapter();
        float density = getResources().getDisplayMetrics().density;
        // The pager must have its adapter set before this call. A null adapter throws here.
        for (int i = 0; i < adapter.getCount(); i++) {
            String title;
            Drawable icon = null;
            if (adapter instanceof TabPagerAdapter) {
                title = ((TabPagerAdapter) adapter).getTitle(i);
                icon = ((TabPagerAdapter) adapter).getIcon(i);
            } else {
                // A null page title becomes the text "null", since String.valueOf turns a null
                // object into that word.
                title = String.valueOf(adapter.getPageTitle(i));
            }
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            tab.setTextColor(Color.WHITE); // the strip sits on the colorPrimary bar
            // 8 dp of padding above and below the tab. At density 2.0 that is 16 px each.
            tab.setPadding(0, (int) (8 * density), 0, (int) (8 * density));
            // TEXT shows only the title, ICON only the icon, and any other type shows both. Icons
            // come only from a TabPagerAdapter; with any other adapter they stay null.
            if (tabType != TabType.ICON) {
                tab.setText(title);
            }
            if (tabType != TabType.TEXT) {
                tab.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            }
            // Width 0 with weight 1 splits the strip equally among the tabs. Otherwise each tab is
            // as wide as its content.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab, params);
        }
        // This places the indicator at once, before any page event arrives.
        tabStrip.moveIndicator(pager.getCurrentItem(), 0f);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.moveIndicator(position, positionOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is dragged or settling, onPageScrolled already moves the indicator.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.moveIndicator(position, 0f);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The state is stored before forwarding, for onPageSelected to check.
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    // The row of tab views; draws the indicator under the selected tab, slid towards the next one.
    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int thickness;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            // 3 dp in pixels, truncated. At density 1.5 that is 4 px.
            thickness = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void moveIndicator(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (getChildCount() == 0) return;
            // selectedPosition must be below the tab count, or getChildAt returns null and this
            // throws.
            View tab = getChildAt(selectedPosition);
            float left = tab.getLeft();
            float right = tab.getRight();
            // The indicator slides toward the next tab by the offset. For example, with tab 0 at
            // 0..100 px, tab 1 at 100..250 px and an offset of 0.25, left is 25 and right is
            // 137.5.
            if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
                View next = getChildAt(selectedPosition + 1);
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            // Colors repeat by index: with three colors, tab 4 uses colors[1].
            paint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
            // The bar is drawn after the children, so it sits over their bottom edge.
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
        }
    }
}
