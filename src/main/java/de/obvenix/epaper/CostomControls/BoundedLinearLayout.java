/*
 * A LinearLayout that caps its measured width and height at pixel limits read from the BoundedView
 * styleable, index 1 for width and index 0 for height. onMeasure shrinks the size in each incoming
 * MeasureSpec to its cap, keeping the mode, then lets LinearLayout measure as usual. A cap of 0
 * leaves that axis unbounded.
 */
package de.obvenix.epaper.CostomControls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import de.obvenix.epaper.R;

public class BoundedLinearLayout extends LinearLayout {
    /**
     * Maximum width to fill
     */
    private final int mBoundedWidth;
    /**
     * Maximum height to fill
     */
    private final int mBoundedHeight;

    public BoundedLinearLayout(Context context) {
        super(context);
        // Without attributes both caps stay 0, so onMeasure passes the specs through unchanged.
        mBoundedWidth = 0;
        mBoundedHeight = 0;
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedView);
        mBoundedWidth = a.getDimensionPixelSize(1, 0);
        mBoundedHeight = a.getDimensionPixelSize(0, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int myWidthMeasureSpec = widthMeasureSpec;
        int measuredWidth = MeasureSpec.getSize(myWidthMeasureSpec);
        // Adjust width as necessary
        if(mBoundedWidth > 0 && mBoundedWidth < measuredWidth) {
            int measureMode = MeasureSpec.getMode(myWidthMeasureSpec);
            // Example: a parent offering AT_MOST 1080 with a 600 cap becomes AT_MOST 600, while a
            // 1200 cap leaves the spec alone, so a cap never enlarges the view.
            myWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedWidth, measureMode);
        }
        int myHeightMeasureSpec = heightMeasureSpec;
        int measuredHeight = MeasureSpec.getSize(myHeightMeasureSpec);
        // Adjust height as necessary
        if(mBoundedHeight > 0 && mBoundedHeight < measuredHeight) {
            int measureMode = MeasureSpec.getMode(myHeightMeasureSpec);
            myHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedHeight, measureMode);
        }
        super.onMeasure(myWidthMeasureSpec, myHeightMeasureSpec);
    }

}
