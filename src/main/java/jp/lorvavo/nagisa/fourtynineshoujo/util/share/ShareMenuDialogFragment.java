/*
 * Shows a list dialog of share targets. LINE gets the share text directly through LineShare.
 * Twitter and Facebook each start their own share activity, passing the share text and the
 * point-present flag as extras. The last entry just closes the dialog.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.util.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.share.ShareFacebookActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.share.ShareTwitterActivity;

public class ShareMenuDialogFragment extends DialogFragment {
	/**
	 * The click handler switches on position, so this order fixes the cases: 0 LINE, 1 Twitter, 2
	 * Facebook, 3 close.
	 */
	String [] shareType = {"LINE","Twitter","Facebook","閉じる"};
	/**
	 * A plain field that defaults to false; it is not saved in a bundle, so a re-created fragment
	 * starts at false again.
	 */
	private boolean isPointPresent = false;

	public void setPointPresent(boolean isPointPresent) {
		this.isPointPresent = isPointPresent;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(shareType, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0://LINE
                        // Passes request code 0, and nothing here reads the result; if LINE isn't
                        // installed, choosing this entry does nothing visible.
                        LineShare.sendTextMessage(getActivity(), 0, getActivity().getString(R.string.share_text_setting));
                        break;
                    case 1:
                    	Intent intent = new Intent(getActivity(), ShareTwitterActivity.class);
                    	putIntentExtra(intent);
						getActivity().startActivity(intent);
                        break;
                    case 2:
                    	Intent intent2 = new Intent(getActivity(), ShareFacebookActivity.class);
                    	putIntentExtra(intent2);
						getActivity().startActivity(intent2);
                        break;
                    case 3:
                    	// Clicking any item in a setItems list already closes the dialog, so this
                    	// choice does nothing beyond that.
                    	dialog.dismiss();
                        break;
                    default:
                    	break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        return dialog;
    }

	/**
	 * Both share activities receive the same two extras: the share text resource and the current
	 * isPointPresent value.
	 */
	private void putIntentExtra(Intent i) {
		i.putExtra("share_message", getActivity().getString(R.string.share_text_setting));
		i.putExtra("point_present", isPointPresent);
	}
}
