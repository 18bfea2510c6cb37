package com.radaee.pdf;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the PDF library's global settings (a renderer, not rebuilt here): the settings the
 * app sets are kept; Init makes the temporary folder that RemoveTmp empties.
 */
public final class Global {
    public static float zoomLevel = 3;
    public static float fling_speed = 1;
    public static boolean dark_mode;
    public static int rectColor, selColor, inkColor, readerViewBgColor;
    public static int render_mode;
    public static boolean debug_mode;
    public static String tmp_path;

    private Global() {
    }

    public static boolean Init(Context context) {
        File tmp = new File(context.getCacheDir(), "rdtmp");
        tmp.mkdirs();
        tmp_path = tmp.getAbsolutePath();
        return true;
    }

    public static void RemoveTmp() {
        File[] files = tmp_path == null ? null : new File(tmp_path).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
