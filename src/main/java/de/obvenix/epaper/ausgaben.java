/*
 * Shows one issue as a card. onCreate reads two integer arguments and takes the Picasso instance.
 * onCreateView inflates the card, sizes its wrapper by device type, hides the footer and the inlay
 * button, and loads the first page as a preview, from a cached file if one exists and otherwise
 * from the page URI. setMainIssue must be called before the view is created, because the click
 * listener takes the issue at inflation time; the delegate is read only when the card is clicked.
 * The host must implement OnFragmentInteractionListener.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.Interfaces.IssueDelegate;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.util.AppConfig;
import de.obvenix.epaper.util.M31Utils;

import java.io.File;
import java.io.FileNotFoundException;

public class ausgaben extends M31FragmentExt  {
    /**
     * Issue shown on the card; while null, no preview is loaded and clicks pass null as the issue.
     */
    private IssuesModel mMainIssue;
    private IssueDelegate mIssueDelegate;
    private Integer mParam1;
    private Integer mParam2;
    private Picasso picasso;
    private OnFragmentInteractionListener mListener;

    public ausgaben() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both parameters stay null, since they are boxed Integer fields.
        if (getArguments() != null) {
            // getInt returns 0 when the key is absent.
            mParam1 = getArguments().getInt("frag_args_1_string");
            mParam2 = getArguments().getInt("frag_args_2_string");
        }

        // Use a memory cache for Picasso
        if(getContext() != null){
            if(getContext().getApplicationContext() != null){
                // The app's one Picasso. If there is no context, picasso stays null and no preview
                // is loaded.
                picasso = Picasso.get();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View noticeCardView = inflater.inflate(R.layout.ausgaben_layout, container, false);
        // The whole card forwards clicks with type 0 and no progress bar or delete button. The
        // issue is captured now, so calling setMainIssue after this does not change what a click
        // passes.
        noticeCardView.setOnClickListener(new ItemClickListener(0, mMainIssue, null, null));
        TextView issue_date_text = noticeCardView.findViewById(R.id.issue_date_text);
        ImageView issue_preview_image = noticeCardView.findViewById(R.id.issue_preview_image);
        LinearLayout ausgaben_footer_date_offlinestate = noticeCardView.findViewById(R.id.ausgaben_footer_date_offlinestate);
        // The footer with date and offline state is hidden on every card this fragment creates.
        ausgaben_footer_date_offlinestate.setVisibility(View.GONE);

        ImageView loeschenbtn = noticeCardView.findViewById(R.id.loeschenbtn);
        ProgressBar prgring = noticeCardView.findViewById(R.id.prgring);
        ImageView cloudicon_edge = noticeCardView.findViewById(R.id.cloudicon_edge);
        LinearLayout beilagen_btn = noticeCardView.findViewById(R.id.beilagen_btn);
        LinearLayout container_wrapper = noticeCardView.findViewById(R.id.container_wrapper);
        if (getContext() != null && getContext().getApplicationContext() != null) {

            // Tablets get a wrap-content width so cards keep their natural size; phones stretch
            // the card to the full parent width.
            if(M31Utils.isTablet(getContext().getApplicationContext())){
                container_wrapper.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }else{
                container_wrapper.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        // Sector 2 - Container with Inlays - Gone by default
        beilagen_btn.setVisibility(View.GONE);

        // Display new image into the ImageView
        if (mMainIssue != null && mMainIssue.pages != null) {
            // Check if there is at least one page
            if (mMainIssue.pages.size() > 0) {
                // With no Picasso instance the preview keeps its layout visibility and stays
                // empty.
                if (picasso != null) {
                    try {
                        issue_preview_image.setVisibility(View.VISIBLE);
                        // Looks up the local cache file for the first page's JPEG, using the issue
                        // id; a FileNotFoundException skips loading entirely.
                        File ifile = M31Utils.getRealCachePictureFile(Uri.parse(mMainIssue.pages.getFirst().jpegFile), getContext().getApplicationContext(),mMainIssue.id);
                        if (!ifile.exists()) {
                            // Not cached yet, so load from the page URI. Picasso resizes to the
                            // configured maximum width, and a height of 0 keeps the aspect ratio.
                            // onlyScaleDown leaves smaller images at their own size.
                            picasso.load(Uri.parse(mMainIssue.pages.getFirst().jpegFile))
                                    // Create default image portrait mode
                                    .resize(AppConfig.getMaximagesize(getContext().getApplicationContext()), 0)
                                    // Don't upscale
                                    .onlyScaleDown()
                                    .into(issue_preview_image);
                        } else {
                            // A cached copy is preferred over the URI and gets the same scaling as
                            // the uncached path.
                            picasso.load(ifile)
                                    // Create default image portrait mode
                                    .resize(AppConfig.getMaximagesize(getContext().getApplicationContext()), 0)
                                    // Don't upscale
                                    .onlyScaleDown()
                                    .into(issue_preview_image);
                        }

                    } catch (FileNotFoundException e) {
                        // The error is only printed; the preview was already made visible, so it
                        // stays visible without an image.
                        e.printStackTrace();
                    }
                }
            } else {
                // Hide the preview image, there is no front page
                issue_preview_image.setVisibility(View.GONE);
            }
        }


        return noticeCardView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the listener interface fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public void setMainIssue(IssuesModel issue) {
        mMainIssue = issue;
    }

    public void setIssueDelegate(IssueDelegate issueDelegate) {
        mIssueDelegate = issueDelegate;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment does not keep the activity.
        mListener = null;
    }

    /**
     * Carries a fixed type, issue, progress bar and delete button into the delegate call, so one
     * listener class can serve different card controls.
     */
    private class ItemClickListener implements View.OnClickListener {
        private Integer mTyp;
        private IssuesModel mIssue;
        private ProgressBar mPrg;
        private ImageView mLoeschenbtn;

        public ItemClickListener(Integer typ, IssuesModel issue, ProgressBar prg, ImageView loeschenbtn) {
            mTyp = typ;
            mIssue = issue;
            mPrg = prg;
            mLoeschenbtn = loeschenbtn;
        }

        @Override
        public void onClick(View view) {
            // Clicks are ignored while no delegate is set. The delegate is read at click time, so
            // setting it after the view is created still takes effect.
            if (mIssueDelegate != null) {
                mIssueDelegate.onItemClick(mIssue, mTyp, mPrg, mLoeschenbtn);
            }
        }
    }
}
