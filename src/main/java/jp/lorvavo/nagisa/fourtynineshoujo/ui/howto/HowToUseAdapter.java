/*
 * Builds each how-to page for a ViewPager by inflating a layout and filling its picture and text
 * from the HowTo at that position. Pages are added to the pager's container in instantiateItem and
 * removed in destroyItem, and the inflated view itself serves as the page key. Only the last page
 * makes the close button visible; its click ends the how-to screen and, on first launch, opens the
 * main screen.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.howto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.common.PreferenceKey;
import jp.lorvavo.nagisa.fourtynineshoujo.model.HowTo;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.stage.MainActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.util.common.SharedPreferencesCompat;

/**
 * 遊び方表示画面用のアダプタークラスです.<br />
 * レイアウトを独自に作成します.<br />
 *
 */
public class HowToUseAdapter extends PagerAdapter {

	/**
	 * アクティビティのコンテキスト.
	 */
	private Context context;

	/**
	 * 表示するリスト.
	 */
	private List<HowTo> items;

	/**
	 * レイアウトインフレーター.
	 */
	private LayoutInflater inflater;

	/**
	 * コンストラクタ.<br />
	 *
	 * @param context コンテキスト
	 * @param items 表示するリスト
	 */
	public HowToUseAdapter(Context context, List<HowTo> items) {
		this.context = context;
		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public Object instantiateItem(ViewGroup collection, final int position) {
		// Inflated without a parent and then added to the container by hand further down, since
		// instantiateItem must attach the page itself.
		RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.howto_layout, null);
		final HowTo item = items.get(position);
		ImageView iv = (ImageView) itemView.findViewById(R.id.how_to_picture);
		TextView tv = (TextView) itemView.findViewById(R.id.how_to_text);
		Button b = (Button) itemView.findViewById(R.id.close);

		// リストから取得した表示に必要な値を設定
		iv.setImageResource(item.getPicId());
		tv.setText(context.getString(item.getGuideText()));

		// 選択イベントを追加
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 初回起動のプリファレンス判定をします.初回起動の場合はメインアクティビティに遷移
				SharedPreferences pref = SharedPreferencesCompat.getSharedPreferences(
						context, PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);
				// The flag defaults to true when never stored, so the first close clears it and
				// opens MainActivity, while later closes only finish this screen. The context is
				// cast to Activity, so the adapter must be built with an Activity.
				if (pref.getBoolean(PreferenceKey.IS_FIRST_BOOT, true)) {
					pref.edit().putBoolean(PreferenceKey.IS_FIRST_BOOT, false).commit();
					Intent intent = new Intent(context, MainActivity.class);
					//スタックをここまでリセットさせる
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
				((Activity) context).finish();
			}});
		// 配列の最後のデータ時だけ、閉じるボタンを表示してあげましょう.
		if (position == items.size() - 1) {
			b.setVisibility(View.VISIBLE);
		}

		collection.addView(itemView);

		return itemView;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This identity check works because instantiateItem returns the inflated view itself as
		// the page key.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
		collection.removeView((View) view);
	}
}
