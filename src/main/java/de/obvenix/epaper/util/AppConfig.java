/*
 * Collects the app's constants: feed cell type codes, fragment argument keys, package type codes,
 * image size limits and server URLs. Static helpers return fixed values. The instance fields build
 * the server paths from Domain by string concatenation, so CompletePath, DevAppPath and adHelper
 * exist only on an AppConfig instance.
 */
package de.obvenix.epaper.util;

import android.content.Context;

import de.obvenix.epaper.StartpageConfigObject;

// Konstanten App
public class AppConfig {

    /**
     * Feed cell type codes. Together with MAIN_ISSUE, NEWS_TICKER, WEEKLI_INSERTS and
     * anzeigenFeedCell, they take the distinct values 1 to 6, so a new type needs a value not yet
     * used.
     */
    public static final int galleryFeedCell = 5;
    public static final int videoFeedCell = 3;

    public static final int MAIN_ISSUE = 1;
    public static final int NEWS_TICKER = 2;
    public static final int WEEKLI_INSERTS = 4;
    public static final int anzeigenFeedCell = 6;

    public static final String FRAGARGS1INT = "frag_args_1_string";
    public static final String FRAGARGS2INT = "frag_args_2_string";

    public static final int maxIssuesAtStart = 3;

    /**
     * Package-private, visible only within de.obvenix.epaper.util.
     */
    static final int issuesFromServer = 45;
    public static final int MAXIMAGESIZE = 600;
    public static final String clientID = "1";
    public static final String puId = "1";

    public static final int PackageType_COMPLETE = 0; //Kompletdownload
    public static final int PackageType_ARTICLES = 1; //Artikeldownload
    public static final int PackageType_PAGES = 16; //Seitendownload
    public static final int PackageType_EXTERNAL = 17; //Externer Download
    public static final int PackageType_FULL = 256; //Komplett mit allem

    public static Integer minaccesslevel = 10;

    /**
     * Returns "EPD" for every context.
     */
    public static String getIssuename(Context c) {
        c.getSharedPreferences("appconfig", Context.MODE_PRIVATE);
        return "EPD";
    }

    /**
     * The switch has no cases, so every name gives -1. A null name throws NullPointerException, as
     * any switch on a null String does.
     */
    static int getProductIDForProductName(String ProductName) {
        int productid = -1;
        switch (ProductName) {

        }
        return productid;
    }

    /**
     * Tablets get 800 and other devices 500, as M31Utils.isTablet decides. The fixed MAXIMAGESIZE
     * of 600 is separate from this.
     */
    public static int getMaximagesize(Context c) {
        boolean largeScreen = M31Utils.isTablet(c);
        if (largeScreen) {
            return 800;
        } else {
            return 500;
        }
    }

    /**
     * Returns a new empty array on each call.
     */
    static String[] getFreeIssues() {
        return new String[0];
    }

    public static Boolean startfirstsite = true;

    public static String urlWebsite = "https://www.newspaper.example/"; //Website für Menü WebView
    public static String urlWebsiteAbo = "https://epaper.newspaper.example/webpaper/bestellen.php"; //Website für Menü WebView
    public static String helpMailAdress = "ads@newspaper.example"; //Support

    public static String tickerUrl = "http://epaper.hosting.example/dev_app/app/getTicker.php"; //URL Liveticker


    public static String videoUrl = "";  // unter welcher URL sind die Bild- und Videobeitr채ge zu finden
    public static String galleryUrl = ""; // unter welcher URL sind die Bild- und Videobeitr채ge zu finden
    public static String galleryContentUrl = ""; // unter welcher URL sind die Content der Galerie zu finden

    public static StartpageConfigObject[] startPageItems = {
    };

    /**
     * Instance initializers may only use fields declared above them. Domain must stay above
     * DomainPath and DomainDevApp, and Protocol and Path must stay above CompletePath, or the
     * class will not compile.
     */
    private String Domain = "epaper.hosting.example";

    private String DomainPath = Domain + "/dev_app/app";
    private String DomainDevApp = Domain + "/dev_app";
    private String Protocol = "http://";

    private String Path = "/";

    public String CompletePath = Protocol + DomainPath + Path;
    public String DevAppPath = Protocol + DomainDevApp + Path;
    public String CompleteDomainPath = Protocol + Domain + Path;

    public String adHelper = CompletePath + "adHelper.php";

    private String CompleteContentPath = CompletePath;

    // ---------------------- evivalogin Daten -------------------------------------
    private static String evivaloginurl = "https://epaper.newspaper.example/userlogin/portal/userlogin.php?puid=1";

    public static String getPostLoginURL() {
        return evivaloginurl;
    }

    // ---------------------- Device Api -------------------------------------
    // Request Device Manager
    public static String getDeviceRequestURL() { return "https://epaper.newspaper.example/PortalDeviceManager/v2/request.php";
    }
}
