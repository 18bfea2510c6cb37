/*
 * A ViewPager that holds its adapter only while attached to a window. Callers must pass the
 * adapter to storeAdapter, because setAdapter ignores its argument. onAttachedToWindow applies the
 * stored adapter through the superclass, and onDetachedFromWindow clears it, so a reattached pager
 * binds the same stored adapter again.
 */
package de.obvenix.epaper.CostomControls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context) { super(context); }
    public CustomViewPager(Context context, AttributeSet attributeSet) {super(context, attributeSet);}
    PagerAdapter mPagerAdapter;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mPagerAdapter != null) super.setAdapter(mPagerAdapter);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        super.setAdapter(null);
    }
    @Override
    public void setAdapter(PagerAdapter adapter) {
        // the adapter given via storeAdapter is applied in onAttachedToWindow
    }
    /**
     * Storing while already attached takes effect only at the next attach.
     */
    public void storeAdapter(PagerAdapter adapter) {
        mPagerAdapter = adapter;
    }
}
