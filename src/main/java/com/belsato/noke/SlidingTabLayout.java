/*
 * Shows one tab per pager page in a horizontally scrolling strip and keeps the tabs, the scroll
 * position and an underline in step with the pager. setViewPager clears the TabStrip child,
 * registers InternalViewPagerListener and builds the tabs. Because the tabs are built at that
 * point, setCustomTabView and setDistributeEvenly only affect tabs built afterwards. Each pager
 * event updates TabStrip's position and offset, which onDraw uses to place the underline, and
 * scrolls the selected tab into view. The event is then passed to the listener from
 * setOnPageChangeListener, which is read at event time and so may be set at any point.
 */
package com.belsato.noke;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs above a ViewPager: one tab per page, titled by the adapter's getPageTitle. A tap
 * on a tab selects its page, and a line under the tabs follows the pager. The page changes are
 * passed on to the listener given to setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * 0 selects createDefaultTabView; any other value is inflated by populateTabStrip once per
     * page.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    /**
     * Read only in populateTabStrip; changing it later leaves the tabs already built as they are.
     */
    private boolean distributeEvenly;

    private ViewPager viewPager;
    /**
     * May be null; each forwarding call checks for that.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * The only child of this scroll view; its children are the tabs, indexed by page position.
     */
    private final TabStrip tabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // Evenly spread tabs need the strip to be as wide as this view
        setFillViewport(true);

        tabStrip = new TabStrip(context);
        // MATCH_PARENT width, with fill-viewport on, lets weighted tabs share the visible width
        // when they fit.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Inflates each tab from layoutResId. textViewId 0 means the layout's root is the TextView.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Drops the tabs of an earlier pager so a repeated call does not append a second set; with
        // null the strip stays empty.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // 16 dp in pixels, truncated: at density 2.0 the padding is 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void populateTabStrip() {
        // The pager must already have its adapter; its getCount fixes how many tabs are built.
        final PagerAdapter adapter = viewPager.getAdapter();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView tabTitleView;

            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                if (tabViewTextViewId != 0) {
                    tabTitleView = (TextView) tabView.findViewById(tabViewTextViewId);
                } else {
                    // With textViewId 0 the inflated root itself must be a TextView, or the cast
                    // throws ClassCastException.
                    tabTitleView = (TextView) tabView;
                }
            } else {
                tabView = createDefaultTabView(getContext());
                tabTitleView = (TextView) tabView;
            }

            if (distributeEvenly) {
                // Inflating with attachToRoot false still gives LinearLayout params from tabStrip;
                // the default TextView has none, hence the null case.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                if (lp == null) {
                    lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                }
                // Zero width and weight 1 split the strip evenly: three tabs in a 900 px strip get
                // 300 px each.
                lp.width = 0;
                lp.weight = 1;
                tabView.setLayoutParams(lp);
            }

            tabTitleView.setText(adapter.getPageTitle(i));

            // A final copy for the click listener, which cannot capture the changing loop
            // variable.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });

            tabStrip.addView(tabView);
            // Marks the pager's current page at build time; onPageSelected keeps the selection in
            // step later.
            tabView.setSelected(i == viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            // Once the view is attached, scrolls the current tab to the left edge with no partial
            // offset.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, float positionOffset) {
        View selectedTab = tabStrip.getChildAt(tabIndex);
        if (selectedTab != null) {
            // Left edge plus a fraction of the tab's width: a tab at 200 px, 150 px wide, with
            // offset 0.4 gives 200 + 60 = 260. HorizontalScrollView clamps the result to its
            // scroll range.
            int scrollX = selectedTab.getLeft() + (int) (positionOffset * selectedTab.getWidth());
            scrollTo(scrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Ignores positions that have no tab, so the underline never points past the last tab;
            // forwarding to the listener still happens.
            if (position >= 0 && position < tabStrip.getChildCount()) {
                tabStrip.onViewPagerPageChanged(position, positionOffset);
                scrollToTab(position, positionOffset);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Settles the underline on the page with offset 0 and flags only that tab as selected.
            tabStrip.onViewPagerPageChanged(position, 0f);
            scrollToTab(position, 0);
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * Holds the tabs and draws the line under the selected one.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;

        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // ViewGroups skip onDraw by default, so without this the underline would never be
            // drawn.
            setWillNotDraw(false);

            // 3 dp in pixels, truncated: density 3.0 gives 9 px.
            indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
            indicatorPaint.setColor(getResources().getColor(R.color.colorAccent));
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            // Requests a redraw so onDraw moves the underline.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View selectedTab = getChildAt(selectedPosition);
            // Nothing to draw when there are no tabs or the position is past the last one.
            if (selectedTab == null) {
                return;
            }

            int left = selectedTab.getLeft();
            int right = selectedTab.getRight();

            // Slide the line towards the next tab while the pager is between pages
            View nextTab = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && nextTab != null) {
                // A linear blend between this tab and the next: edges 0–100 and 100–220 at offset
                // 0.25 give left 25 and right 130.
                left = (int) (selectionOffset * nextTab.getLeft() + (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTab.getRight() + (1.0f - selectionOffset) * right);
            }

            // A band indicatorHeight pixels tall along the bottom of the strip.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
