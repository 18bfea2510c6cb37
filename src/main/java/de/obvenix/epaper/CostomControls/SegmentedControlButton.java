/*
 * A radio button that draws itself as one segment of a segmented control, replacing the default
 * radio drawing, since onDraw never calls super. onDraw fills the whole view solid blue when
 * checked or light grey when not. It draws the label in white or dark grey, centred on mX, then
 * outlines the view with a black hairline rectangle. onSizeChanged keeps mX at half the current
 * width, so the label centre follows resizes.
 */
package de.obvenix.epaper.CostomControls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

public class SegmentedControlButton extends AppCompatRadioButton {
    private static final float TEXT_SIZE = 16f;
    private float mX; // horizontal text position

    public SegmentedControlButton(Context context) {
        super(context);
    }

    public SegmentedControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SegmentedControlButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super (context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        String text = this.getText().toString();

        Paint p = new Paint();
        p.setAntiAlias(true);
        // Both widths are measured before setTextSize, so they use the Paint's default text size,
        // not the button's.
        float stringWidth = p.measureText(text);
        float letterWidth = p.measureText("x");

        p.setTextSize(this.getTextSize());
        // With centre alignment, drawText treats mX as the middle of the string rather than its
        // left edge.
        p.setTextAlign(Paint.Align.CENTER);
        float textWidth = canvas.getWidth() - stringWidth;
        float halfTextWidth = p.measureText(text)/2;



        if (this.isChecked()) {
            // Both gradient stops are equal, so the drawable paints a flat fill.
            int[] gradientColors = { 0xff3989d0, 0xff3989d0 }; // gradient colors
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            gradient.setBounds(0, 0, this.getWidth(), this.getHeight());
            gradient.draw(canvas);
            p.setColor(Color.WHITE);
        } else {
            int[] gradientColors = { 0xfff7f8fa, 0xfff7f8fa }; // gradient colors
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            gradient.setBounds(0, 0, this.getWidth(), this.getHeight());
            gradient.draw(canvas);
            p.setColor(Color.DKGRAY);
        }

        int textX = this.getWidth() / 2;

        // Adding letterWidth moves the baseline below the vertical centre so the text sits roughly
        // centred. Example: a height of 40 and a letterWidth of 6 give a baseline at 26.
        float textY = this.getHeight() / 2 + letterWidth;
        canvas.drawText(text, mX, textY, p);

        Paint rectP = new Paint();
        rectP.setColor(Color.BLACK);
        rectP.setStyle(Paint.Style.STROKE);
        // The border is drawn last, so it sits on top of the fill and the text.
        canvas.drawRect(new Rect(0, 0, this.getWidth(), this.getHeight()), rectP);
    }


    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        mX = xNew * 0.5f; // remember the horizontal center of the view
    }
}
