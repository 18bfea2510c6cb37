package com.radaee.util;

/**
 * Stand-in for the PDF library's plug-in callback (a renderer, not rebuilt here): the reader announces
 * that it closes; with no plug-in host listening, nothing follows.
 */
public final class RadaeePluginCallback {

    public interface PDFReaderListener {
    }

    private static final RadaeePluginCallback INSTANCE = new RadaeePluginCallback();

    public static RadaeePluginCallback getInstance() {
        return INSTANCE;
    }

    public void setListener(PDFReaderListener listener) {
    }

    public void willCloseReader() {
    }

    public void didCloseReader() {
    }
}
