package com.radaee.pdf;

/**
 * Stand-in for the PDF library's page (a renderer, not rebuilt here): only the annotation type that
 * the reader's listener names.
 */
public class Page {
    public static class Annotation {
    }
}
