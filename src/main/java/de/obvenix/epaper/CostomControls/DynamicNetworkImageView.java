/*
 * A Volley NetworkImageView whose height can follow its width. setHeightRatio requests a layout
 * only when the ratio changes. When the ratio is above 0, onMeasure takes the width from the spec
 * and ignores the height spec. A ratio of 0 or less, the default, keeps normal measuring.
 */
package de.obvenix.epaper.CostomControls;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class DynamicNetworkImageView extends NetworkImageView {
    private double m_height_ratio;

    public DynamicNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicNetworkImageView(Context context) {
        super(context);
    }

    public double getHeightRatio() {
        return m_height_ratio;
    }

    public void setHeightRatio(double ratio) {
        if (ratio != m_height_ratio) {
            m_height_ratio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (m_height_ratio > 0.0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The cast truncates: a width of 400 and a ratio of 0.75 give a height of 300, and a
            // ratio of 0.333 gives 133.
            int height = (int)(width * m_height_ratio);
            setMeasuredDimension(width, height);
        }
        else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
