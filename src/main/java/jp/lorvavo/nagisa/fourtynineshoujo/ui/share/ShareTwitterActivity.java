/*
 * Lets the user edit a tweet and upload it, optionally with a stage picture, through TwitterShare.
 * onCreate reads the same extras as the Facebook screen and starts authorization when no access
 * token is stored. onNewIntent completes authorization by passing the oauth_verifier from the
 * callback URI to getAccessToken. A post tap uploads the text and picture stream; on success the
 * screen either toasts and finishes, or, when point_present was set, awards a point and returns to
 * MainActivity with share_sns_result. mPostFlag and the progress dialog block repeat taps until a
 * failure resets the flag.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.share;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.InputStream;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.common.PreferenceKey;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.common.BaseFragmentActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.stage.MainActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.util.common.SharedPreferencesCompat;
import jp.lorvavo.nagisa.fourtynineshoujo.util.share.TwitterShare;
import jp.lorvavo.nagisa.fourtynineshoujo.util.share.callback.ShareCallback;

public class ShareTwitterActivity extends BaseFragmentActivity {

	//ツイッターAPIの設定
	private TwitterShare mShareTwitter;
	private EditText mEditText;
	private Handler handler;
	private boolean mPostFlag;

	private boolean pointPresent = false;

	/**
	 * -1 means no picture; the post handler attaches one only when this is 0 or more and
	 * pointPresent is set.
	 */
	private int sharePictureStage = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_twitter);

		handler = new Handler();

		mPostFlag = false;
		if(this.getIntent().getExtras() != null){
			pointPresent = this.getIntent().getExtras().getBoolean("point_present");
			sharePictureStage = this.getIntent().getExtras().getInt("share_picture_id");
		}

		//戻るボタン
		Button btn=(Button)findViewById(R.id.btn_pageback);
		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mShareTwitter = new TwitterShare(this);
		if (!TwitterShare.hasAccessToken(this)) {
			// Both callbacks do nothing; the token arrives later through onNewIntent.
			mShareTwitter.startTwitterAuthorize(new ShareCallback() {
				@Override
				public void succeed(int result) {
					return;
				}
				@Override
				public void failed(int errorCode) {
					return;
				}
			});
		}
		String message;
		if(getIntent().getExtras() == null){
			message = "";
		}else{
			message = getIntent().getExtras().getString("share_message");
		}
		// share_message may be absent, leaving a null message, which setText shows as empty.
		mEditText = (EditText)findViewById(R.id.message);
		mEditText.setText(message);
		ImageButton btn2 = (ImageButton)findViewById(R.id.post_button);
		btn2.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = mEditText.getText().toString();

				// A pending post, with mPostFlag true, skips the upload entirely.
				if (mShareTwitter != null && !mPostFlag) {
					InputStream is = null;
					if((sharePictureStage>=0) && pointPresent){
						// E.g. stage 4 opens drawable stage4_left as a raw stream for the upload;
						// otherwise null is passed as the picture.
						int resId = getResource(ShareTwitterActivity.this, "drawable", "stage%d_left", sharePictureStage);
						is = ShareTwitterActivity.this.getResources().openRawResource(resId);
					}
					mShareTwitter.upload(message, is,
							new ShareCallback() {
								@Override
								public void succeed(int result) {
									try{
										// Dismissed before the result UI is posted; the catch
										// covers a dialog that was never shown.
										dismissDialog(0);
									}catch(IllegalArgumentException e){
										// ダイアログが表示されていない場合は無視する
									}
									// The Runnable runs on the thread that created handler in
									// onCreate, the UI thread, since succeed may be called from
									// elsewhere.
									handler.post(new Runnable() {
										@Override
										public void run() {
											if(!ShareTwitterActivity.this.pointPresent){
												Toast.makeText(ShareTwitterActivity.this, getString(R.string.twitter_tweet_successed),Toast.LENGTH_LONG).show();
												finish();
											}else{
												sendAnalyticsEvent(CATEGORY_UI_TWEET, ACTION_TWEET_AFTER_SHINKA, null, null);
												//ここでポイントを加算
												Toast.makeText(ShareTwitterActivity.this, getString(R.string.twitter_point_get), Toast.LENGTH_LONG).show();

												SharedPreferences pref = SharedPreferencesCompat.getSharedPreferences(ShareTwitterActivity.this, PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);
												// Adds one to NUM_50FAN_ON_STAGE, starting from 0;
												// this path starts MainActivity instead of calling
												// finish.
												pref.edit().putInt(PreferenceKey.NUM_50FAN_ON_STAGE, pref.getInt(PreferenceKey.NUM_50FAN_ON_STAGE, 0)+1).commit();
												Intent intent = new Intent(ShareTwitterActivity.this, MainActivity.class);
												//intentから指定してるクラス以外スタックから取り出す
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												//遷移先ではthis.getIntent()のgetBooleanExtra()でtrueの値を取得できる
												intent.putExtra("share_sns_result", true);
												startActivity(intent);
											}
										}
									});
								}
								@Override
								public void failed(int errorCode) {
									// The user may tap post again.
									mPostFlag=false;
									try{
										dismissDialog(0);
									}catch(IllegalArgumentException e){
										// ダイアログが表示されていない場合は無視する
									}
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(ShareTwitterActivity.this, getString(R.string.twitter_tweet_failed), Toast.LENGTH_LONG).show();
										}
									});
								}
							});
				}
				// Runs on every tap, whether or not an upload started; mPostFlag is reset when an
				// upload fails.
				showDialog(0);
				mPostFlag=true;
			}
		});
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
	}

	@Override
	public void onNewIntent(Intent intent) {
		// 設定されたインテントの抽出
		if (intent != null && intent.getData() != null &&
				intent.getData().toString().startsWith(mShareTwitter.getCallbackUrl())) {
			// Only data URIs starting with TwitterShare's callback URL are handled, and their
			// oauth_verifier query parameter completes authorization.
			String verifier = intent.getData().getQueryParameter("oauth_verifier");
			mShareTwitter.getAccessToken(verifier);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getText( R.string.posting_media_text));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Unlike the Facebook dialog, indeterminate is left at the ProgressDialog default;
		// cancelling with Back leaves mPostFlag true.
		progressDialog.setCancelable(true);
		return progressDialog;
	}

    private int getResource(Context context, String category, String name, int no) {
		// Formats name with no, e.g. "stage%d_left" and 4 give "stage4_left", and returns 0 when
		// no drawable has that name.
		String stageName = String.format(name, no);
		String packageName = context.getPackageName();
		return context.getResources().getIdentifier(stageName, category, packageName);
	}

}
