/*
 * Tests the Facebook share screen. Each test starts with no active session, clicks post and waits
 * for the toast that ends every attempt. It then checks the posts read back from the log, the
 * toast text, whether the screen finished and whether a fan was stored. Failed posts leave the
 * screen open, so the tests try a second post from the same screen.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.testing.Phone;

public class ShareFacebookTest extends Phone {

	@Before
	public void signedOut() {
		Session.setActiveSession(null);
	}

	private static List<String> posted() {
		// Each attempt logs one line, such as "posted status: same" or "refused duplicate status:
		// same", so this list is the history of attempts in order.
		return ShadowLog.getLogsForTag("FacebookStandIn").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	private static void postAndWait(ShareFacebookActivity screen) {
		screen.findViewById(R.id.post_button).performClick();
		// Tests that post twice reset the toasts first, so this wait sees the new toast and not
		// the previous one.
		runUntil("the post", 5000, () -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void albumButtonPostsTheTextAndCloses() {
		String text = app.getString(R.string.share_text_photo_album);
		ShareFacebookActivity screen = open(ShareFacebookActivity.class, new Intent(app, ShareFacebookActivity.class)
				.putExtra("share_picture_id", 2).putExtra("share_message", text)).get();
		postAndWait(screen);
		assertEquals(List.of("posted status: " + text), posted());
		assertEquals(app.getString(R.string.facebook_publish_successed), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// An album post adds no fan: the key is never written.
		assertFalse(prefs().contains("num_50fan_on_stage"));
	}

	@Test
	public void stageOfferPostsThePictureAndAddsAFan() {
		String text = app.getString(R.string.share_text_exceeded);
		ShareFacebookActivity screen = open(ShareFacebookActivity.class, new Intent(app, ShareFacebookActivity.class)
				.putExtra("share_message", text).putExtra("point_present", true).putExtra("share_picture_id", 3)).get();
		postAndWait(screen);
		assertEquals(1, posted().size());
		// With point_present and picture 3, the post is a photo logged with its pixel size, and
		// the count goes from unset to 1.
		assertTrue(posted().get(0), posted().get(0).matches("posted photo \\d+x\\d+: " + text));
		assertEquals(app.getString(R.string.facebook_point_get), ShadowToast.getTextOfLatestToast());
		assertEquals(1, prefs().getInt("num_50fan_on_stage", 0));
		assertTrue(ShadowLog.getLogsForTag("EasyTracker").stream().anyMatch(log ->
				log.msg.contains("&ec=facebook, &ea=post_facebook_after_shinka")));
	}

	@Test
	public void aStatusPostedAlreadyIsRefusedAndTheScreenCanPostAnother() {
		Intent intent = new Intent(app, ShareFacebookActivity.class).putExtra("share_message", "same");
		postAndWait(open(ShareFacebookActivity.class, intent).get());
		ShadowToast.reset();
		ShareFacebookActivity screen = open(ShareFacebookActivity.class, intent).get();
		// The same text posted again is refused, and the screen stays open for editing.
		postAndWait(screen);
		assertEquals(app.getString(R.string.facebook_publish_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		((EditText) screen.findViewById(R.id.message)).setText("other");
		ShadowToast.reset();
		postAndWait(screen);
		assertEquals(List.of("posted status: same", "refused duplicate status: same", "posted status: other"), posted());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void emptyMessageFailsAndTheScreenCanPostAfterwards() {
		ShareFacebookActivity screen = open(ShareFacebookActivity.class, new Intent(app, ShareFacebookActivity.class)).get();
		// With no share_message the field is empty: the post fails and nothing is logged.
		postAndWait(screen);
		assertEquals(app.getString(R.string.facebook_publish_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertTrue(posted().isEmpty());

		((EditText) screen.findViewById(R.id.message)).setText("typed");
		ShadowToast.reset();
		postAndWait(screen);
		assertEquals(List.of("posted status: typed"), posted());
		assertTrue(screen.isFinishing());
	}
}
