package de.obvenix.epaper.util;

import android.content.Context;
import android.os.AsyncTask;

import de.obvenix.epaper.Interfaces.PDFDownloadDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file to mDownloadpath; the result is an error text, or null on success or cancel.
 */
public class M31DownloadFile extends AsyncTask<String, Integer, String> {

	private Context context;
	private String mDownloadpath;
	private String mUrl;
	private PDFDownloadDelegate mDelegate;
	private Integer mFilesall;

	public M31DownloadFile(Context context) {
		this.context = context;
	}

	/**
	 * Must be called before execute(); doInBackground and onPostExecute read these fields.
	 */
	public void setDownloadParams(final String path,final String url,PDFDownloadDelegate delegate){
		this.mDownloadpath = path;
		this.mUrl = url;
		this.mDelegate = delegate;
	}

	/**
	 * The count is passed back unchanged to the delegate when the download finishes.
	 */
	public void setFilesCount(Integer files){
		this.mFilesall = files;
	}

	@Override
	protected String doInBackground(String... sUrl) {
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(this.mUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			// expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "Server returned HTTP " + connection.getResponseCode()
						+ " " + connection.getResponseMessage();
			}

			// might be -1: server did not report the length
			int fileLength = connection.getContentLength();
			// download the file
			input = connection.getInputStream();
			File outputfile = new File(mDownloadpath);
			// Creates missing parent folders first, or FileOutputStream would fail.
			outputfile.getParentFile().mkdirs();
			output = new FileOutputStream(mDownloadpath);

			byte data[] = new byte[4096];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				// allow canceling
				if (isCancelled()) {
					input.close();
					return null;
				}
				total += count;
				// publishing the progress....
				if (fileLength > 0) // only if total length is known
					publishProgress((int) (total * 100 / fileLength));
				output.write(data, 0, count);
			}
		} catch (Exception e) {
			return e.toString();
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// will be executed after work is done
		// result -> text of errors: a partial or old file is removed, so the delegate finds none
		if (result != null)
			new File(mDownloadpath).delete();
		int lastIndexofslash = mUrl.lastIndexOf('/') + 1;
		String filename = mUrl.substring(lastIndexofslash);

		mDelegate.didFinishDocumentDownload(mFilesall, filename);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		// update progress
		mDelegate.onDownloadProgress(progress[0]);
	}

}
