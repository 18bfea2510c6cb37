/*
 * Writes bitmaps as PNG files into the app's private files directory, skipping names that already
 * exist.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class FileHelper {

    private Context mContext;

    public FileHelper(Context c) {
        mContext = c;
    }

    public void SaveImageToStorage(Bitmap image, String name) {

        if (image == null) {
            return;
        }

        // name is appended without a separator, so it must begin with one, e.g. "/logo.png". Any
        // folders in it must already exist, or opening the stream fails.
        String filePath = mContext.getFilesDir().toString() + name;

        File file = new File(filePath);

        if (file.exists()) {
            return;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            // PNG is lossless, so the quality value 50 has no effect.
            image.compress(Bitmap.CompressFormat.PNG, 50, fos);
            fos.close();
        } catch (Exception e) {
            // a partial file would block every later save of this name
            file.delete();
        }

    }

}
