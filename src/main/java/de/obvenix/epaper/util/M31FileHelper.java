/*
 * Writes a bitmap as PNG into the app's internal files directory.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileOutputStream;

public class M31FileHelper {

	private Context mContext;
	public M31FileHelper(Context context){
		this.mContext = context;
	}

	public void SaveImageToStorage(Bitmap finalBitmap,String name) {
		if(finalBitmap == null){
			return;
		}
		// No separator is added: name "a.png" yields ".../filesa.png", so callers pass a name
		// beginning with "/".
		String path = (this.mContext.getFilesDir().toString() +name);

		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(path);
			// PNG is lossless, so the quality 0 is ignored.
			finalBitmap.compress(Bitmap.CompressFormat.PNG, 0, fileOutputStream);
			fileOutputStream.close();
		} catch (Exception e) {
			return;
		}


	}
}
