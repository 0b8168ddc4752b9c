package com.belsato.noke;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab strip of the lock details pager (SingleLockActivity). It works as SlidingTabLayout does.
 */
public class DetailsSlidingTabLayout extends SlidingTabLayout {

    public DetailsSlidingTabLayout(Context context) {
        super(context);
    }

    public DetailsSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailsSlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
