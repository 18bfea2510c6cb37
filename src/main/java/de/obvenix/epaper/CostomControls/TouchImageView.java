/*
 * Scales the view itself around the pinch's focal point, keeping the zoom between 1 and 4. Through
 * isZoomed it reports whether the zoom is above 1, which ExtendedViewPager uses to leave drags to
 * the picture instead of turning the page.
 */
package de.obvenix.epaper.CostomControls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that zooms its picture with two fingers (1x to 4x) around the pinch point.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 4f;
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each step multiplies the current zoom and then clamps it: 3 times 1.5 gives 4,
                // and 1 times 0.8 gives 1.
                zoom = Math.max(1f, Math.min(zoom * detector.getScaleFactor(), MAX_ZOOM));
                setPivotX(detector.getFocusX());
                setPivotY(detector.getFocusY());
                setScaleX(zoom);
                setScaleY(zoom);
                return true;
            }
        });
    }

    public boolean isZoomed() {
        return zoom > 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // The event is always consumed, so the detector keeps receiving the whole gesture.
        return true;
    }
}
