/*
 * Stateless static helpers for screen metrics, network state, picture cache paths and writes, file
 * copy, unzip and read, day comparison, MD5 hex strings and text styling. Both cache-path methods
 * pass through fileName, so both reject a URI without a last path segment. putBitmapInDiskCache
 * writes to the path getRealCachePictureFile computes. The file helpers all stream through one
 * private 8192-byte copy loop.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers: screen size, network state, picture cache, files and strings.
 */
public class M31Utils {

    public static boolean isTablet(Context context) {
        // The size class counts as tablet from LARGE upward, so XLARGE screens also qualify.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Bildschirmdiagonale in Zoll
    public static double getDisplayInch(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixel counts divided by dots per inch give inches per side. For 1080 by 1920 pixels at
        // 480 dpi that is 2.25 and 4.0, so the diagonal is about 4.59.
        double x = dm.widthPixels / dm.xdpi;
        double y = dm.heightPixels / dm.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    public static int convertDpToPixels(float dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int countWords(String text) {
        // Guarded because splitting an empty string would give one element. Whitespace-only text
        // also counts as 0.
        if (text == null || text.trim().isEmpty()) {
            return 0;
        }
        // Runs of whitespace count as one separator: "  one   two " trims and splits into 2 words.
        return text.trim().split("\\s+").length;
    }

    // Bilder aus dem Ausgabenpaket: files/bilder/<issueid>/<Dateiname>
    public static File getCachePictureFile(Uri uri, Context context, int issueid) throws FileNotFoundException {
        // For a URI ending in foto.jpg and issue 12, this is files/bilder/12/foto.jpg under the
        // app's files directory.
        return new File(context.getFilesDir(), "bilder/" + issueid + "/" + fileName(uri));
    }

    // Einzeln geladene Bilder: cache/bilder/<issueid>/<MD5 der URL>
    public static File getRealCachePictureFile(Uri uri, Context context, int issueid) throws FileNotFoundException {
        // Called only for its check: it throws FileNotFoundException when the URI has no last path
        // segment. The name itself is replaced by the MD5 hex of the whole URI.
        fileName(uri);
        return new File(context.getCacheDir(), "bilder/" + issueid + "/" + getMD5Hash(uri.toString()));
    }

    private static String fileName(Uri uri) throws FileNotFoundException {
        String name = uri == null ? null : uri.getLastPathSegment();
        if (name == null || name.isEmpty()) {
            throw new FileNotFoundException("no file name in " + uri);
        }
        return name;
    }

    public static void putBitmapInDiskCache(Uri uri, Bitmap bitmap, Context context, Integer issueid) throws IOException {
        File file = getRealCachePictureFile(uri, context, issueid);
        file.getParentFile().mkdirs();
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            // Always JPEG at quality 90, whatever the source format. Stream errors propagate to
            // the caller.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void unzip(File zipFile, File targetDirectory) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Entry names may contain folders. Each entry's parent folder, or the folder entry
                // itself, is created before writing.
                File file = new File(targetDirectory, entry.getName());
                File dir = entry.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("cannot create " + dir.getAbsolutePath());
                }
                if (!entry.isDirectory()) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(zis, out);
                    }
                }
            }
        }
    }

    public static void copyFileUsingFileStreams(File source, File dest) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at the end of the stream. Each pass writes exactly the count read,
        // which can be less than the buffer size.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    public static String readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    // Liegt date1 an einem späteren Kalendertag als date2?
    public static boolean isAfterDay(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        // Years are compared first because DAY_OF_YEAR restarts each year. Day 365 of one year
        // against day 1 of the next gives false.
        if (c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR)) {
            return c1.get(Calendar.YEAR) > c2.get(Calendar.YEAR);
        }
        return c1.get(Calendar.DAY_OF_YEAR) > c2.get(Calendar.DAY_OF_YEAR);
    }

    public static String getMD5Hash(String text) {
        try {
            // String.valueOf turns null into the text "null", which is hashed like any other
            // string.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            // The 1 makes the digest a positive number, and %032x pads it to 32 hex digits, so
            // leading zero bytes stay as zeros.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int adjustAlpha(int color, float factor) {
        // Only alpha is scaled and rounded: alpha 200 with factor 0.5 gives 100, and the colour
        // channels stay unchanged.
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }

    // Kapitälchen: Kleinbuchstaben als verkleinerte Großbuchstaben
    public static CharSequence getSmallCapsString(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLowerCase(c)) {
                int start = builder.length();
                // Upper-casing can lengthen text, for example ß becomes SS, so the span end is
                // taken from the builder rather than start plus one.
                builder.append(String.valueOf(c).toUpperCase(Locale.GERMAN));
                builder.setSpan(new RelativeSizeSpan(0.8f), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                builder.append(c);
            }
        }
        return builder;
    }
}
