/*
 * Draws separator lines over a grid RecyclerView whose adapter must be a CategorieArrayAdapter. On
 * the first onDrawOver the adapter is cast, and two line views are inflated and measured against
 * the parent; later passes reuse them. For each visible row that is not a section row, a
 * horizontal line goes below the row unless it heads or ends a section. Rows at odd adapter
 * positions also get a vertical line along their left edge. Once the horizontal line exists,
 * getItemOffsets reserves space above every row but the first.
 */
package de.obvenix.epaper.ArticleView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.obvenix.epaper.R;
import de.obvenix.epaper.util.M31Utils;

public class ArtikelGridLineDecoration extends RecyclerView.ItemDecoration {

    private boolean mTabletMode = false;


    /**
     * Cached on the first draw; the cast throws ClassCastException if the RecyclerView holds any
     * other adapter type.
     */
    private CategorieArrayAdapter mAdapter = null;

    public ArtikelGridLineDecoration(Context context) {

        mTabletMode = M31Utils.isTablet(context);
    }

    /**
     * Inflated once and measured against the parent size at first draw only; later draws reuse
     * that size.
     */
    private View verticalLine = null;
    private View horizontalLine = null;

    /**
     * Measures and lays out a detached view so it can be drawn straight onto a canvas. dimention 0
     * leaves the width unspecified and makes the height exactly the parent height, for a vertical
     * line. Any other value makes the width exactly the parent width and leaves the height
     * unspecified, for a horizontal line. Parent padding is subtracted through
     * getChildMeasureSpec.
     */
    protected void fixLayoutSize(View view, ViewGroup parent, int dimention) {

        // Layout the given view
        if (view.getLayoutParams() == null) {
            // getLayoutParams() is read below for width and height, so WRAP_CONTENT is assumed
            // when the inflated view has none.
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), dimention == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), dimention != 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);

        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                view.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                view.getLayoutParams().height);

        view.measure(childWidth, childHeight);
        // Laid out at the origin; onDrawOver moves it into place by translating the canvas.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // Lazily fetch the adapter and inflate the line views
        if (mAdapter == null) {
            mAdapter = (CategorieArrayAdapter) parent.getAdapter();
        }

        if (verticalLine == null) {
            verticalLine = LayoutInflater.from(parent.getContext()).inflate(R.layout.vertical_line_decoration, parent, false);
            fixLayoutSize(verticalLine, parent, 0);
        }

        if (horizontalLine == null) {
            horizontalLine = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_line_decoration, parent, false);
            fixLayoutSize(horizontalLine, parent, 1);
        }


        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int index = parent.getChildAdapterPosition(child);

            // Section rows of the adapter get no lines at all.
            int viewType = mAdapter.getItemViewType(index);
            if (viewType != CategorieArrayAdapter.SECTION_TYPE) {

                // Position 0 and section keys both count as header positions here; the last base
                // item of a section is skipped too, so no line sits between a section's end and
                // the next section.
                if (!mAdapter.isCategorieHeaderPosition(index) && (!mAdapter.isLastInCategorie(index))) {

                    // Canvas state is saved and restored around each translation so it does not
                    // carry over to the next child.
                    c.save();
                    c.translate(0, child.getBottom() + 2 + horizontalLine.getHeight());
                    horizontalLine.draw(c);
                    c.restore();
                }

                // Parity follows the overall adapter position, which includes header and section
                // rows, not the position within a section.
                boolean isInSecondColumn = (index % 2 == 1);

                if (isInSecondColumn) {
                    c.save();
                    // beside the item, as high as the item
                    c.translate(child.getLeft(), child.getTop());
                    c.clipRect(0, 0, verticalLine.getWidth(), child.getHeight());
                    verticalLine.draw(c);
                    c.restore();
                }

            }

        }
    }


    /**
     * Nothing is drawn beneath the items; all lines are drawn over them in onDrawOver.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        super.onDraw(c, parent, state);

    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int pos = parent.getChildAdapterPosition(view);

        // Every row except position 0 gets top space of line height plus 2 px, matching the 2 px
        // used when drawing. Until the first onDrawOver inflates the line, horizontalLine is null
        // and no offset is added.
        if (pos != RecyclerView.NO_POSITION && pos != 0) {
            if (horizontalLine != null) {
                outRect.top = horizontalLine.getHeight() + 2;
            }
        }
    }
}
