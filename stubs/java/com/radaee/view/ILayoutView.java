/*
 * Declares the callbacks a reader implements for taps, page changes, opened links and media, zoom,
 * search and drawing.
 */
package com.radaee.view;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.radaee.pdf.Page;

/**
 * Stand-in for the PDF library's view interfaces (a renderer, not rebuilt here): the listener the
 * reader implements.
 */
public interface ILayoutView {

    interface IVPage {
    }

    interface PDFLayoutListener {
        void OnPDFPageModified(int pageno);
        void OnPDFPageChanged(int pageno);
        void OnPDFAnnotTapped(int pageno, Page.Annotation annot);
        void OnPDFBlankTapped(MotionEvent e);
        void OnPDFSelectEnd(String text);
        void OnPDFOpenURI(String uri);
        void OnPDFOpenJS(String js);
        void OnPDFOpenMovie(String path);
        void OnPDFOpenSound(int[] paras, String path);
        void OnPDFOpenAttachment(String path);
        void OnPDFOpen3D(String path);
        void OnPDFZoomStart();
        void OnPDFZoomEnd();
        boolean OnPDFDoubleTapped(float x, float y);
        void OnPDFLongPressed(float x, float y);
        void OnPDFSearchFinished(boolean found);
        void OnPDFPageDisplayed(Canvas canvas, IVPage vpage);
        void OnPDFPageRendered(IVPage vpage);
        void onDraw(Canvas canvas);
    }
}
