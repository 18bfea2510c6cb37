/*
 * An ImageView that sizes itself to its drawable's aspect ratio, taking the full available width
 * or the full available height, whichever keeps the whole image inside the bounds.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageViewScaled extends ImageView {


    public CustomImageViewScaled(Context context) {
        super(context);
    }

    public CustomImageViewScaled(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomImageViewScaled(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomImageViewScaled(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            Drawable d = getDrawable();

            // With no drawable the view takes no space.
            if (d == null) {
                setMeasuredDimension(0, 0);
            } else {
                float scale = (float) d.getIntrinsicWidth() / d.getIntrinsicHeight();
                // Compares the drawable's width/height ratio with the bounds' ratio, reading only
                // the spec sizes and ignoring their modes. For example, a 400x200 image (scale 2)
                // in 300x300 bounds gets 300x150, while a 200x400 image gets 150x300.
                if (scale >= (float) MeasureSpec.getSize(widthMeasureSpec) / MeasureSpec.getSize(heightMeasureSpec)) {
                    int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
                    setMeasuredDimension(measuredWidth, (int) (measuredWidth / scale));
                } else {
                    int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
                    setMeasuredDimension((int) (measuredHeight * scale), measuredHeight);
                }
            }
        } catch (Exception e) {
            // Any exception thrown while measuring falls back to ImageView's own measuring.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
