/*
 * Opens AlbumActivity with progress set through the preferences. It builds each gallery page from
 * the adapter and compares its picture, name and description with the Idle of that stage. A page
 * with hidden details counts as Idle.question, which shows as 0. The tests also cover the paging
 * buttons with the heart indicator, read by reflection on mPosition, and the share intents. They
 * also check the link to the second game and the LINE post when LINE is installed.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.model.Idle;
import jp.lorvavo.nagisa.fourtynineshoujo.testing.Phone;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.share.ShareTwitterActivity;

public class AlbumTest extends Phone {

	private AlbumActivity album;
	private Gallery gallery;

	/** Opens the album and tells its pages: each idol's stage (picture, name, description), 0 for a question mark. */
	private String openAlbum() {
		album = open(AlbumActivity.class, new Intent(app, AlbumActivity.class)).get();
		gallery = (Gallery) album.findViewById(R.id.album_gallery);
		pass(600);
		String stages = "";
		for (int i = 0; i < gallery.getCount(); i++) {
			// A null convertView makes the adapter build a fresh page for each index.
			View page = gallery.getAdapter().getView(i, null, gallery);
			Idle idle = page.findViewById(R.id.gallery_idle_detail_wrap).getVisibility() == View.VISIBLE
					? new Idle(app, i + 1) : Idle.question;
			assertEquals(idle.getAlbumImageId(), shadowOf(((ImageView) page.findViewById(R.id.gallery_idle))
					.getDrawable()).getCreatedFromResId());
			if (!idle.isUnknown()) {
				assertEquals(idle.getAlbumTitleId(), shadowOf(((ImageView) page.findViewById(R.id.gallery_idle_name))
						.getDrawable()).getCreatedFromResId());
				assertEquals(app.getString(idle.getDescriptionId()),
						((TextView) page.findViewById(R.id.gallery_idle_description)).getText().toString());
			}
			stages += " " + idle.getStage();
		}
		// trim drops the space before the first stage.
		return stages.trim();
	}

	/** Clicks button and tells the page in front, checking the hearts follow it. */
	private int page(int button) throws Exception {
		album.findViewById(button).performClick();
		pass(50);
		View indicator = album.findViewById(R.id.album_indicator);
		Field heart = indicator.getClass().getDeclaredField("mPosition");
		heart.setAccessible(true);
		assertEquals(gallery.getSelectedItemPosition(), heart.getInt(indicator));
		return gallery.getSelectedItemPosition();
	}

	private Intent click(int button) {
		gallery.getSelectedView().findViewById(button).performClick();
		return shadowOf(album).getNextStartedActivity();
	}

	@Test
	public void pagesThroughTheIdolsMetAndSharesThem() throws Exception {
		// current_stage 3 makes the first three of the eleven idols known and the other eight
		// question marks.
		prefs().edit().putInt("current_stage", 3).commit();
		assertEquals("1 2 3 0 0 0 0 0 0 0 0", openAlbum());
		// Left on the first page stays at 0, and later right on the last page stays at 10. The
		// left loop stops on page 1, which is why stage 2 is shared below.
		assertEquals(0, page(R.id.album_toleft));
		for (int i = 1; i <= 10; i++) {
			assertEquals(i, page(R.id.album_toright));
		}
		assertEquals(10, page(R.id.album_toright));
		for (int i = 9; i >= 1; i--) {
			assertEquals(i, page(R.id.album_toleft));
		}

		String text = app.getString(R.string.share_text_photo_album);
		Intent twitter = click(R.id.gallery_twitter);
		assertEquals(ShareTwitterActivity.class.getName(), twitter.getComponent().getClassName());
		assertEquals(2, twitter.getIntExtra("share_picture_id", 0));
		assertEquals(text, twitter.getStringExtra("share_message"));
		// The LINE button stays hidden while no LINE package is installed.
		assertEquals(View.INVISIBLE, gallery.getSelectedView().findViewById(R.id.gallery_line).getVisibility());

		album.findViewById(R.id.album_bt_view_second).performClick();
		assertEquals("market://details?id=com.example.secondgame", shadowOf(album).getNextStartedActivity().getDataString());
		// The analytics event for the second-game button must appear in the EasyTracker log.
		assertTrue(ShadowLog.getLogsForTag("EasyTracker").stream()
				.anyMatch(log -> log.msg.contains("&ea=action_lead_old_version")));
	}

	@Test
	public void clearedGameShowsEveryIdolAndPostsToLine() throws Exception {
		// LINE as the user installs it: not a system app.
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		line.applicationInfo = new ApplicationInfo();
		line.applicationInfo.packageName = line.packageName;
		shadowOf(app.getPackageManager()).installPackage(line);
		// is_cleared alone makes all eleven idols known, with no current_stage set.
		prefs().edit().putBoolean("is_cleared", true).commit();
		assertEquals("1 2 3 4 5 6 7 8 9 10 11", openAlbum());

		assertEquals(View.VISIBLE, gallery.getSelectedView().findViewById(R.id.gallery_line).getVisibility());
		Intent post = click(R.id.gallery_line);
		assertEquals("line://msg/text/" + URLEncoder.encode(app.getString(R.string.share_text_photo_album), "UTF-8"),
				post.getDataString());
	}
}
