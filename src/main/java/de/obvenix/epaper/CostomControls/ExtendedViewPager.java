package de.obvenix.epaper.CostomControls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager of the gallery: while a picture is zoomed in, a drag pans the picture instead of
 * turning the page.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // A zoomed TouchImageView claims every horizontal drag for panning, so the pager turns the
        // page only once the picture is back at 1x.
        if (v instanceof TouchImageView) {
            return ((TouchImageView) v).isZoomed();
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
