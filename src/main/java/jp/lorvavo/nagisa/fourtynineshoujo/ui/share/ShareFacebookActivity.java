/*
 * Lets the user edit a message and post it, optionally with a stage picture, to Facebook through a
 * headless ShareFacebookFragment. onCreate reads the extras point_present, share_picture_id and
 * share_message, adds the fragment and wires the back and post buttons. A post tap hands the text
 * and bitmap to the fragment's publisher and shows a progress dialog. The callback dismisses the
 * dialog, and on success it shows a toast, awards a point in preferences when point_present was
 * set, sets a result carrying share_sns_result and finishes. mPostFlag keeps a second tap from
 * starting another post while one is pending.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.share;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.common.PreferenceKey;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.common.BaseFragmentActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.util.common.SharedPreferencesCompat;
import jp.lorvavo.nagisa.fourtynineshoujo.util.share.ShareFacebookFragment;
import jp.lorvavo.nagisa.fourtynineshoujo.util.share.callback.ShareCallback;

public class ShareFacebookActivity extends BaseFragmentActivity {

	private ShareFacebookFragment shareFragment;

	private EditText mEditText;

	private Handler mHandler;

	public static final int FACEBOOK_POST_COMPLETED = RESULT_FIRST_USER;

	private int sharePictureStage;

	private boolean pointPresent = false;

	private boolean mPostFlag;

	private static final String TAG=ShareFacebookActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_facebook);

		// Add the fragment on initial activity setup
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        shareFragment = new ShareFacebookFragment();
        // Added by tag with no container view, so the fragment has no UI; it is kept in
        // shareFragment because the post button and onActivityResult use it directly.
        transaction.add(shareFragment, "share_fragment");
        transaction.commit();

		// Without extras pointPresent stays false and sharePictureStage stays 0, so no picture is
		// attached.
		if(this.getIntent().getExtras() != null){
			pointPresent = this.getIntent().getExtras().getBoolean("point_present");
			sharePictureStage = this.getIntent().getExtras().getInt("share_picture_id");
		}

		mHandler = new Handler();
		String message;
		if(getIntent().getExtras() == null){
			message = "";
		}else{
			// May be null if the extras lack share_message; setText then shows an empty field.
			message = getIntent().getExtras().getString("share_message");
		}
		mPostFlag = false;

		//戻るボタン
		Button btn=(Button)findViewById(R.id.btn_pageback);
		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mEditText = (EditText)findViewById(R.id.message);
		mEditText.setText(message);
		ImageButton btn2 = (ImageButton)findViewById(R.id.post_button);
		btn2.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {

				// mPostFlag blocks a second post once the progress dialog is up; it is reset
				// when the post fails, so one screen posts at most once.
				if(!mPostFlag){
					//スマホ用の画像をロード
					Bitmap bm = null;
					//写真の共有機能
					if(ShareFacebookActivity.this.pointPresent){
						// For stage 3 this looks up drawable stage3_left; the bitmap is only
						// loaded when the screen was opened to award a point.
						int resId = getResource(ShareFacebookActivity.this, "drawable", "stage%d_left", sharePictureStage);
						bm = BitmapFactory.decodeResource(getResources(), resId);
					}

					try {
						// preparePublish may throw IllegalArgumentException, which is handled
						// below by a failure toast without showing the dialog or setting
						// mPostFlag.
						shareFragment.getFbShare().preparePublish(mEditText.getText().toString(), bm, new ShareCallback(){
							@Override
							public void succeed(int result) {
								try{
									// Toast and preference work go through mHandler, which was
									// created on the UI thread in onCreate, so they run there
									// whatever thread calls succeed.
									mHandler.post(new Runnable(){
										@Override
										public void run() {
											if(!ShareFacebookActivity.this.pointPresent){
												Toast.makeText(ShareFacebookActivity.this, getString(R.string.facebook_publish_successed), Toast.LENGTH_LONG).show();
											}else{
												sendAnalyticsEvent(CATEGORY_UI_FACEBOOK, ACTION_POST_FACEBOOK_AFTER_SHINKA, null, null);
												//ここでポイントを加算
												Toast.makeText(ShareFacebookActivity.this, getString(R.string.facebook_point_get), Toast.LENGTH_LONG).show();

												SharedPreferences pref = SharedPreferencesCompat.getSharedPreferences(ShareFacebookActivity.this, PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);
												// Adds one to NUM_50FAN_ON_STAGE, starting from 0
												// when the key is absent.
												pref.edit().putInt(PreferenceKey.NUM_50FAN_ON_STAGE, pref.getInt(PreferenceKey.NUM_50FAN_ON_STAGE, 0)+1).commit();
											}
										}
									});

									//publishのダイアログを落とす
									dismissDialog(0);

								    //リザルトコードを送信
									setResult(RESULT_CANCELED, new Intent().putExtra("share_sns_result", true));

									//Activityを終了させる
									ShareFacebookActivity.this.finish();
								}catch(IllegalArgumentException e){
									// dismissDialog throws IllegalArgumentException when dialog 0
									// was never shown; the catch then skips setResult and finish,
									// leaving the screen open.
									return;
								}
							}
							@Override
							public void failed(int errorCode) {
								// The user may tap post again.
								mPostFlag=false;
								try{
									mHandler.post(new Runnable(){
										@Override
										public void run() {
											Toast.makeText(ShareFacebookActivity.this, getString(R.string.facebook_publish_failed),Toast.LENGTH_LONG).show();
										}
									});
									//publishのダイアログを落とす
									dismissDialog(0);
									return;
								}catch(IllegalArgumentException e){
									return;
								}
							}
						});
					}catch(IllegalArgumentException e){
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(ShareFacebookActivity.this, getString(R.string.facebook_publish_failed),Toast.LENGTH_LONG).show();
							}
						});
						return;
					}
					// The dialog is shown and the flag set only after preparePublish returns
					// without throwing.
					showDialog(0);
					mPostFlag=true;
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		// forward result to the Fragment
		shareFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id gets the same spinner; because it is cancelable, Back can close it
		// without touching mPostFlag.
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getText( R.string.posting_media_text));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		return progressDialog;
	}

    private int getResource(Context context, String category, String name, int no) {
		// Formats name with no, e.g. "stage%d_left" and 2 give "stage2_left", then resolves it in
		// this app's package; getIdentifier returns 0 when no such resource exists.
		String stageName = String.format(name, no);
		String packageName = context.getPackageName();
		return context.getResources().getIdentifier(stageName, category, packageName);
	}

}
