/*
 * Shows the pages of one issue as a grid of previews and opens a single page once its PDF can be
 * read; the issue is looked up by the second fragment argument. In onCreateView each page's local
 * PDF under filesDir/pdf/<issue id>/ is test-opened. Unreadable pages are downloaded when online
 * and counted in pdfstoload, and didFinishDocumentDownload counts the finished downloads and
 * starts the thumbnail download once all have arrived. Readable pages start a PictureLoadTask
 * directly, which runs ImageDownloader off the UI thread and ends in DownloadCompleted, which
 * refreshes the grid and hides the status text. setConfiguration picks the column count when the
 * view is created and again on each configuration change.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import de.obvenix.epaper.ArrayAdapter.IssuePagesGridArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.IPictureDownloader;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Interfaces.PDFDownloadDelegate;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.ImageDownloader;
import de.obvenix.epaper.util.M31DownloadFile;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;

public class IssuePageView extends M31FragmentExt implements PDFDownloadDelegate, IPictureDownloader {

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private int mParam1;
	/**
	 * Issue ID read in onCreate and passed to GetIssueByID.
	 */
	private int mParam2;

	private OnFragmentInteractionListener mListener;
	RecyclerView gridviewissuepages;
	private IssuePagesGridArrayAdapter pagesAdapter;
	private TextView header_zeitungstitle;
	private LinearLayout btn_zureinzelartikel_ausgabe;
	IssuesModel issue;
	private DBConnect mDB;
	private ImageView loadingimage;
	/**
	 * The finished downloads; the completion check fires once pdfsloaded reaches pdfstoload.
	 */
	Integer pdfsloaded = 0;
	/**
	 * Incremented only when a page's PDF fails to open while the device is online, just before
	 * that page's download starts.
	 */
	int pdfstoload = 0;
	TextView statustext;
	/**
	 * Running total of vertical scroll in pixels, used to slide the header out of view together
	 * with the grid.
	 */
	private int offset;
	private AppConfig conf;
	StaggeredGridLayoutManager mGridLayoutManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getInt("frag_args_1_string");
			mParam2 = getArguments().getInt("frag_args_2_string");
		}
		// Runs in onCreate, before onCreateView opens any Document.
		Global.Init(getContext().getApplicationContext());
		DBConnect.initialize(getContext().getApplicationContext());
		mDB = DBConnect.getInstance();
		// Can return null; onCreateView then skips the whole grid setup.
		issue = mDB.GetIssueByID(mParam2);
		conf = new AppConfig();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_issue_page_view, container, false);

		gridviewissuepages = view.findViewById(R.id.gridviewissuepages);
		header_zeitungstitle = view.findViewById(R.id.header_zeitungstitle);
		btn_zureinzelartikel_ausgabe = view.findViewById(R.id.btn_zureinzelartikel_ausgabe);
		loadingimage = view.findViewById(R.id.loadingimage);
		statustext = view.findViewById(R.id.statustext);

		final LinearLayout header_cont = view.findViewById(R.id.header_cont);

		((AnimationDrawable) loadingimage.getBackground()).start();
		loadingimage.setVisibility(View.VISIBLE);

		// Everything inside needs the issue, its page list and the files directory; if any is
		// missing, no grid, adapter or header title is set.
		if (issue != null && issue.pages != null && getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null) {
			for (IssuePagesModel page : issue.pages) {

				// Keeps the part after the last '/', so a URL ending in "/p3.pdf" gives "p3.pdf";
				// with no '/', lastIndexOf returns -1 and the whole string is kept.
				String filename = page.pdfFile.substring(page.pdfFile.lastIndexOf('/') + 1);

				File sourceFile = new File(getContext().getApplicationContext().getFilesDir() + "/pdf/" + issue.id + "/" + filename);

				Document document = new Document();
				// Opening with an empty password only probes whether the local file is readable,
				// and the document is closed again right away.
				int valOpen = document.Open(sourceFile.getAbsolutePath(), "");
				document.Close();

				// -3: damaged file, -10: file not accessible
				if (valOpen == -3 || valOpen == -10) {
					statustext.setVisibility(View.VISIBLE);

					if (M31Utils.isOnline(getContext().getApplicationContext())) {
						// Counted only when a download is really started, so the completion check
						// compares finished downloads with started ones, not with all pages.
						pdfstoload++;
						M31DownloadFile down = new M31DownloadFile(getContext().getApplicationContext());
						// PASS DESTINATION PATH, DOWNLOAD URL, AND DELEGATE
						down.setDownloadParams(getContext().getApplicationContext().getFilesDir() + "/pdf/" + issue.id + "/" + filename,
								page.pdfFile,
								this);
						// Receives the total page count of the issue, not pdfstoload.
						down.setFilesCount(issue.pages.size());
						down.execute();
					}
					else {
						// The page stays missing; tapping it later only shows the "not loaded"
						// toast.
						statustext.setText("Kein Download möglich (OFFLINE)!");
					}

				}
				else {
					if (M31Utils.isOnline(getContext().getApplicationContext())) {
						statustext.setText("Lade Vorschaubilder...");

						// One task per readable page, and each task is given the whole issue.
						new PictureLoadTask(this, issue).execute();
					}
				}

			}

			// Stores the shown issue's ID in the activity's private preferences under "issueid".
			if (getActivity() != null)
				getActivity().getPreferences(Context.MODE_PRIVATE).edit().putInt("issueid", issue.id).apply();

			String[] nametemp = issue.name.split("-");
			// Removes the first "-" segment plus "- ", e.g. "Stadt - Ausgabe_12" becomes
			// "Ausgabe_12"; the split below then keeps "Ausgabe".
			issue.name = issue.name.replace(nametemp[0] + "- ", "");

			issue.name = issue.name.split("_")[0];

			header_zeitungstitle.setText(issue.name);

			pagesAdapter = new IssuePagesGridArrayAdapter(getContext().getApplicationContext(), issue.pages, false, issue.id);

			// The file is checked again at tap time, because a download may have finished since
			// onCreateView ran.
			pagesAdapter.setOnItemClickListener((itemView, position) -> {
				if (getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null) {
					String filename = issue.pages.get(position).pdfFile.substring(issue.pages.get(position).pdfFile.lastIndexOf('/') + 1);
					File sourceFile = new File(getContext().getApplicationContext().getFilesDir() + "/pdf/" + issue.id + "/" + filename);

					Document document = new Document();
					int valOpen = document.Open(sourceFile.getAbsolutePath(), "");
					document.Close();


					// exists() is checked as well as the open result, so only a present file that
					// opened without -3 or -10 opens the single-page view.
					if (sourceFile.exists() && valOpen != -3 && valOpen != -10) {
						mListener.runFragment(einzelseite_pdf_ansicht.class, issue.id, issue.pages.get(position).pageno, issue);
					} else {
						Toast.makeText(getContext().getApplicationContext(), "Diese Seite ist noch nicht geladen!", Toast.LENGTH_LONG).show();
					}
				}
			});

			// Sets the layout manager before the adapter is attached.
			setConfiguration(getResources().getConfiguration());

			gridviewissuepages.setAdapter(pagesAdapter);
		}
		// Without an issue the button does nothing.
		btn_zureinzelartikel_ausgabe.setOnClickListener(v -> {
			if (issue != null) mListener.runFragment(uebersicht_aktuelle_ausgabe.class, 0, issue.id, null);
		});

		((AnimationDrawable) loadingimage.getBackground()).stop();


		// The spinner covers only this synchronous setup; download progress is shown in statustext
		// instead.
		loadingimage.setVisibility(View.GONE);

		gridviewissuepages.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// Example: offset 40 and dy 25 give 65, so the header moves up 65 pixels; from
				// offset 10, dy -30 gives -20, which resets offset to -30.
				offset += dy;
				if (offset < 0)
					offset = dy;

				header_cont.setTranslationY(-offset);
			}

		});

		return view;
	}


	@Override
	public void onAttach(Context context) {
		Activity activity = null;
		// A context that isn't an Activity leaves activity null; casting null succeeds, so
		// mListener ends up null and no exception is thrown.
		if (context instanceof Activity) {
			activity = (Activity) context;
		}
		super.onAttach(context);
		try {
			mListener = (OnFragmentInteractionListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		// Both are dropped on detach; setConfiguration checks gridviewissuepages for null before
		// using it.
		issue = null;
		gridviewissuepages = null;
		super.onDetach();
		mListener = null;
	}

	@Override
	public void zuruebersicht() {
		// Pops this fragment off the back stack; does nothing when no fragment manager is
		// attached.
		if (getFragmentManager() != null)
			getFragmentManager().popBackStack();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setConfiguration(newConfig);
	}

	/**
	 * Tablet landscape gets 4 columns, tablet portrait 2, and any non-tablet 1. For a tablet whose
	 * orientation is neither, mGridLayoutManager keeps its previous value, which may still be
	 * null.
	 */
	private void setConfiguration(Configuration newConfig) {
		if (getContext() != null && getContext().getApplicationContext() != null) {
			if (M31Utils.isTablet(getContext().getApplicationContext())) {
				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					mGridLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
				}

				else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
					mGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
				}
			}
			else
				mGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

			if (gridviewissuepages != null)
				gridviewissuepages.setLayoutManager(mGridLayoutManager);
		}
	}


	@Override
	public void didFinishDocumentDownload(Integer pageId, String localFilePath) {
		// Ignores downloads that finish after the fragment has lost its context or before
		// statustext exists.
		if (getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null && statustext != null) {
			{
				pdfsloaded++;
				statustext.setText("Seite " + pdfsloaded + " von " + pdfstoload + " geladen!");
				if (pdfsloaded >= pdfstoload) {
					// Download the thumbnails for the grid
					if (getContext() != null && getContext().getApplicationContext() != null) {
						if (M31Utils.isOnline(getContext().getApplicationContext())) {
							// Fetches the thumbnails for the whole issue once, after the last PDF
							// download has been counted.
							new PictureLoadTask(this, issue).execute();
						}
					}
				}
			}
		}
	}

	/**
	 * A static nested class holds no implicit reference to the fragment; it reaches it only
	 * through the delegate passed in.
	 */
	private static class PictureLoadTask extends AsyncTask<Integer, Void, Void> {

		private IPictureDownloader mDelegate;
		private IssuesModel mIssue;

		PictureLoadTask(IPictureDownloader delegate, IssuesModel issue) {
			mDelegate = delegate;
			mIssue = issue;
		}

		@Override
		protected Void doInBackground(Integer ... integers) {
			new ImageDownloader(mIssue, AppController.getInstance(), mDelegate).executeDownload();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// onPostExecute runs on the UI thread, so DownloadCompleted can update views.
			if (mDelegate != null)
				mDelegate.DownloadCompleted();
		}
	}

	@Override
	public void DownloadCompleted() {
		if (pagesAdapter != null && statustext != null) {
			pagesAdapter.notifyDataSetChanged();
			statustext.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDownloadProgress(double progress) {

	}

	@Override
	public void DownloadProgessUpdated(int prog) {
		if (getActivity() != null) {
			// Posted to the UI thread because progress can come from ImageDownloader while it runs
			// inside doInBackground.
			getActivity().runOnUiThread(() -> statustext.setText("Bilder herunterladen: " + prog + " %"));
		}
	}
}
