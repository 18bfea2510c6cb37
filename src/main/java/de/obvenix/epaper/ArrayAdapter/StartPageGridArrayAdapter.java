/*
 * Drives a vertical start page whose rows come from an array of StartpageConfigObject entries,
 * taken from AppConfig.startPageItems unless setStartPageStructure replaces it. getItemViewType
 * turns each entry's type into a view type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills the row from the data lists handed in through the setters. The main issue
 * row combines a blurred title image, a fragment pager over the issues, the edition name and date,
 * and a horizontal list of extra magazines. Two AsyncTasks read magazine lists from DBConnect on a
 * worker thread and return them on the main thread through DBTaskDelegate, which then builds the
 * nested adapters.
 */
package de.obvenix.epaper.ArrayAdapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import de.obvenix.epaper.Interfaces.IPictureDownloader;
import de.obvenix.epaper.Interfaces.IStartPageItem;
import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.GallerieModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.TickerModel;
import de.obvenix.epaper.Models.VideoModel;
import de.obvenix.epaper.R;
import de.obvenix.epaper.StartpageConfigObject;
import de.obvenix.epaper.ausgaben;
import de.obvenix.epaper.gallerie_ScreenSlider;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.DBAsyncTasks;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.webview;
import de.weekli.weekliwebwidgets.services.WISBrochureService;
import de.weekli.weekliwebwidgets.services.WISPublicationService;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

public class StartPageGridArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Picasso                      picasso;
	/**
	 * One pool handed to every news ticker row, so their item views can be reused between rows
	 * instead of being inflated again.
	 */
	private final RecyclerView.RecycledViewPool viewPool;
	WebResourceError webViewError = null;
	private Activity                     context;
	/**
	 * Issues shown by the main issue row; the first entry supplies the background image and the
	 * initial edition and date, and the pager shows one page per entry.
	 */
	private LinkedList<IssuesModel>      mMainIssue;
	private LinkedList<TickerModel>      mTickerList;
	private LinkedList<VideoModel>       mVideoList;
	private LinkedList<GallerieModel>    mGalleryList;
	private StartpageConfigObject[]      mStartPageStructurList;
	private IStartPageItem               mdelegate;
	private PublisherAdRequest           adRequest;
	private AppConfig                    config;
	private SharedPreferences            mPref;
	private DBConnect                    mDB;
	private OnFragmentInteractionListener mFragListner;
	private IssueDelegate                mIssueDelegate;
	
	/**
	 * DBConnect.initialize must run before getInstance, and the same pair is repeated in each
	 * task. Preferences and Picasso are only set up for a non-null activity, and the main issue
	 * row uses both when it binds.
	 */
	public StartPageGridArrayAdapter(Activity context, IStartPageItem delegate, IssueDelegate mIssueDelegate, OnFragmentInteractionListener fraglistner){
		this.context = context;
		this.mdelegate = delegate;
		DBConnect.initialize(context);
		this.mDB = DBConnect.getInstance();
		if(context != null) {
			this.mPref = context.getSharedPreferences("appconfig", Context.MODE_PRIVATE);
			picasso = Picasso.get();
		}
		adRequest = new PublisherAdRequest.Builder().build();
		mStartPageStructurList = AppConfig.startPageItems;
		config = new AppConfig();
		mFragListner = fraglistner;
		viewPool = new RecyclerView.RecycledViewPool();
		this.mIssueDelegate = mIssueDelegate;
	}
	
	/**
	 * Exposes the pool that news ticker rows share, so callers can attach it to other nested
	 * lists.
	 */
	public RecyclerView.RecycledViewPool getViewPool() {
		return viewPool;
	}
	
	/**
	 * Replaces the row layout without notifying the adapter; getItemCount and both per-position
	 * lookups read this array directly, so the new rows show up on the next refresh.
	 */
	public void setStartPageStructure(StartpageConfigObject[] mStartPageStructurList){
		this.mStartPageStructurList = mStartPageStructurList;
	}
	
	/**
	 * Setting the issues rebinds every row, because the main issue row, its pager and the edition
	 * text all read this list.
	 */
	public void setMainIssue(LinkedList<IssuesModel> mMainIssue) {
		
		this.mMainIssue = mMainIssue;
		
		notifyDataSetChanged();
		
	}
	
	/**
	 * Caches the views of the main issue header so that binding does not search the layout again.
	 */
	public static class StartPageTopViewHolder extends RecyclerView.ViewHolder {
		
		LinearLayout startpage_top_container;
		LinearLayout mainissueallcontainer;
		TabLayout    ausgabenswitchertabLayout;
		FrameLayout frame_for_inserts;
		ImageView backgroundimg;
		TextView    akt_date;
		TextView    akt_ausgabe;
		ViewPager ausgabenswitcher;
		TextView title_own_inserts;
		
		public StartPageTopViewHolder(View itemView) {
			
			super(itemView);
			
			startpage_top_container = itemView.findViewById(R.id.startpage_top_container);
			mainissueallcontainer = itemView.findViewById(R.id.mainissueallcontainer);
			ausgabenswitchertabLayout = itemView.findViewById(R.id.ausgabenswitchertabLayout);
			frame_for_inserts = itemView.findViewById(R.id.frame_for_inserts);
			backgroundimg = itemView.findViewById(R.id.backgroundimg);
			akt_date = itemView.findViewById(R.id.akt_date);
			akt_ausgabe = itemView.findViewById(R.id.akt_ausgabe);
			ausgabenswitcher = itemView.findViewById(R.id.ausgabenswitcher);
			title_own_inserts = itemView.findViewById(R.id.title_own_inserts);
		}
	}
	
	public static class GalleryViewHolder extends RecyclerView.ViewHolder {
		
		RecyclerView gallery_recycler;
		ImageView    nowifi_icon;
		
		public GalleryViewHolder(View itemView) {
			
			super(itemView);
			
			gallery_recycler = itemView.findViewById(R.id.gallery_recycler);
			nowifi_icon = itemView.findViewById(R.id.nowifi_icon);
		
		}
	}
	
	public static class VideoViewHolder extends RecyclerView.ViewHolder {
		
		RecyclerView video_recycler;
		ImageView    nowifi_icon;
		
		public VideoViewHolder(View itemView) {
			
			super(itemView);
			
			video_recycler = itemView.findViewById(R.id.video_recycler);
			nowifi_icon = itemView.findViewById(R.id.nowifi_icon);
		
		}
	}
	
	/**
	 * Holds the WebView that the brochure widget renders into, plus its title, loading and offline
	 * views.
	 */
	public static class WeekliInsertsViewHolder extends RecyclerView.ViewHolder {
		
		WebView        webview;
		ProgressBar    loadingimage;
		RelativeLayout webviewContainer;
		ImageView      nowifi_icon;
		TextView titleText;
		
		public WeekliInsertsViewHolder(View itemView, Activity context) {
			
			super(itemView);
			
			
			webview = itemView.findViewById(R.id.webview);
			loadingimage = itemView.findViewById(R.id.loadingimage);
			webviewContainer = itemView.findViewById(R.id.webviewContainer);
			nowifi_icon = itemView.findViewById(R.id.nowifi_icon);
			titleText = itemView.findViewById(R.id.magazintitle);
		
		}
	}
	
	public static class InternBeilagenViewHolder extends RecyclerView.ViewHolder {
		
		RecyclerView recyclerViewInternBeilagen;
		ImageView    nowifi_icon;
		TextView     internBeilageText;
		
		public InternBeilagenViewHolder(View itemView) {
			
			super(itemView);
			recyclerViewInternBeilagen = itemView.findViewById(R.id.recyclerViewInternBeilagen);
			nowifi_icon = itemView.findViewById(R.id.nowifi_icon);
			internBeilageText = itemView.findViewById(R.id.internBeilageText);
			
		}
	}
	
	public static class NewsTickerViewHolder extends RecyclerView.ViewHolder {
		
		RecyclerView recyclerViewNewsTicker;
		ImageView    nowifi_icon;
		
		public NewsTickerViewHolder(View itemView) {
			
			super(itemView);
			recyclerViewNewsTicker = itemView.findViewById(R.id.recyclerViewNewsTicker);
			nowifi_icon = itemView.findViewById(R.id.nowifi_icon);
			
		}
	}
	
	/**
	 * Fallback holder for any view type the other branches do not match; onBindViewHolder has no
	 * branch for it, so the inflated layout is shown unchanged.
	 */
	public static class WerbungViewHolder extends RecyclerView.ViewHolder {
		
		LinearLayout adcontainer;
		
		public WerbungViewHolder(View itemView) {
			
			super(itemView);
			adcontainer = itemView.findViewById(R.id.adcontainer);
		}
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
		
		
		if(viewType == AppConfig.MAIN_ISSUE){
			View layout = LayoutInflater.from(context).inflate(R.layout.startpage_top_layout, parent, false);
			return new StartPageTopViewHolder(layout);
		}
		if(viewType == AppConfig.NEWS_TICKER){
			View layout = LayoutInflater.from(context).inflate(R.layout.startpage_newsticker_layout, parent, false);
			return new NewsTickerViewHolder(layout);
		}
		if(viewType == AppConfig.WEEKLI_INSERTS){
			View layout = LayoutInflater.from(context).inflate(R.layout.weekli_inserts_layout, parent, false);
			return new WeekliInsertsViewHolder(layout, context);
		}
		
		if(viewType == AppConfig.videoFeedCell){
			View layout = LayoutInflater.from(context).inflate(R.layout.videostartpagelayout, parent, false);
			return new VideoViewHolder(layout);
		}
		if(viewType == AppConfig.galleryFeedCell){
			View layout = LayoutInflater.from(context).inflate(R.layout.gallerystartpagelayout, parent, false);
			return new GalleryViewHolder(layout);
		}
		if(viewType == AppConfig.anzeigenFeedCell){
			View layout = LayoutInflater.from(context).inflate(R.layout.startpage_internbeilagen_layout, parent, false);
			return new InternBeilagenViewHolder(layout);
		}
		View layout = LayoutInflater.from(context).inflate(R.layout.ausgaben_layout, parent, false);
		return new WerbungViewHolder(layout);
	}
	
	public void setVideoList(LinkedList<VideoModel> mVideoList) {
		
		this.mVideoList = mVideoList;
		notifyDataSetChanged();
	}
	
	/**
	 * Unlike the other setters this does not call notifyDataSetChanged, so the new galleries only
	 * appear when the gallery row is bound again.
	 */
	public void setGalleryList(LinkedList<GallerieModel> mGalleryList) {
		
		this.mGalleryList = mGalleryList;
	}
	
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		
		StartpageConfigObject item = mStartPageStructurList[position];
		
		if (item.type == AppConfig.MAIN_ISSUE && this.mMainIssue != null ) {
			
			StartPageTopViewHolder topholder = (StartPageTopViewHolder) holder;
			
			// Maps the image URL to the issue id; PictureLoadTask receives this map to store the
			// picture in the local cache.
			HashMap<String,Integer> photo = new HashMap<>();
			photo.put(config.CompletePath + "getTitleImage.php?issueID=" + this.mMainIssue.getFirst().id+"&blur=1", this.mMainIssue.getFirst().id );
			try {
				// If the blurred title image is not cached yet, a background download is started
				// for next time and Picasso fetches the same URL for display now; otherwise the
				// cached file is shown. resize with a height of 0 keeps the aspect ratio, and
				// onlyScaleDown never enlarges a smaller image. A FileNotFoundException leaves the
				// background unchanged.
				File fileCheck = M31Utils.getRealCachePictureFile(Uri.parse(config.CompletePath + "getTitleImage.php?issueID=" + this.mMainIssue.getFirst().id+"&blur=1"), context, this.mMainIssue.getFirst().id);
				if (!fileCheck.exists()) {
					
					DBAsyncTasks.PictureLoadTask task = new DBAsyncTasks.PictureLoadTask(new IPictureDownloader() {
						@Override
						public void DownloadCompleted() {
						
						}
						
						@Override
						public void DownloadProgessUpdated(int percentage) {
						
						}
					}, photo);
					task.execute();
					
					picasso.load(Uri.parse(config.CompletePath + "getTitleImage.php?issueID=" + this.mMainIssue.getFirst().id+"&blur=1"))
							.resize(AppConfig.getMaximagesize(context), 0).onlyScaleDown().into(topholder.backgroundimg);
				} else {
					picasso.load(fileCheck)
							.resize(AppConfig.getMaximagesize(context), 0).onlyScaleDown().into(topholder.backgroundimg);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			
			//set inserts of main iss
			View insertsView = LayoutInflater.from(context).inflate(R.layout.own_inserts_layout,null,false);
			// A fresh inserts view is inflated on every bind and filled once the extra magazines
			// load; passing null as the issue is what makes the task run its query.
			final RecyclerView recycler = insertsView.findViewById(R.id.recyclerViewOwnInserts);
			recycler.setHasFixedSize(true);
			new DBGetAditionalMagazinesTask(context, new DBTaskDelegate() {
				@Override
				public void didGetFromDB(LinkedList<IssuesModel> mList) {
					
					IssueGridArrayAdapter adapter = new IssueGridArrayAdapter(context, mList, mIssueDelegate, true,true,true,false);
					recycler.setAdapter(adapter);
					StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
					recycler.setLayoutManager(mLayoutManager);
					
				}
			},null).execute();
			
			//init switcher and actual date
			FragmentActivity activ = (FragmentActivity)context;
			// The context must be a FragmentActivity, because the pager's fragments are hosted in
			// its support fragment manager.
			AusgabenPagerAdapter pagerAdapter = new AusgabenPagerAdapter(activ.getSupportFragmentManager());
			// the listener of an earlier bind goes, the tabs add theirs again below
			topholder.ausgabenswitcher.clearOnPageChangeListeners();
			topholder.ausgabenswitcher.setAdapter(pagerAdapter);
			topholder.ausgabenswitchertabLayout.setupWithViewPager(topholder.ausgabenswitcher,true);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
			Date             date;
			
			SimpleDateFormat sdf_date  = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
			SimpleDateFormat sdf_tag   = new SimpleDateFormat("EEEE", Locale.GERMAN);
			SimpleDateFormat sdf_full  = new SimpleDateFormat("dd.MMMM.yyyy", Locale.GERMAN);
			
			String   ausgabe = "";
			// The edition is the part after the first dash, cut at the first underscore. For
			// "Stadt-Nord_A" the parts are "Stadt" and "Nord_A", giving "Nord". For
			// "Stadt-Nord-Ost_X", the second and third parts are joined as "Nord - Ost_X", giving
			// "Nord - Ost". A name without a dash leaves the text empty, and parts after the third
			// are ignored.
			String[] nameArray  = this.mMainIssue.get(0).name.split("-");
			if (nameArray.length > 1) {
				String[] editionParts = nameArray[1].split("_");
				if (nameArray.length > 2) {
					editionParts = (nameArray[1]+" - "+nameArray[2]).split("_");
				}
				if (editionParts.length > 0) {
					ausgabe = editionParts[0].trim();
				}
			}
			
			topholder.akt_ausgabe.setText(ausgabe);
			try {
				// A pubdate that does not match "yyyy-MM-dd HH:mm:ss" leaves date null, and no date
				// is shown.
				date = sdf.parse(this.mMainIssue.get(0).pubdate);
			} catch (ParseException e) {
				e.printStackTrace();
				date = null;
			}
			// Short numeric date; on phones it is replaced further down by the weekday form, and
			// on tablets this view is hidden.
			topholder.akt_date.setText(date != null ? sdf_date.format(date) : "");
			
			topholder.ausgabenswitcher.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int arg0) {

				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				
				}
				
				@Override
				public void onPageSelected(int position) {
					
					String ausgabe = "";
					String[] nameArray  = mMainIssue.get(position).name.split("-");
					if (nameArray.length > 1) {
						String[] editionParts = nameArray[1].split("_");
						if (nameArray.length > 2) {
							editionParts = (nameArray[1]+" - "+nameArray[2]).split("_");
						}
						if (editionParts.length > 0) {
							ausgabe = editionParts[0].trim();
						}
					}
					
					topholder.akt_ausgabe.setText(ausgabe);
					Date date;
					try {
						date = sdf.parse(mMainIssue.get(position).pubdate);
					} catch (ParseException e) {
						e.printStackTrace();
						date = null;
					}
					topholder.akt_date.setText(date != null ? sdf_date.format(date) : "");
					// The part before the first dash is stored as "standardausgabe" in the
					// "appconfig" preferences, so swiping the pager changes the saved default
					// edition.
					final String StandardAusgabe = nameArray[0].trim();
					mPref.edit().putString("standardausgabe", StandardAusgabe).apply();
					
				}
			});
			
			// Each branch sets orientation, widths and visibilities itself, so the result never
			// depends on what the other layout left behind. Tablets place the header beside the
			// inserts in a 300dp column and show the long date in title_own_inserts.
			if(M31Utils.isTablet(context)) {
				topholder.startpage_top_container.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)topholder.mainissueallcontainer.getLayoutParams();
				params.width = M31Utils.convertDpToPixels(300F, context);
				topholder.mainissueallcontainer.setLayoutParams(params);
				//set date format
				String date_tag_full = date != null ? sdf_tag.format(date)+", \n"+sdf_full.format(date) : "";
				topholder.title_own_inserts.setText(date_tag_full);
				topholder.akt_date.setVisibility(View.GONE);
				topholder.title_own_inserts.setVisibility(View.VISIBLE);
				
				
			}else {
				// Phones stack the parts vertically, show the long date in akt_date, hide the
				// inserts title and give the header the full width.
				topholder.startpage_top_container.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)topholder.title_own_inserts.getLayoutParams();
				params.topMargin = M31Utils.convertDpToPixels(40F, context);
				topholder.title_own_inserts.setLayoutParams(params);
				topholder.title_own_inserts.setTextColor(0xFF333333);
				String date_tag_full = date != null ? sdf_tag.format(date)+", \n"+sdf_full.format(date) : "";
				topholder.akt_date.setVisibility(View.VISIBLE);
				topholder.akt_date.setText(date_tag_full);
				topholder.title_own_inserts.setVisibility(View.GONE);
				params = (LinearLayout.LayoutParams)topholder.mainissueallcontainer.getLayoutParams();
				params.width = LinearLayout.LayoutParams.MATCH_PARENT;
				topholder.mainissueallcontainer.setLayoutParams(params);
			}
			
			// Clearing the frame first stops the inserts views of earlier binds from stacking up.
			topholder.frame_for_inserts.removeAllViews();
			topholder.frame_for_inserts.addView(insertsView);
			
		}else if(item.type == AppConfig.NEWS_TICKER){
			
			NewsTickerViewHolder newsholder = (NewsTickerViewHolder) holder;
			// Offline shows only the no-wifi icon, but the ticker adapter below is still attached
			// when a list exists.
			if(M31Utils.isOnline(context)){
				newsholder.nowifi_icon.setVisibility(View.GONE);
				newsholder.recyclerViewNewsTicker.setVisibility(View.VISIBLE);
			}else{
				newsholder.nowifi_icon.setVisibility(View.VISIBLE);
				newsholder.recyclerViewNewsTicker.setVisibility(View.GONE);
			}
			
			if(mTickerList != null) {
				// A new adapter is built on every bind; tapping a ticker opens its href in the
				// webview fragment through the fragment listener, and nothing happens when there
				// is no listener.
				NewsTickerArrayAdapter adapter = new NewsTickerArrayAdapter(context, mTickerList, ticker -> {
					// open article in webview
					if (mFragListner != null) {
						
						mFragListner.runFragment(webview.class, -1, 1, ticker.href);
					}
				});
				
				// Two rows scrolling horizontally.
				StaggeredGridLayoutManager mNewsTickerLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
				newsholder.recyclerViewNewsTicker.setLayoutManager(mNewsTickerLayoutManager);
				newsholder.recyclerViewNewsTicker.setHasFixedSize(true);
				newsholder.recyclerViewNewsTicker.setRecycledViewPool(viewPool);
				newsholder.recyclerViewNewsTicker.setAdapter(adapter);
				
			}
			
		}else if(item.type == AppConfig.WEEKLI_INSERTS){
			
			WeekliInsertsViewHolder insertsViewHolder = (WeekliInsertsViewHolder) holder;
			insertsViewHolder.webview.getSettings().setJavaScriptEnabled(true);
			// While the WebView is touched, its parents are asked not to intercept, so the widget
			// can scroll inside the outer list; returning false still lets the WebView handle the
			// event itself.
			insertsViewHolder.webview.setOnTouchListener((v, event) -> {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			});
			insertsViewHolder.titleText.setText(item.name);
			
			WISPublicationService.getInstance();
			// The brochure widget is configured with fixed region, slot and config values and
			// loaded into this row's WebView again on every bind.
			WISBrochureService.getInstance().widget().activity(context).webView(insertsViewHolder.webview).region("leine-deister-zeitung").slot("789").config("527").execute();
		}else if(item.type == AppConfig.videoFeedCell) {
			
			VideoViewHolder vHolder = (VideoViewHolder) holder;
			if(mVideoList != null) {
				VideoArrayAdapter adapter = new VideoArrayAdapter(context, mVideoList, video -> {
					
					// The first intent targets the YouTube app by video id; if no activity handles
					// it, ActivityNotFoundException triggers the browser URL for the same id.
					Intent intent     = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + video.href));
					Intent intentBrow = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + video.href));
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						context.startActivity(intentBrow);
					}
				});
				StaggeredGridLayoutManager mVideoLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
				vHolder.video_recycler.setLayoutManager(mVideoLayoutManager);
				vHolder.video_recycler.setHasFixedSize(true);
				vHolder.video_recycler.setAdapter(adapter);
				
			}
		}else if(item.type == AppConfig.galleryFeedCell){
			
			GalleryViewHolder gHolder = (GalleryViewHolder) holder;
			if(this.mGalleryList != null) {
				GalleryArrayAdapter adapter = new GalleryArrayAdapter(context, mGalleryList, gallery -> {
					
					if(mFragListner != null){
						// The selected gallery object itself is passed to the slider fragment.
						mFragListner.runFragment(gallerie_ScreenSlider.class,0,0,gallery);
					}
				});
				StaggeredGridLayoutManager mGalleryLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
				gHolder.gallery_recycler.setLayoutManager(mGalleryLayoutManager);
				gHolder.gallery_recycler.setHasFixedSize(true);
				gHolder.gallery_recycler.setAdapter(adapter);
				
			}
			
		}else if(item.type == AppConfig.anzeigenFeedCell){
			
			InternBeilagenViewHolder iHolder = (InternBeilagenViewHolder) holder;
			if(M31Utils.isOnline(context)){
				iHolder.nowifi_icon.setVisibility(View.GONE);
				iHolder.recyclerViewInternBeilagen.setVisibility(View.VISIBLE);
			}else{
				iHolder.nowifi_icon.setVisibility(View.VISIBLE);
				iHolder.recyclerViewInternBeilagen.setVisibility(View.GONE);
			}
			iHolder.recyclerViewInternBeilagen.setHasFixedSize(true);
			// The "Magazine" title is only set once the list has loaded, and the adapter and
			// layout manager are created inside the callback on the main thread.
			new DBGetMagazinesTask(context, new DBTaskDelegate() {
				@Override
				public void didGetFromDB(LinkedList<IssuesModel> mList) {
					IssueGridArrayAdapter adapter = new IssueGridArrayAdapter(context,mList,mIssueDelegate,true,true,true,false);
					iHolder.recyclerViewInternBeilagen.setAdapter(adapter);
					iHolder.internBeilageText.setText("Magazine");
					StaggeredGridLayoutManager mInternBeilagenLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
					iHolder.recyclerViewInternBeilagen.setLayoutManager(mInternBeilagenLayoutManager);
				}
			},null).execute();
			
		}
	}

	@Override
	public int getItemCount() {
		// One row per configured entry, whether or not its data has arrived yet.
		return mStartPageStructurList.length;
	}
	
	public void setTickerList(LinkedList<TickerModel> tickerList) {

		mTickerList = tickerList;
		notifyDataSetChanged();

	}
	
	@Override
	public int getItemViewType(int position) {
		// Known types are returned unchanged as the view type; -1 marks an unknown entry and leads
		// to the fallback holder.
		StartpageConfigObject item = mStartPageStructurList[position];
		
		if (item.type == AppConfig.MAIN_ISSUE) {
			return AppConfig.MAIN_ISSUE;
		}else if (item.type == AppConfig.NEWS_TICKER) {
			return AppConfig.NEWS_TICKER;
		}else if (item.type == AppConfig.WEEKLI_INSERTS) {
			return AppConfig.WEEKLI_INSERTS;
		}else if (item.type == AppConfig.videoFeedCell) {
			return AppConfig.videoFeedCell;
		}else if (item.type == AppConfig.galleryFeedCell) {
			return AppConfig.galleryFeedCell;
		}else if (item.type == AppConfig.anzeigenFeedCell) {
			return AppConfig.anzeigenFeedCell;
		}
		return -1;
	}
	
	@Override
	public long getItemId(int position) {
		// The position serves as the id; this only matters if stable ids are turned on, and it
		// changes when the row array is reordered.
		return position;
	}
	
	
	/**
	 * Serves one ausgaben fragment per entry in mMainIssue. Both methods read the field at call
	 * time, so they see whichever list was set last.
	 */
	private class AusgabenPagerAdapter extends FragmentStatePagerAdapter {
		
		public AusgabenPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			ausgaben fragment = new ausgaben();
			fragment.setMainIssue(mMainIssue.get(position));
			fragment.setIssueDelegate(mIssueDelegate);
			return fragment;
		}
		
		@Override
		public int getCount() {
			return mMainIssue.size();
		}
	}
	
	/**
	 * Loads the additional magazines for the main issue's inserts list. The query only runs when
	 * no issue is passed; otherwise mList stays null and the delegate receives null.
	 */
	private static class DBGetAditionalMagazinesTask extends AsyncTask<String, Void, Void> {
		
		private LinkedList<IssuesModel> mList;
		private DBTaskDelegate          mDelegate;
		private DBConnect               mDB;
		private IssuesModel             mIssue;
		
		DBGetAditionalMagazinesTask(Context context, DBTaskDelegate delegate, IssuesModel mIssueModel) {
			
			this.mDelegate = delegate;
			DBConnect.initialize(context);
			this.mDB = DBConnect.getInstance();
			this.mIssue = mIssueModel;
		}
		
		@Override
		protected Void doInBackground(String... params) {
			if(mIssue == null){
				mList = this.mDB.GetAdditionalMagazines(-1);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final Void result) {
			if(mDelegate != null){
				mDelegate.didGetFromDB(mList);
			}
		}
	}
	
	/**
	 * Same pattern as the additional magazines task, but it calls GetMagazines, which feeds the
	 * magazine row.
	 */
	private static class DBGetMagazinesTask extends AsyncTask<String, Void, Void> {
		
		private LinkedList<IssuesModel> mList;
		private DBTaskDelegate          mDelegate;
		private DBConnect               mDB;
		private IssuesModel             mIssue;
		
		DBGetMagazinesTask(Context context, DBTaskDelegate delegate, IssuesModel mIssueModel) {
			
			this.mDelegate = delegate;
			DBConnect.initialize(context);
			this.mDB = DBConnect.getInstance();
			this.mIssue = mIssueModel;
		}
		
		@Override
		protected Void doInBackground(String... params) {
			if(mIssue == null){
				mList = this.mDB.GetMagazines(-1);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final Void result) {
			if(mDelegate != null){
				mDelegate.didGetFromDB(mList);
			}
		}
	}
	
	/**
	 * Receives a loaded magazine list on the main thread; the list is null when the task skipped
	 * its query.
	 */
	interface DBTaskDelegate {
		
		void didGetFromDB(LinkedList<IssuesModel> mList);
	}
}
