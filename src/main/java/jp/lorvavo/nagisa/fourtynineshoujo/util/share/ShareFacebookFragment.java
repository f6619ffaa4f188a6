package jp.lorvavo.nagisa.fourtynineshoujo.util.share;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A fragment without a view that owns the FacebookShare of its activity and passes the activity
 * callbacks FacebookShare needs on to it.
 */
public class ShareFacebookFragment extends Fragment {

	private FacebookShare mFbShare;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFbShare = new FacebookShare(getActivity(), savedInstanceState);
	}

	/**
	 * Null until onCreate has run.
	 */
	public FacebookShare getFbShare() {
		return mFbShare;
	}

	@Override
	public void onResume() {
		super.onResume();
		mFbShare.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The activity forwards results by hand, possibly before this fragment was created.
		if (mFbShare != null) {
			mFbShare.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mFbShare.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mFbShare.onDestroy();
	}
}
