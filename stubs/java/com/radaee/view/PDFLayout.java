package com.radaee.view;

/**
 * Stand-in for the PDF library's layout (a renderer, not rebuilt here): a position on a page, in PDF
 * points from the page's lower left corner.
 */
public class PDFLayout {
    public static class PDFPos {
        public int pageno;
        public float x;
        public float y;
    }
}
