package com.radaee.pdf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the PDF library's document (a renderer, not rebuilt here). Open tells a readable PDF
 * (header, end marker and a page box) from a damaged one (-3) and a missing or unreadable file (-10),
 * and keeps the page size; it renders nothing.
 */
public class Document {

    public interface PDFFontDelegate {
        String GetExtFont(String collection, String fontName, int flag, int[] ret_flags);
    }

    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    private float width, height;

    /**
     * The password is ignored here. The PDF library answers -1 when a document needs a password.
     */
    public int Open(String path, String password) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            return -10;
        }
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        Matcher box = MEDIA_BOX.matcher(text);
        if (!text.startsWith("%PDF-") || !text.trim().endsWith("%%EOF") || !box.find()) {
            return -3;
        }
        width = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
        height = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
        return 0;
    }

    /**
     * This gives the first page box found in the file, while the PDF library gives the largest
     * size over all pages.
     */
    public float[] GetPagesMaxSize() {
        return new float[]{width, height};
    }

    public void SetCache(String path) {
    }

    public void Close() {
    }
}
