/*
 * Adapter that turns each Idle in the album list into a gallery page. A placeholder shows only its
 * image, centred, while an unlocked idol also shows its title image and description. Each page
 * carries share buttons for LINE, Facebook and Twitter, and all three are routed to this adapter's
 * single onClick, which tells them apart by view id. Facebook and Twitter open share screens with
 * the page's picture number and a share message. LINE is sent a text message directly, and its
 * button is hidden when the app is not installed.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.album;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.model.Idle;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.share.ShareFacebookActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.share.ShareTwitterActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.util.common.DeviceInfoUtils;
import jp.lorvavo.nagisa.fourtynineshoujo.util.share.LineShare;

/**
 * アルバムギャラリー用adapter.
 * 
 */
public class AlbumAdapter extends ArrayAdapter<Idle> implements View.OnClickListener {
	private LayoutInflater inflater;
	/**
	 * Used to start activities from clicks. onClick casts it to Activity, so it must be one;
	 * AlbumActivity passes itself.
	 */
	private Context context;
	public AlbumAdapter(Context context, List<Idle> objects) {
		// Resource id 0 is passed because getView inflates its own layout.
		super(context, 0, objects);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
 	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		// 未開放ならクエスチョン、開放済みならアイドルの情報
		final Idle idle = getItem(position);
		// A recycled view keeps its children, so only a missing view is inflated.
		if (view == null) {
			view = inflater.inflate(R.layout.gallery_album, null);
		}
		
		//ギャラリーアイテムの表示要素群（アルバムのどのページかによってレイアウトが変化する)
		ImageView idleImage = (ImageView)view.findViewById(R.id.gallery_idle);
		LinearLayout detailWrap = (LinearLayout)view.findViewById(R.id.gallery_idle_detail_wrap);
		ImageView name = (ImageView)view.findViewById(R.id.gallery_idle_name);
		TextView description = (TextView)view.findViewById(R.id.gallery_idle_description);
		ImageButton line = (ImageButton)view.findViewById(R.id.gallery_line);
		//LINEがインストールされていなければボタンを隠す
		if(!DeviceInfoUtils.isExistApplication(context, "jp.naver.line.android")) {
			line.setVisibility(View.INVISIBLE);
		}
		ImageButton facebook = (ImageButton)view.findViewById(R.id.gallery_facebook);
		ImageButton twitter = (ImageButton)view.findViewById(R.id.gallery_twitter);
		//各要素のレイアウトパラメータ
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Converts 10 dp to pixels: at density 2.0 the margin is 20.
		int margin = (int) (10 * getContext().getResources().getDisplayMetrics().density);
		params.setMargins(margin, margin, margin, margin);
		idleImage.setImageResource(idle.getAlbumImageId());
		
		//各要素の表示制御
		if(idle.isUnknown()) {
			detailWrap.setVisibility(View.GONE);
			//自分を中央に表示
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			idleImage.setLayoutParams(params);
		}else {
			detailWrap.setVisibility(View.VISIBLE);	
			//水平方向の中央に表示
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			idleImage.setLayoutParams(params);
			name.setImageResource(idle.getAlbumTitleId());
			description.setText(idle.getDescriptionId());
		}
		line.setOnClickListener(this);
		facebook.setOnClickListener(this);	
		twitter.setOnClickListener(this);
		// Picture numbers start at 1, matching the stage numbers the album list was built from, so
		// position 0 is picture 1.
		view.setTag(position+1);
		//クリックされたボタンから画像番号を取得できるようにする
		facebook.setTag(view.getTag());
		twitter.setTag(view.getTag());
		return view;
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		
		//SNSボタンごとに投稿UI(もしくは共有画面等)に遷移する
		switch(v.getId()) {
		case R.id.gallery_facebook:
			intent = new Intent(context, ShareFacebookActivity.class);
			// Reads the Integer tag that getView copied onto the button.
			intent.putExtra("share_picture_id", (Integer)v.getTag());
			break;
		case R.id.gallery_twitter:
			intent = new Intent(context, ShareTwitterActivity.class);
			intent.putExtra("share_picture_id", (Integer)v.getTag());
			break;
		case R.id.gallery_line:
			//LINEのみ直接投稿
			try {
				// Posts the album share text straight to LINE. A missing app is ignored, and
				// intent stays null, so nothing further is started.
				LineShare.sendTextMessage((Activity)context, 0, context.getString(R.string.share_text_photo_album));
			}catch(ActivityNotFoundException e) {
				//ないから起動しない
			}
			break;
		}
		
		// Only Facebook and Twitter reach this point, and both get the same share message.
		if(intent != null) {
			intent.putExtra("share_message", context.getString(R.string.share_text_photo_album));
			context.startActivity(intent);
		}
	}

}
