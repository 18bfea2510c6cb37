/*
 * Downloads page images into a disk cache keyed by URL and issue id, and reports progress to an
 * IPictureDownloader. Each constructor fills the same URL-to-issue map: passed in directly, from
 * the first page of each issue in a list, or from every page of one issue. executeDownload walks
 * that map on the calling thread, and deleteImagesFromIssueID clears one issue's cached image
 * folder.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.squareup.picasso.Picasso;

import de.obvenix.epaper.Interfaces.IPictureDownloader;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ImageDownloader {

	/**
	 * Keys are image URLs and values are issue ids; a URL put twice keeps only the last issue id.
	 */
	private HashMap<String,Integer> mImageurl;
	private Context mContext;
	private IPictureDownloader mDelegate;


	public ImageDownloader(HashMap<String, Integer> mImageurl, Context con, IPictureDownloader delegate) {

		this.mImageurl = mImageurl;
		this.mContext = con;
		this.mDelegate = delegate;
	}
	public ImageDownloader(LinkedList<IssuesModel> issuesmodel, Context con,IPictureDownloader delegate) {

		this.mImageurl = new HashMap<String,Integer>();

		//only Downloadfirstpages
		for (IssuesModel item: issuesmodel) {
			// pages must not be null here; an issue with an empty page list adds nothing.
			if(item.pages.size()>0){
				this.mImageurl.put(item.pages.getFirst().jpegFile,item.id);
			}
		}
		this.mContext = con;
		this.mDelegate = delegate;
	}

	public ImageDownloader(IssuesModel issuesmodel, Context con,IPictureDownloader delegate) {
		this.mImageurl = new HashMap<String,Integer>();
		this.mDelegate = delegate;
		// A null issue or page list leaves the map empty, so executeDownload reports no progress
		// at all.
		if(issuesmodel != null && issuesmodel.pages != null){
			for (IssuePagesModel item: issuesmodel.pages) {
				this.mImageurl.put(item.jpegFile,issuesmodel.id);
			}
		}
		this.mContext = con;
	}

	public void deleteImagesFromIssueID(int issueID){
		File myImageDir = new File(mContext.getCacheDir(), "bilder/" + issueID);
		// listFiles returns null when the folder is missing, which the check treats as nothing to
		// delete; only the folder's direct entries are removed.
		File[] files = myImageDir.listFiles();
		if(files != null){
			for (File file: files) {
				if(file.delete())
					Log.d("DelImage",file.getAbsolutePath());
			}
		}
	}

	public void executeDownload() {

		// Doubles keep the ratio below from integer division: with 3 URLs progress goes 33, 66,
		// 100.
		double i = 0;
		double cnt = this.mImageurl.size();

		for (Map.Entry<String, Integer> urls : this.mImageurl.entrySet()) {

			try {
				File realfile = M31Utils.getRealCachePictureFile(Uri.parse(urls.getKey()),mContext,urls.getValue());
				if (!realfile.exists()) {
					// Picasso's blocking get throws when called on the main thread, so
					// executeDownload must run on a worker thread.
					Bitmap bmp = Picasso.get().load(urls.getKey()).get();
					M31Utils.putBitmapInDiskCache(Uri.parse(urls.getKey()),bmp,mContext,urls.getValue());
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {

				// Reported in finally, so a failed download still advances the percentage.
				if(mDelegate != null)
					mDelegate.DownloadProgessUpdated((int) (((i + 1)/cnt) *100));
				i++;
			}
		}
	}
}
