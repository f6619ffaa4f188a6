/*
 * Shows six swipeable how-to pages in a ViewPager and keeps a page indicator in step with the page
 * the user lands on; HowToUseAdapter builds each page from a HowTo made from its index.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.howto;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.model.HowTo;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.common.BaseFragmentActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.view.GalleryPageIndicator;

/**
 * 遊び方の説明のアクティビティクラスです.<br />
 * 遊び方の説明ページをスワイプで切り替えます.<br />
 *
 */
public class HowToUseActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_to_use);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		List<HowTo> htList = new ArrayList<HowTo>();

		// ViewPager用にリストタイプにラップします.
		for (int i = 0; i != 6; i++) {
			htList.add(new HowTo(this, i));
		}

		HowToUseAdapter adapter = new HowToUseAdapter(this, htList);
		final GalleryPageIndicator indicator = (GalleryPageIndicator) findViewById(R.id.howto_indicator);
		indicator.setSize(htList.size());
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Moving the indicator alone does not redraw it, so layout and repaint are
				// requested after the new position is set.
				indicator.setPosition(position);
				indicator.requestLayout();
				indicator.invalidate();
			}});
	}
}
