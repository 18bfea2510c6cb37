/*
 * Scales the page width to the view width (a 595-point page in 1190 pixels gives 2) and maps view
 * positions to page points, y counted from the page bottom. The first draw after PDFOpen also
 * reports the page displayed and rendered.
 */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.ILayoutView;
import com.radaee.view.PDFLayout;

/**
 * Stand-in for the PDF library's page view (a renderer, not rebuilt here): a plain white view that
 * fits the open document's page to its width. It hands taps, double taps and its drawing to the
 * listener and converts view positions to page positions; it draws no PDF content.
 */
public class PDFLayoutView extends View {

    private Document doc;
    private ILayoutView.PDFLayoutListener listener;
    private boolean displayed;
    private final ILayoutView.IVPage page = new ILayoutView.IVPage() { };
    private final GestureDetector gestures;

    public PDFLayoutView(Context context) {
        super(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) listener.OnPDFBlankTapped(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return listener != null && listener.OnPDFDoubleTapped(e.getX(), e.getY());
            }
        });
    }

    public void PDFOpen(Document doc, ILayoutView.PDFLayoutListener listener) {
        this.doc = doc;
        this.listener = listener;
        displayed = false;
        invalidate();
    }

    public void PDFClose() {
        doc = null;
        listener = null;
    }

    public Document PDFGetDoc() {
        return doc;
    }

    public float vGetScale() {
        float pageWidth = doc == null ? 0 : doc.GetPagesMaxSize()[0];
        return pageWidth > 0 && getWidth() > 0 ? getWidth() / pageWidth : 1;
    }

    public int vGetDocW() {
        return doc == null ? 0 : Math.round(doc.GetPagesMaxSize()[0] * vGetScale());
    }

    public int vGetDocH() {
        return doc == null ? 0 : Math.round(doc.GetPagesMaxSize()[1] * vGetScale());
    }

    public int vGetWinW() {
        return getWidth();
    }

    public int vGetX() {
        return 0;
    }

    public int vGetY() {
        return 0;
    }

    public PDFLayout.PDFPos PDFGetPos(int x, int y) {
        if (doc == null) return null;
        PDFLayout.PDFPos pos = new PDFLayout.PDFPos();
        pos.x = (x + vGetX()) / vGetScale();
        pos.y = doc.GetPagesMaxSize()[1] - (y + vGetY()) / vGetScale();
        return pos;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (doc == null || listener == null) return;
        if (!displayed) {
            displayed = true;
            listener.OnPDFPageDisplayed(canvas, page);
            listener.OnPDFPageRendered(page);
        }
        listener.onDraw(canvas);
    }
}
