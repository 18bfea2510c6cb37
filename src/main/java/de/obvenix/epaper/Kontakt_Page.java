/*
 * Contact form that shows the logged-in user's name, email and customer number, takes a message
 * and an optional picture, and hands both to UploadKontakt before popping itself off the back
 * stack. The picture can come from the camera, the gallery, or a screenshot bitmap passed in
 * through mObject before onCreate. Whichever source was chosen last is held in sendendBitmap.
 * Camera and gallery results arrive in onActivityResult, which loads the bitmap and shows it in
 * the preview.
 */
package de.obvenix.epaper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.obvenix.epaper.CostomControls.M31FragmentExt;
import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.util.AppController;
import de.obvenix.epaper.util.M31Utils;
import de.obvenix.epaper.util.UploadKontakt;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class Kontakt_Page extends M31FragmentExt {

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	/**
	 * Request codes that onActivityResult uses to tell camera results from gallery results.
	 */
	private static final int CAMERA_REQUEST = 1888;
	private static final int SELECT_PICTURE = 1;

	private ImageView imageview;

	private Integer mParam1;
	private Integer mParam2;

	private OnFragmentInteractionListener mListener;


	public Kontakt_Page() { }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getInt(ARG_PARAM1);
			mParam2 = getArguments().getInt(ARG_PARAM2);
		}
		// Takes ownership of the handed-over screenshot and clears mObject; a null mObject leaves
		// screenshotBitmap null, while any other non-Bitmap value throws ClassCastException.
		screenshotBitmap = (Bitmap) mObject;
		mObject = null;
	}

	Uri savedImage;

	/**
	 * sendendBitmap is the picture that gets sent; it stays null when none was chosen, and
	 * sendData then receives null.
	 */
	private Bitmap screenshotBitmap, sendendBitmap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View view = inflater.inflate(R.layout.fragment_kontakt_page, container, false);

		// The user model is dereferenced directly below, so it must be non-null when this view is
		// created.
		final UserModel usermodel = AppController.getInstance().getUserdatamodel();

		TextView kdnr_textview = view.findViewById(R.id.kdnr_textview);
		TextView name_textview = view.findViewById(R.id.name_textview);
		TextView email_textview = view.findViewById(R.id.email_textview);
		EditText nachricht_edit = view.findViewById(R.id.nachricht_edit);
		imageview = view.findViewById(R.id.imageview);
		RelativeLayout foto_con_relative = view.findViewById(R.id.foto_con_relative);
		Button send_btn = view.findViewById(R.id.send_btn);

		// Set given data/information into controls
		name_textview.setText(usermodel.givenname + " " + usermodel.surname);
		email_textview.setText(usermodel.email);
		kdnr_textview.setText(usermodel.custid);

		// On image click
		  foto_con_relative.setOnClickListener(v -> {
		  	if (getActivity() != null) {
		  		// Create new AlertDialog to choose camera or gallery
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("");
				// which is the index into this array, matching the cases below: 0 camera, 1
				// gallery, 2 screenshot.
				builder.setItems(new CharSequence[]{"Kamera", "Galerie", "Screenshot"}, (dialog, which) -> {
					if (getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null) {
						switch (which) {
							case 0: // Open camera
								// Without EXTRA_OUTPUT the camera app returns only a small bitmap
								// in the "data" extra, which onActivityResult reads.
								Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivityForResult(i, CAMERA_REQUEST);

								break;
							case 1: // Open gallery
								Intent intent = new Intent();
								intent.setType("image/*");
								intent.setAction(Intent.ACTION_GET_CONTENT);
								startActivityForResult(Intent.createChooser(intent, "Wähle ein Bild"),
										SELECT_PICTURE);
								break;
							case 2: // Set screenshot picture
								// If no screenshot was passed in, this sets sendendBitmap to null
								// and so clears any picture chosen earlier.
								sendendBitmap = screenshotBitmap;
								imageview.setImageBitmap(screenshotBitmap);
								break;
						}
					}
				});
				builder.setCancelable(true);
				builder.create().show();
			}
		});

		// On send button click -> upload contact
		send_btn.setOnClickListener(v -> {
			if (getContext() != null && getContext().getApplicationContext() != null) {
				UploadKontakt uploadKontakt = new UploadKontakt(getContext().getApplicationContext());
				HashMap<String, String> currentParams = new HashMap<>();

				// Name and user ID are built from the same fields that are shown in the text
				// views.
				currentParams.put("userName", usermodel.givenname + " " + usermodel.surname);
				currentParams.put("userEmail", usermodel.email);
				currentParams.put("userId", usermodel.custid);
				currentParams.put("message", nachricht_edit.getText().toString());

				uploadKontakt.sendData(sendendBitmap, currentParams);

				// The fragment closes as soon as sendData returns.
				if (getFragmentManager() != null)
					getFragmentManager().popBackStack();
			}
		});

		return view;
	}

	@Override
	public void onAttach(Context context) {
		Activity activity = null;
		if (context instanceof Activity) {
			activity = (Activity) context;
		}
		super.onAttach(context);
		try {
			// A non-Activity context leaves activity null, and the null cast succeeds without
			// throwing.
			mListener = (OnFragmentInteractionListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the view and both bitmaps when the fragment detaches.
		imageview = null;
		sendendBitmap = null;
		screenshotBitmap = null;
		mListener = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext().getFilesDir() != null) {
			if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
				// The camera bitmap is written to filesDir/POST_IMAGE.jpg, which each new photo
				// overwrites, and then read back through a file Uri.
				M31Utils.saveBitmap((Bitmap) data.getExtras().get("data"),
						getContext().getApplicationContext().getFilesDir() + "/POST_IMAGE.jpg");
				Uri imageUri = Uri.fromFile(new File(getContext().getApplicationContext().getFilesDir(), "POST_IMAGE.jpg"));

				getContext().getApplicationContext().getContentResolver().notifyChange(imageUri, null);
				ContentResolver cr = getContext().getApplicationContext().getContentResolver();

				try {
					sendendBitmap = MediaStore.Images.Media.getBitmap(cr, imageUri);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// For a gallery result the picked image's Uri comes from data.getData().
			if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK) {
				try {
					sendendBitmap = MediaStore.Images.Media.getBitmap(
							getContext().getApplicationContext().getContentResolver(), data.getData());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// If loading threw, sendendBitmap keeps its previous value, and the preview is set to
			// that value again.
			if (imageview != null && sendendBitmap != null)
				imageview.setImageBitmap(sendendBitmap);
		}
	}
}
