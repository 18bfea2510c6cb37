package de.weekli.weekliwebwidgets.services;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Stand-in for the weekli brochure widget service (not served here): execute() puts a plain page
 * naming the requested region, slot and configuration into the WebView; no brochures are fetched.
 */
public final class WISBrochureService {

    private static final WISBrochureService INSTANCE = new WISBrochureService();

    private WISBrochureService() {
    }

    public static WISBrochureService getInstance() {
        return INSTANCE;
    }

    public Widget widget() {
        return new Widget();
    }

    public static final class Widget {
        private WebView webView;
        private String region = "", slot = "", config = "";

        public Widget activity(Activity activity) {
            return this;
        }

        public Widget webView(WebView webView) {
            this.webView = webView;
            return this;
        }

        public Widget region(String region) {
            this.region = region;
            return this;
        }

        public Widget slot(String slot) {
            this.slot = slot;
            return this;
        }

        public Widget config(String config) {
            this.config = config;
            return this;
        }

        public void execute() {
            webView.loadData("<html><body><p>Prospekte " + region + " (" + slot + "/" + config + ")</p></body></html>",
                    "text/html", "UTF-8");
        }
    }
}
