/*
 * Fragment that builds the start page from five asynchronous sources and opens or deletes issues
 * when their cover is clicked. onCreate starts the issue-list JSON fetch, and loadStartPageRows
 * starts four JSON array fetches: page structure, ticker, videos and galleries. Each callback
 * fills the shared StartPageGridArrayAdapter and sets its slot in taskready; once all five slots
 * are set, allTaskFinished swaps the progress bar for the list. Downloaded issues are saved to the
 * database and read back through loadAllIssuesFromDB, which also serves as the fallback on any
 * error. A click runs the subscription check, then the access-level check, then the device-session
 * check before openIssue hands the issue to the host activity.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.VolleyError;

import de.obvenix.epaper.ArrayAdapter.StartPageGridArrayAdapter;
import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Interfaces.IIssuesReload;
import de.obvenix.epaper.Interfaces.IPictureDownloader;
import de.obvenix.epaper.Interfaces.IStartPageItem;
import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Interfaces.M31JsonArrayFetchDelegate;
import de.obvenix.epaper.Interfaces.M31JsonFetchDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;
import de.obvenix.epaper.Models.GallerieModel;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.TickerModel;
import de.obvenix.epaper.Models.VideoModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.DBAsyncTasks;
import de.obvenix.epaper.util.DBConnect;
import de.obvenix.epaper.util.ImageDownloader;
import de.obvenix.epaper.util.IssueViewAuthorization;
import de.obvenix.epaper.util.M31Common;
import de.obvenix.epaper.util.M31JsonArrayFetch;
import de.obvenix.epaper.util.M31JsonFetch;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.util.PostRequestWithVolley;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class StartPage extends M31FragmentExt implements M31JsonFetchDelegate, IPictureDownloader,
        IssueDelegate, IStartPageItem, PurchasesUpdatedListener, IIssuesReload {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "frag_args_1_string";
    /**
     * onCreate reads both argument keys with getInt into mParam1 and mParam2.
     */
    private static final String ARG_PARAM2 = "frag_args_2_string";
    /**
     * Database singleton, initialised in onCreate; onCreateView asks it whether an issue's
     * structure is already stored.
     */
    private DBConnect mDB;
    /**
     * Assigned only from loadAllIssuesFromDB results, never straight from the server response, and
     * only when that result is non-empty; it is null before the first database read and after
     * onDetach or onDestroy.
     */
    private LinkedList<IssuesModel> mIssueList;
    private LinkedList<TickerModel> mTickerList;
    private LinkedList<VideoModel> mVideoList;
    private LinkedList<GallerieModel> mGalleryList;
    /**
     * Created in onCreate only when a context is available, and nulled in onDetach and onDestroy,
     * which is why every fetch callback null-checks it before pushing data.
     */
    private StartPageGridArrayAdapter mStartPageAdapter;
    /**
     * The "appconfig" preferences: "standardausgabe" drives sortIssueList, "standardview" drives
     * openIssue, and the object is handed to the delete task.
     */
    private SharedPreferences mPref;
    private OnFragmentInteractionListener mListener;
    /**
     * Built anew on every open click in onItemClick, and ended in isAccessGranted, onDetach and
     * onDestroy.
     */
    private BillingClient mBillingClient;
    /**
     * The "deviceconfig" preferences; they supply the message for the session-limit dialog, with a
     * built-in German fallback text.
     */
    SharedPreferences mPrefDeviceConfig;
    private AppConfig conf;
    private Integer mParam1;
    private Integer mParam2;
    private GridLayoutManager gridLayoutManager;
    private RecyclerView recyclerViewStart;
    private ProgressBar loadingimage;
    /**
     * One flag per source: 0 page structure, 1 ticker, 2 videos, 3 galleries, 4 issues read from
     * the database. Slots 0 to 3 are set on success and on error alike, so a failed source does
     * not block the page. Slot 4 is set only when the database returns a non-empty list, so with
     * no stored issues the progress bar stays visible until a later reload.
     */
    private boolean[] taskready= new boolean[5];
    /**
     * Compared with the "status" field of the device-request server's response in isAccessGranted:
     * the first value opens the issue, the second leads to the session-transfer dialog.
     */
    int REQUEST_SUCCESS = 257;
    int REQUEST_FAILURE = 4096;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(ARG_PARAM1);
            mParam2 = getArguments().getInt(ARG_PARAM2);
        }
        // The database must be initialised with the application context before getInstance is
        // called.
        DBConnect.initialize(getContext().getApplicationContext());
        mDB = DBConnect.getInstance();
        conf = new AppConfig();
        // Registers this fragment globally so that other code can trigger reloadIssues, which
        // rebuilds the whole page.
        AppController.mIssueReloadDelegate = this;
        // The view is inflated only later, in onCreateView, so loadingimage is null here on a
        // first creation.
        if (loadingimage!= null) {

            loadingimage.setVisibility(View.GONE);
        }
        if(getContext() != null && getContext().getApplicationContext() != null){
            M31JsonFetch mJsonFetch = new M31JsonFetch(getContext().getApplicationContext(), this, M31Common.CONTENT_TYPE_CONTENT);
            // The current time in the query string makes every request URL different, so a
            // response cached for an earlier URL is not reused.
            mJsonFetch.getJsonResponse(conf.CompletePath + "getIssuesV3.php?issuename=" + conf.getIssuename(getContext().getApplicationContext()) + "&timestamp=" + System.currentTimeMillis(), 0);
            mPref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
            mPrefDeviceConfig = getContext().getApplicationContext().getSharedPreferences("deviceconfig", Context.MODE_PRIVATE);
            mStartPageAdapter = new StartPageGridArrayAdapter(getActivity(), this, this, mListener);

        }
        // Called after the adapter exists, so the four array callbacks can hand their data to it.
        loadStartPageRows();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_start_page, container, false);
        recyclerViewStart = view.findViewById(R.id.recyclerViewStart);

        // Needs recyclerViewStart to be assigned already, because setConfiguration attaches the
        // layout manager to it.
        setConfiguration(getResources().getConfiguration());

        loadingimage = view.findViewById(R.id.loadingimage);
        // The list stays hidden and the spinner visible until allTaskFinished sees all five flags
        // set.
        recyclerViewStart.setVisibility(View.GONE);
        loadingimage.setVisibility(View.VISIBLE);
        loadingimage.setIndeterminate(true);

        // mIssueList is non-null here only when the view is re-created after issues were already
        // read, for example on return from the back stack. getFirst cannot meet an empty list,
        // because mIssueList is only ever assigned non-empty results. If the first issue's
        // structure is missing from the database, the list is fetched again; otherwise it is
        // re-read from the database, which also sets flag 4.
        if(mStartPageAdapter != null && mIssueList != null && getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null){
            if(!mDB.isIssueStructureSaved(mIssueList.getFirst().id)){
                M31JsonFetch mJsonFetch = new M31JsonFetch(getContext().getApplicationContext(), this, M31Common.CONTENT_TYPE_CONTENT);
                mJsonFetch.getJsonResponse(conf.CompletePath + "getIssuesV3.php?issuename=" + conf.getIssuename(getContext().getApplicationContext()) + "&timestamp=" + System.currentTimeMillis(), 0);

            }else{
                loadAllIssuesFromDB();
            }

        }
        if(getContext() != null && getContext().getApplicationContext() != null && recyclerViewStart != null && mStartPageAdapter != null){
            recyclerViewStart.setAdapter(mStartPageAdapter);

            // Uses the view pool held by the adapter, so recycled row views come from that pool.
            recyclerViewStart.setRecycledViewPool(mStartPageAdapter.getViewPool());
        }

        return view;
    }


    /**
     * Moves every issue whose name prefix matches the "standardausgabe" preference to the front.
     * The prefix is the text before the first '-', trimmed and compared case-insensitively; a name
     * with no '-' is compared whole. Because matches use addFirst, their order is reversed. For
     * example, with the preference "A" and names A-1, B-2, A-3, the result is A-3, A-1, B-2. A new
     * list is returned and the input is left unchanged.
     */
    private LinkedList<IssuesModel> sortIssueList(LinkedList<IssuesModel> list){
        LinkedList<IssuesModel> tempList = new LinkedList<>();
        String value = mPref.getString("standardausgabe", "090100");
        for(IssuesModel temp :  list){
            String tempName = temp.name.split("-")[0];
            if(tempName.trim().equalsIgnoreCase(value)){
                tempList.addFirst(temp);
            }else{
                tempList.add(temp);
            }
        }
        return tempList;
    }


    /**
     * Reads the stored issues on the thread pool through DBGetUniqueTask, with the key "LDZ". On a
     * non-empty result it keeps the list, gives the adapter a sorted copy and marks slot 4. A null
     * or empty result changes nothing.
     */
    void loadAllIssuesFromDB(){
        if(getContext() != null && getContext().getApplicationContext() != null){
            DBAsyncTasks.DBGetUniqueTask uniqueTask = new DBAsyncTasks.DBGetUniqueTask(
                    getContext().getApplicationContext(),
                    new DBAsyncTasks.DBTaskDelegate() {
                        @Override
                        public void didGetFromDB(LinkedList<IssuesModel> result) {
                            if(result != null && result.size() > 0){
                                // Keeps the list unsorted; only the adapter gets the sorted order.
                                mIssueList = result;

                                if(mStartPageAdapter != null){
                                    mStartPageAdapter.setMainIssue(sortIssueList(result));
                                }

                                taskready[4] = true;
                                // Whichever of the five callbacks finishes last passes this check
                                // and reveals the list.
                                if(taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4]){
                                    allTaskFinished();
                                }
                            }
                        }

                        @Override
                        public void didSaveToDB() {

                        }

                        @Override
                        public void didDeleteFromDB() {

                        }
                    },
                    "LDZ");
            uniqueTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Called from whichever callback sets the last flag. It does nothing while the view is not
     * inflated.
     */
    private void allTaskFinished(){
        if(recyclerViewStart != null && loadingimage != null){

            loadingimage.setVisibility(View.GONE);
            loadingimage.setIndeterminate(false);
            recyclerViewStart.setVisibility(View.VISIBLE);

        }
    }

    private void setConfiguration(Configuration newConfig) {
        //Configuring the Gridlayout Manager with one column;
        //the computed column count is not used.
        if(getContext() != null && getContext().getApplicationContext() != null){
            int columnCount = 1;
            if (M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 6 && M31Utils.getDisplayInch(getContext().getApplicationContext()) < 8) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                } else {
                    columnCount = newConfig.orientation;
                }
            } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) >= 8 && M31Utils.getDisplayInch(getContext().getApplicationContext()) <= 9.6) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                } else {
                    columnCount = newConfig.orientation;
                }
            } else if (M31Utils.getDisplayInch(getContext().getApplicationContext()) > 9.6) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                } else {
                    columnCount = newConfig.orientation;
                }
            }
            // The layout manager is rebuilt on every call but attached only when the recycler view
            // exists.
            gridLayoutManager = new GridLayoutManager(getContext().getApplicationContext(), 1);
            if (recyclerViewStart != null)
                recyclerViewStart.setLayoutManager(gridLayoutManager);
        }

    }



    /**
     * The host activity must implement OnFragmentInteractionListener; any other host raises a
     * RuntimeException during attachment. The listener is used by the adapter and by openIssue.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Ends the billing connection and drops the listener, issue list, adapter and preferences.
     * Callbacks that arrive later hit the null checks and skip their adapter updates.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        if(mBillingClient != null) mBillingClient.endConnection();
        mIssueList = null;
        mStartPageAdapter = null;
        mPref = null;
    }

    /**
     * Rebuilds the page only when the device is online; offline, the call does nothing and the
     * current content stays. The issue fetch ends in a database save and re-read, which sets flag
     * 4, and loadStartPageRows sets flags 0 to 3.
     */
    private void reloadStartPage(){
        // A fresh all-false array, so the spinner stays until every source has reported again.
        taskready = new boolean[5];
        if(getContext() != null && getContext().getApplicationContext() != null){
            if (M31Utils.isOnline(getContext().getApplicationContext())) {
                recyclerViewStart.setVisibility(View.GONE);
                loadingimage.setVisibility(View.VISIBLE);
                loadingimage.setIndeterminate(true);
                M31JsonFetch mJsonFetch = new M31JsonFetch(getContext().getApplicationContext(), this, M31Common.CONTENT_TYPE_CONTENT);
                mJsonFetch.getJsonResponse(conf.CompletePath + "getIssuesV3.php?issuename=" + conf.getIssuename(getContext().getApplicationContext()) + "&timestamp=" + System.currentTimeMillis(), 0);
                loadStartPageRows();
            }
        }

    }

    /**
     * Detaches the adapter from the destroyed view. The adapter itself is kept and set again by
     * the next onCreateView.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        if (recyclerViewStart != null)
            recyclerViewStart.setAdapter(null);

    }

    /**
     * Performs the same release as onDetach, so the fields are cleared whichever of the two runs
     * first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBillingClient != null)
            mBillingClient.endConnection();
        mListener = null;
        mIssueList = null;
        mStartPageAdapter = null;
        mPref = null;
    }

    /**
     * Starts four independent array fetches with no order between them. Each callback parses its
     * array, stores the result, pushes it to the adapter and sets its own flag, 0 to 3.
     */
    private void loadStartPageRows() {
        String structureurl = conf.CompletePath + "getHomepageConfig.php";
        if(getContext() != null && getContext().getApplicationContext() != null){
            M31JsonArrayFetch mJsonArrayFetch = new M31JsonArrayFetch(getContext().getApplicationContext(), new M31JsonArrayFetchDelegate() {


                @Override
                public boolean didfinishFetchingJson(JSONArray jsonarray, int returnCode) {
                    // Missing keys fall back to 0, 0 and "", so an element is dropped only when it
                    // is not a JSON object, which throws JSONException.
                    List<StartpageConfigObject> structureList = new ArrayList<>();
                    for (int i = 0; i < jsonarray.length(); i++) {
                        try {
                            JSONObject jsonobject = jsonarray.getJSONObject(i);
                            int mtype = jsonobject.optInt("type", 0);
                            int mchannel = jsonobject.optInt("channel", 0);
                            String mtitle = jsonobject.optString("sectionTitle", "");

                            StartpageConfigObject tempStruct = new StartpageConfigObject();
                            tempStruct.type = mtype;
                            tempStruct.channel = mchannel;
                            tempStruct.name = mtitle;
                            structureList.add(tempStruct);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Stored statically in AppConfig, so the structure outlives this fragment. The
                    // full notifyDataSetChanged follows because the structure defines which rows
                    // exist.
                    AppConfig.startPageItems = structureList.toArray(new StartpageConfigObject[0]);
                    if(mStartPageAdapter != null){
                        mStartPageAdapter.setStartPageStructure(AppConfig.startPageItems);
                        mStartPageAdapter.notifyDataSetChanged();
                    }

                    taskready[0] = true;
                    if(taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4]){
                        allTaskFinished();
                    }
                    return false;
                }

                @Override
                public void didReceiveError(VolleyError e) {
                    // An error still sets the flag, so a failed structure fetch never keeps the
                    // spinner on screen.
                    taskready[0] = true;
                    if(taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4]){
                        allTaskFinished();
                    }
                }
            }, 0);
            mJsonArrayFetch.getJsonResponse(structureurl, 0);

            M31JsonArrayFetch mJsonArrayFetch2 = new M31JsonArrayFetch(getContext().getApplicationContext(), new M31JsonArrayFetchDelegate() {


                @Override
                public boolean didfinishFetchingJson(JSONArray jsonarray, int returnCode) {
                    // getString and getInt require every key, so an entry missing any of the six
                    // fields, for example "time", is skipped, and the other entries are kept.
                    LinkedList<TickerModel> modellist = new LinkedList<>();
                    for (int i = 0; i < jsonarray.length(); i++) {
                        try {
                            TickerModel ticker = new TickerModel();
                            JSONObject jsonobject = jsonarray.getJSONObject(i);
                            ticker.name = jsonobject.getString("name");
                            ticker.moddate = jsonobject.getInt("moddate");
                            ticker.href = jsonobject.getString("url");
                            ticker.date = jsonobject.getString("date");
                            ticker.time = jsonobject.getString("time");
                            ticker.datetime = jsonobject.getString("datetime");

                            modellist.add(ticker);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Replaced as a whole, even when the array was empty.
                    mTickerList = modellist;

                    if(mStartPageAdapter != null){
                        mStartPageAdapter.setTickerList(mTickerList);
                    }
                    taskready[1] = true;
                    if(taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4]){
                        allTaskFinished();
                    }
                    return false;
                }

                @Override
                public void didReceiveError(VolleyError e) {
                    taskready[1] = true;
                    if(taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4]){
                        allTaskFinished();
                    }
                }
            }, 0);
            mJsonArrayFetch2.getJsonResponse(AppConfig.tickerUrl, 0);

            M31JsonArrayFetch mJsonArrayFetch3 = new M31JsonArrayFetch(getContext().getApplicationContext(), new M31JsonArrayFetchDelegate() {


                @Override
                public boolean didfinishFetchingJson(JSONArray jsonarray, int returnCode) {
                    // All five fields are required; an entry missing one is skipped by the catch
                    // below.
                    LinkedList<VideoModel> modellist = new LinkedList<>();
                    for (int i = 0; i < jsonarray.length(); i++) {
                        try {
                            VideoModel video = new VideoModel();
                            JSONObject jsonobject = jsonarray.getJSONObject(i);
                            video.name = jsonobject.getString("name");
                            video.description = jsonobject.getString("description");
                            video.href = jsonobject.getString("href");
                            video.guid = jsonobject.getString("guid");
                            video.img = jsonobject.getString("img");

                            modellist.add(video);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    mVideoList = modellist;
                    if(mStartPageAdapter != null){
                        mStartPageAdapter.setVideoList(mVideoList);
                    }
                    taskready[2] = true;
                    if(taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4]){
                        allTaskFinished();
                    }
                    return false;
                }

                @Override
                public void didReceiveError(VolleyError e) {
                    taskready[2] = true;
                    if(taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4]){
                        allTaskFinished();
                    }
                }
            }, 0);
            mJsonArrayFetch3.getJsonResponse(AppConfig.videoUrl, 0);

            M31JsonArrayFetch mJsonArrayFetch4 = new M31JsonArrayFetch(getContext().getApplicationContext(), new M31JsonArrayFetchDelegate() {


                @Override
                public boolean didfinishFetchingJson(JSONArray jsonarray, int returnCode) {
                    // Parsing is left to the GallerieModel constructor; a JSONException from it or
                    // from getJSONObject drops only that element.
                    LinkedList<GallerieModel> modellist = new LinkedList<>();
                    for (int i = 0; i < jsonarray.length(); i++) {
                        try {
                            JSONObject jsonobject = jsonarray.getJSONObject(i);

                            modellist.add(new GallerieModel(jsonobject));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    mGalleryList = modellist;
                    if(mStartPageAdapter != null){
                        mStartPageAdapter.setGalleryList(mGalleryList);
                    }
                    taskready[3] = true;

                    if(taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4]){
                        allTaskFinished();
                    }
                    return false;
                }

                @Override
                public void didReceiveError(VolleyError e) {
                    taskready[3] = true;
                    if(taskready[0] && taskready[1] && taskready[2] && taskready[3] && taskready[4]){
                        allTaskFinished();
                    }
                }
            }, 0);
            mJsonArrayFetch4.getJsonResponse(AppConfig.galleryUrl, 0);
        }

    }


    /**
     * Handles the issue-list response. Each entry needs id, height, name, width, pages and
     * pubdate; the other fields have defaults. Any JSONException or ParseException aborts the
     * whole loop, and the stored issues are then shown instead, so a partly valid response saves
     * nothing.
     */
    @Override
    public boolean didfinishFetchingJson(JSONObject jsonobject, Integer returnCode) {
        try {
            Log.d("Speedtest", "JSON Download Finish");
            LinkedList<IssuesModel> modellist = new LinkedList<>();
            // The "issues" array is looked up again in each loop pass; a missing key throws on the
            // first check and sends the method to the fallback.
            for (int i = 0; i < jsonobject.getJSONArray("issues").length(); i++) {
                IssuesModel featuredItemOne = new IssuesModel();
                JSONObject jsonobject2 = jsonobject.getJSONArray("issues").getJSONObject(i);
                featuredItemOne.id = jsonobject2.getInt("id");
                featuredItemOne.height = jsonobject2.getInt("height");
                featuredItemOne.name = jsonobject2.getString("name");
                featuredItemOne.width = jsonobject2.getInt("width");
                // The default fits the "yyyy-MM-dd HH:mm:ss" pattern that is parsed further down.
                featuredItemOne.valid = jsonobject2.optString("valid", "0000-00-00 00:00:00");
                featuredItemOne.isBeilage = jsonobject2.optInt("isBeilage", 0);
                featuredItemOne.issueType = jsonobject2.optInt("issueType", 1);
                featuredItemOne.beilagen = jsonobject2.optString("beilagen", "[]");
                featuredItemOne.paywall = jsonobject2.optBoolean("paywall", false);
                JSONArray jsonArray = jsonobject2.getJSONArray("pages");
                LinkedList<IssuePagesModel> featuredItemOneArray = new LinkedList<>();
                // Only the first page is read, so each issue carries at most one page, its cover.
                IssuePagesModel tempItem = new IssuePagesModel();
                // JSONArray.isNull is also true for an index past the end, so an empty "pages"
                // array gives an empty page list instead of an exception.
                if (!jsonArray.isNull(0)) {
                    JSONObject jsonarray_obj = jsonArray.getJSONObject(0);
                    tempItem.pdfFile = jsonarray_obj.getString("pdfFile");
                    tempItem.jpegFile = jsonarray_obj.getString("jpegFile");
                    tempItem.hash = jsonarray_obj.getString("hash");
                    tempItem.height = jsonarray_obj.getInt("height");
                    tempItem.width = jsonarray_obj.getInt("width");
                    tempItem.pageno = jsonarray_obj.getInt("pageno");
                    tempItem.id = jsonarray_obj.getInt("id");
                    tempItem.pageSection = jsonarray_obj.optString("section", "");
                    featuredItemOneArray.add(tempItem);
                }
                featuredItemOne.pages = featuredItemOneArray;
                featuredItemOne.pubdate = jsonobject2.getString("pubdate");

                // A malformed validity date aborts processing of the whole response; the stored
                // issues are shown then
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
                // The parsed date is discarded; the call only checks that "valid" has the expected
                // format.
                dateFormat.parse(featuredItemOne.valid);


                modellist.add(featuredItemOne);
            }

            // The database is read only after the save task reports success, so the adapter shows
            // the newly saved issues. The cover download runs at the same time on the same list.
            if(getContext() != null && getContext().getApplicationContext() != null){
                DBAsyncTasks.DBSavetask asyncTask = new DBAsyncTasks.DBSavetask(
                        getContext().getApplicationContext(),
                        new DBAsyncTasks.DBTaskDelegate() {
                            @Override
                            public void didGetFromDB(LinkedList<IssuesModel> result) {

                            }

                            @Override
                            public void didSaveToDB() {
                                loadAllIssuesFromDB();
                            }

                            @Override
                            public void didDeleteFromDB() {

                            }
                        },
                        modellist);

                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Receives this fragment as its IPictureDownloader, so the downloader's progress
                // and completion callbacks land in the methods below.
                PictureLoadTask asyncTaskLoadPicture = new PictureLoadTask(this, modellist);
                asyncTaskLoadPicture.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        } catch (JSONException | ParseException e) {
            e.printStackTrace();
            loadAllIssuesFromDB();
        }
        return false;
    }

    /**
     * A network failure on the issue list falls back to the issues already in the database.
     */
    @Override
    public void didReceiveError(VolleyError e) {
        loadAllIssuesFromDB();
    }

    /**
     * Handle Issue clicked.<br>
     * Types 0 and 1 open the issue after an access check,
     * type 2 asks for confirmation and deletes it.
     *
     * @param typ specify function.
     */
    @Override
    public void onItemClick(IssuesModel position, Integer typ, ProgressBar loader, ImageView coverimage) {
        if (getContext() == null || getContext().getApplicationContext() == null)
            return;
        // Types 0 and 1 share the access chain. Any active subscription grants access. Without
        // one, or when billing is not available, UserMinAccessLevelAuth decides: 1, or an issue
        // with no paywall, grants access; 2 shows the "no rights" dialog; any other value goes to
        // isAccessGranted(false), which opens the subscription offer.
        if (typ == 0 || typ == 1) {
            IssueViewAuthorization auth = new IssueViewAuthorization(getContext().getApplicationContext());
            mBillingClient = BillingClient.newBuilder(getContext().getApplicationContext()).enablePendingPurchases().setListener(this).build();
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        // Only subscription purchases are queried; one-time purchases are not
                        // looked at here.
                        Purchase.PurchasesResult queryPurchase = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        if(queryPurchase.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if(queryPurchase.getPurchasesList() != null && queryPurchase.getPurchasesList().size() > 0){
                                List<Purchase> purchases = queryPurchase.getPurchasesList();
                                // The loop breaks after its first pass, so one purchase of any
                                // kind is enough.
                                for (Purchase purchase : purchases) {
                                    Log.d("dd", "Active subscription found");
                                    isAccessGranted(true, position, typ);
                                    break;
                                }
                            }else{
                                int isIssueAllowed = auth.UserMinAccessLevelAuth(position);

                                if (isIssueAllowed == 1 || !position.paywall) {
                                    isAccessGranted(true, position, typ);
                                } else if (isIssueAllowed == 2) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Berechtigung")
                                            .setMessage("Leider besitzen Sie nicht die Rechte, diese Ausgabe zu lesen")
                                            .setNegativeButton("Ok", (di, which) -> di.cancel()).show();
                                } else {
                                    isAccessGranted(false, position, typ);
                                }
                            }

                        }

                    }else{
                        // Billing setup failed, so the decision rests on the user's access level
                        // and the paywall flag alone.
                        int isIssueAllowed = auth.UserMinAccessLevelAuth(position);

                        if (isIssueAllowed == 1 || !position.paywall) {
                            isAccessGranted(true, position, typ);
                        } else if (isIssueAllowed == 2) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Berechtigung")
                                    .setMessage("Leider besitzen Sie nicht die Rechte, diese Ausgabe zu lesen")
                                    .setNegativeButton("Ok", (di, which) -> di.cancel()).show();
                        } else {
                            isAccessGranted(false, position, typ);
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Losing the billing service falls back to the same access-level decision.
                    int isIssueAllowed = auth.UserMinAccessLevelAuth(position);

                    if (isIssueAllowed == 1 || !position.paywall) {
                        isAccessGranted(true, position, typ);
                    } else if (isIssueAllowed == 2) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Berechtigung")
                                .setMessage("Leider besitzen Sie nicht die Rechte, diese Ausgabe zu lesen")
                                .setNegativeButton("Ok", (di, which) -> di.cancel()).show();
                    } else {
                        isAccessGranted(false, position, typ);
                    }
                }
            });
        } else if (typ == 2) {
            // Deletion asks for confirmation first. On "Ja" the cover is swapped for a spinner,
            // the issue is deleted with the preferences passed along, and afterwards the list is
            // re-read from the database and the cover shown again.
            if (getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Löschen")
                        .setMessage("Ausgabe wirklich löschen?")
                        .setPositiveButton("Ja", (di, which) -> {
                            if (getContext() == null || getContext().getApplicationContext() == null)
                                return;
                            if (loader != null && coverimage != null) {
                                loader.setVisibility(View.VISIBLE);
                                coverimage.setVisibility(View.GONE);
                            }
                            new DBAsyncTasks.DBDeletetask(
                                    new DBAsyncTasks.DBTaskDelegate() {
                                        @Override
                                        public void didGetFromDB(LinkedList<IssuesModel> result) {

                                        }

                                        @Override
                                        public void didSaveToDB() {

                                        }

                                        @Override
                                        public void didDeleteFromDB() {
                                            loadAllIssuesFromDB();
                                            if (loader != null && coverimage != null) {
                                                loader.setVisibility(View.GONE);
                                                coverimage.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    },
                                    position,
                                    mPref)
                                    .execute();
                        })
                        .setNegativeButton("Nein", (di, which) -> di.cancel()).show();
            }
        }
    }

    /**
     * Ends the billing connection first, since the purchase check is over. Without access, the
     * host's subscription dialog opens. With access and a logged-in user, an "epubValid" request
     * checks the device session. A network error or an unparsable response opens the issue anyway.
     * With no user data the issue opens directly.
     */
    private void isAccessGranted(boolean isAccessGranted, IssuesModel issue, int typ) {
        if(mBillingClient != null && mBillingClient.isReady()) mBillingClient.endConnection();
        if (isAccessGranted) {
            Map<String, String> params = new HashMap<>();
            params.put("methodName", "epubValid");
            params.put("namespace", "m31\\API\\EvivaMethods");
            UserModel user = AppController.getInstance().getUserdatamodel();
            if(user != null){
                String android_id = Settings.Secure.getString(AppController.getInstance().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // "args" is a JSON string built by concatenating the login, session ID and
                // ANDROID_ID; clientID is fixed at 1.
                params.put("args", "{\"username\": \""+user.login+"\",\"sessionID\": \""+user.session+"\",\"clientID\": 1, \"deviceID\": \""+android_id+"\"}");

                new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), getContext().getApplicationContext(), params, new VolleyPostResponseDelegate() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            JSONObject res = obj.getJSONObject("response");
                            int status = res.getInt("status");

                            if(status == REQUEST_SUCCESS){

                                openIssue(issue, typ);

                            }else if(status == REQUEST_FAILURE){
                                // No free session left: offer to move the session to this device
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Maximale Sitzungen");
                                builder.setMessage(mPrefDeviceConfig.getString("mCallbackTextNoFreeSession",
                                        "Die maximale Anzahl an gleichzeitigen Sitzungen wurde erreicht. Um Fortzufahren, m\u00fcssen Sie die App auf einem anderen Ger\u00e4t schlie\u00dfen. Oder Sie k\u00f6nnen die Sitzung auf dieses Ger\u00e4t \u00fcbernehmen."));
                                builder.setCancelable(false);
                                builder.setNegativeButton("Nein", (di, which) -> di.dismiss());
                                builder.setPositiveButton("Sitzung \u00fcbernehmen", (di, which) -> {
                                    // The transfer request carries no deviceID, unlike the
                                    // validity check.
                                    Map<String, String> transferParams = new HashMap<>();
                                    transferParams.put("methodName", "evivaSessionTransfer");
                                    transferParams.put("namespace", "m31\\API\\EvivaMethods");
                                    UserModel transferUser = AppController.getInstance().getUserdatamodel();
                                    transferParams.put("args", "{\"username\": \""+transferUser.login+"\",\"sessionID\": \""+transferUser.session+"\",\"clientID\": 1}");

                                    new PostRequestWithVolley(AppConfig.getDeviceRequestURL(), getContext().getApplicationContext(), transferParams, new VolleyPostResponseDelegate() {
                                        @Override
                                        public void onSuccess(String transferResponse) {
                                            try {
                                                JSONObject transferObj = new JSONObject(transferResponse);
                                                JSONObject transferRes = transferObj.getJSONObject("response");
                                                int transferStatus = transferRes.getInt("status");

                                                // A success status, a failure status, a parse error
                                                // and a network error all end in openIssue.
                                                if(transferStatus == REQUEST_SUCCESS){
                                                    openIssue(issue, typ);
                                                }else if(transferStatus == REQUEST_FAILURE){
                                                    openIssue(issue, typ);
                                                }
                                            } catch (JSONException jsonException) {
                                                jsonException.printStackTrace();
                                                openIssue(issue, typ);
                                            }
                                        }

                                        @Override
                                        public void onFailed(VolleyError error) {
                                            openIssue(issue, typ);
                                        }
                                    }).startRequest();
                                    // The dialog closes right after the request starts; its result
                                    // arrives later through the delegate.
                                    di.dismiss();
                                });
                                builder.create().show();
                            }
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                            openIssue(issue, typ);
                        }
                    }

                    @Override
                    public void onFailed(VolleyError error) {
                        openIssue(issue, typ);
                    }
                }).startRequest();
            }else{
                openIssue(issue, typ);
            }
        }else {
            if(mListener != null){
                mListener.openAboDialog(issue);
            }
        }
    }

    /**
     * Does nothing without a host listener. Type 0 picks the viewer from the "standardview"
     * preference: 0 gives einzelseite_pdf_ansicht with the issue id as first argument, and 1 gives
     * AusgabenViewpager with the id as second argument. Supplements (isBeilage 1) always get 0;
     * for example standardview 1 with isBeilage 1 still opens einzelseite_pdf_ansicht. Any other
     * preference value opens nothing. Type 1 opens Prospekte.
     */
    void openIssue(IssuesModel issue, int typ) {
        if (mListener != null) {
            if (typ == 0) {
                int activitychooser = mPref.getInt("standardview", 0);
                if(issue.isBeilage == 1){
                    activitychooser = 0;
                }
                switch (activitychooser) {
                    case 0:
                        mListener.runFragment(einzelseite_pdf_ansicht.class, issue.id, 0, issue);
                        break;
                    case 1:
                        mListener.runFragment(AusgabenViewpager.class, 0 , issue.id, issue);
                        break;
                }
            } else if (typ == 1) {
                mListener.runFragment(Prospekte.class, issue.id, 0, issue);
            }
        }
    }

    /**
     * Required by IStartPageItem; ticker clicks cause no action in this fragment.
     */
    @Override
    public void clickNewsTickerItem() {

    }

    /**
     * PictureLoadTask calls this on the main thread after the downloads; the fragment takes no
     * action on it.
     */
    @Override
    public void DownloadCompleted() {

    }

    /**
     * Entry point used through AppController.mIssueReloadDelegate, registered in onCreate.
     */
    @Override
    public void reloadIssues() {
        reloadStartPage();
    }

    /**
     * Download progress is ignored; only the adapter's own views would show covers.
     */
    @Override
    public void DownloadProgessUpdated(int progressvalue) {

    }

    /**
     * Required because the billing client is built with this fragment as its purchase listener;
     * purchase updates are not handled here.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }

    /**
     * Static nested task, so it holds only the delegate and list it is given. The ImageDownloader
     * runs in the background with the application instance and reports to the delegate.
     * onPostExecute then calls DownloadCompleted on the main thread, even when no download ran
     * because AppController had no instance.
     */
    private static class PictureLoadTask extends AsyncTask<Integer, Integer, Void> {

        private IPictureDownloader mDelegate;
        private LinkedList<IssuesModel> mIssue;

        PictureLoadTask(IPictureDownloader delegate, LinkedList<IssuesModel> result){
            mDelegate = delegate;
            mIssue = result;
        }
        @Override
        protected Void doInBackground(Integer... params) {
            if(AppController.getInstance() != null ){
                ImageDownloader mDownloader = new ImageDownloader(mIssue, AppController.getInstance(), mDelegate);
                mDownloader.executeDownload();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            // The delegate is null-checked because the constructor accepts any reference.
            if(mDelegate != null) mDelegate.DownloadCompleted();
        }
    }



}
