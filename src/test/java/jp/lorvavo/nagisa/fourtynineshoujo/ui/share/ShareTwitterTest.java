/*
 * Tests the Twitter share screen against the server held in twitter, whose tweets() lists what was
 * posted. authorize plays the browser's part: it opens the page the screen starts and takes the
 * redirect to the app's callback scheme and host. It hands that redirect back as a new intent and
 * waits for the access token. A later screen in the same test then posts without authorizing
 * again. post clicks, waits for one more tweet and a toast, and returns the new tweet.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.lorvavo.nagisa.fourtynineshoujo.R;
import jp.lorvavo.nagisa.fourtynineshoujo.testing.Phone;
import jp.lorvavo.nagisa.fourtynineshoujo.ui.stage.MainActivity;
import jp.lorvavo.nagisa.fourtynineshoujo.util.share.TwitterShare;
import jp.lorvavo.nagisa.fourtynineshoujo.util.share.callback.ShareCallback;
import twitter.server.TwitterApiServer.Tweet;

public class ShareTwitterTest extends Phone {

	private Intent share(String message) {
		return new Intent(app, ShareTwitterActivity.class).putExtra("share_message", message);
	}

	/** Opens the screen, plays the browser's part on the page it opens and waits for the token. */
	private ActivityController<ShareTwitterActivity> authorize(Intent intent) throws Exception {
		ActivityController<ShareTwitterActivity> screen = open(ShareTwitterActivity.class, intent);
		runUntil("the browser", 10000, () -> shadowOf(screen.get()).peekNextStartedActivity() != null);
		Intent browser = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// The redirect must not be followed, because its Location is the app's callback URI, which
		// the test needs and HttpURLConnection could not open.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String location = page.getHeaderField("Location");
		assertTrue(location, location.startsWith(app.getString(R.string.twitter_share_callback_scheme) + "://"
				+ app.getString(R.string.twitter_share_callback_host)));
		// The callback is delivered through onNewIntent, as a browser returning to the already
		// open screen would deliver it.
		screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
		runUntil("the access token", 10000, () -> TwitterShare.hasAccessToken(app));
		return screen;
	}

	private Tweet post(ShareTwitterActivity screen) {
		int before = twitter.tweets().size();
		screen.findViewById(R.id.post_button).performClick();
		// Waiting on both conditions shows the server took the tweet and the screen handled the
		// reply; index before is the first tweet added after the click.
		runUntil("the tweet", 10000, () -> twitter.tweets().size() > before && ShadowToast.getTextOfLatestToast() != null);
		return twitter.tweets().get(before);
	}

	@Test
	public void authorizesThenTweetsTheSettingsMenuTextWithoutPicture() throws Exception {
		String text = app.getString(R.string.share_text_setting);
		ShareTwitterActivity screen = authorize(share(text).putExtra("point_present", false)).get();

		Tweet tweet = post(screen);
		assertEquals(text, tweet.text());
		assertEquals(0, tweet.mediaSize());
		assertEquals(app.getString(R.string.twitter_tweet_successed), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertFalse(prefs().contains("num_50fan_on_stage"));
	}

	@Test
	public void stageOfferTweetsThePictureAddsAFanAndBringsUpTheStage() throws Exception {
		// Called only to store the token, so the screen opened below posts with no browser step.
		authorize(share("first"));
		prefs().edit().putInt("num_50fan_on_stage", 2).commit();
		String text = app.getString(R.string.share_text_exceeded);
		ActivityController<ShareTwitterActivity> screen = open(ShareTwitterActivity.class,
				share(text).putExtra("point_present", true).putExtra("share_picture_id", 3));

		Tweet tweet = post(screen.get());
		assertEquals(text, tweet.text());
		// The upload has exactly the byte length of stage3_left, the image for picture 3.
		assertEquals(app.getResources().openRawResource(R.drawable.stage3_left).readAllBytes().length, tweet.mediaSize());
		assertEquals(app.getString(R.string.twitter_point_get), ShadowToast.getTextOfLatestToast());
		// The seeded 2 plus one fan gives 3.
		assertEquals(3, prefs().getInt("num_50fan_on_stage", 0));
		Intent stage = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), stage.getComponent().getClassName());
		assertTrue((stage.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// The stage comes back with CLEAR_TOP and share_sns_result set to true.
		assertTrue(stage.getBooleanExtra("share_sns_result", false));
	}

	@Test
	public void tweetBeforeAuthorizationFailsAndCanBeTriedAgain() {
		ShareTwitterActivity screen = open(ShareTwitterActivity.class, share("too soon")).get();
		// Two presses check recovery: each press adds exactly one failure toast and leaves no
		// dialog showing, or the next press could not go through.
		for (int tries = 1; tries <= 2; tries++) {
			screen.findViewById(R.id.post_button).performClick();
			int shown = tries;
			runUntil("the toast", 10000, () -> ShadowToast.shownToastCount() == shown);
			assertEquals(app.getString(R.string.twitter_tweet_failed), ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		assertFalse(screen.isFinishing());
		assertTrue(twitter.tweets().stream().noneMatch(tweet -> tweet.text().equals("too soon")));
	}

	@Test
	public void aSecondTweetStartedBeforeTheFirstEndsPostsItsOwnText() throws Exception {
		ShareTwitterActivity screen = authorize(share("first")).get();
		TwitterShare share = new TwitterShare(screen);
		List<String> told = new ArrayList<String>();
		for (String text : new String[] {"one", "two"}) {
			// Both uploads start before either one answers, and a null stream means no picture.
			// Each callback records its own text, and the answers may arrive in either order, so
			// sets are compared.
			share.upload(text, (InputStream) null, new ShareCallback() {
				public void succeed(int result) { told.add(text); }
				public void failed(int result) { told.add("failed " + text); }
			});
		}
		runUntil("both answers", 10000, () -> told.size() == 2);
		assertEquals(Set.of("one", "two"), new HashSet<String>(told));
		List<Tweet> tweets = twitter.tweets();
		// The last two tweets must be "one" and "two" in any order, which shows neither upload
		// posted the other's text.
		assertEquals(Set.of("one", "two"), Set.of(tweets.get(tweets.size() - 2).text(), tweets.get(tweets.size() - 1).text()));
	}
}
