/*
 * Drives the player activity through Robolectric to check what it gets from its base activity:
 * fullscreen ads at start and per interval, the banner margin above the web view, what the back
 * key does on the first, second and third start, the home control and the censor preference. The
 * start count lives in shared preferences within one test, so startNumber runs earlier full
 * lifecycles before the start under test.
 */
package org.cocos2dx.lib.html;

import static org.cocos2dx.lib.html.PlayerTestSupport.idle;
import static org.cocos2dx.lib.html.PlayerTestSupport.start;
import static org.cocos2dx.lib.html.PlayerTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.secrethq.ads.commonAd.FullscreenAds;
import com.secrethq.utils.PTConfig;

import org.cocos2dx.lib.Cocos2dxBaseActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The base activity's jobs, through the player. */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxBaseActivityTest {

    /**
     * Address the more-games view intent is expected to carry.
     */
    private static final String MORE_GAMES = "market://search?q=html5+games";

    /** Starts the player for the given time in this install, closing the ones before. */
    private static Cocos2dxPlayerActivity startNumber(int start) {
        // Each earlier start goes through pause, stop and destroy, so it ends and its ad post is
        // removed before the next one starts.
        for (int i = 1; i < start; i++) {
            start(Cocos2dxPlayerActivity.class).pause().stop().destroy();
        }
        return start(Cocos2dxPlayerActivity.class).get();
    }

    /**
     * Sends a full down and up pair, as a device does, then lets posted work run.
     */
    private static void pressBack(Cocos2dxPlayerActivity player) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(10);
    }

    private static String dialogMessage() {
        // Message of the latest dialog shown in the test.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String nextStarted(Cocos2dxPlayerActivity player) {
        // Takes the next started intent off the shadow's queue, so two calls see two different
        // intents.
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void asksForAFullscreenAdAtStartAndAfterEachInterval() {
        int before = FullscreenAds.getRequestCount();
        ActivityController<Cocos2dxPlayerActivity> controller = start(Cocos2dxPlayerActivity.class);
        // One request is made at start.
        assertEquals(before + 1, FullscreenAds.getRequestCount());
        // The web view sits below the banner: 50 dp at Robolectric's default density of 1 is 50
        // px.
        assertEquals(50, ((RelativeLayout.LayoutParams) controller.get().mWebView
                .getLayoutParams()).topMargin);
        // Advancing the main looper by one interval runs the auto-fire post once.
        idle(Cocos2dxBaseActivity.AUTO_FIRE_INTERVAL_MS);
        assertEquals(before + 2, FullscreenAds.getRequestCount());
        idle(Cocos2dxBaseActivity.AUTO_FIRE_INTERVAL_MS);
        assertEquals(before + 3, FullscreenAds.getRequestCount());

        controller.pause().stop().destroy();
        // After destroy the removed post no longer runs, so the count stays the same.
        idle(Cocos2dxBaseActivity.AUTO_FIRE_INTERVAL_MS);
        assertEquals(before + 3, FullscreenAds.getRequestCount());
    }

    @Test
    public void firstStartBackShowsTheExitDialogAndStaysUntilYes() {
        Cocos2dxPlayerActivity player = startNumber(1);
        pressBack(player);
        assertEquals("Leave the game?", dialogMessage());
        // Back alone leaves the activity running; only the positive button ends it.
        assertFalse(player.isFinishing());
        assertNull(shadowOf(player).getNextStartedActivity());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        idle(10);
        assertTrue(player.isFinishing());
    }

    @Test
    public void secondStartBackAlsoOpensMoreGames() {
        Cocos2dxPlayerActivity player = startNumber(2);
        pressBack(player);
        // On the second start, back opens more games and also shows the exit dialog.
        assertEquals(MORE_GAMES, nextStarted(player));
        assertEquals("Leave the game?", dialogMessage());
    }

    @Test
    public void thirdStartAsksToRateOnceThenToLeave() {
        Cocos2dxPlayerActivity player = startNumber(3);
        pressBack(player);
        // From the third start the rate-us dialog comes first, with no more-games intent.
        assertEquals("Enjoying the game? Please rate it.", dialogMessage());
        assertNull(shadowOf(player).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        idle(10);
        // Its positive button opens the store page for the app's package.
        assertEquals("market://details?id=org.cocos2dx.lib.html", nextStarted(player));

        // The rate-us flag is now stored, so a second back gives more games and the exit dialog.
        pressBack(player);
        assertEquals(MORE_GAMES, nextStarted(player));
        assertEquals("Leave the game?", dialogMessage());
    }

    @Test
    public void homeControlOpensMoreGames() {
        Cocos2dxPlayerActivity player = startNumber(1);
        // The home control acts on touch down.
        touch(player.findViewById(R.id.menu_home), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(MORE_GAMES, nextStarted(player));
    }

    @Test
    public void underCensorAsksForNoAdAndTheWebViewStartsAtTheTop() {
        // commit writes at once, so the flag is in place before the player starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(PTConfig.UNDER_CENSOR, true).commit();
        int before = FullscreenAds.getRequestCount();
        Cocos2dxPlayerActivity player = startNumber(1);
        idle(Cocos2dxBaseActivity.AUTO_FIRE_INTERVAL_MS);
        // A whole interval passes with no request, so neither the start ad nor auto fire asked for
        // one.
        assertEquals(before, FullscreenAds.getRequestCount());
        // No banner height is reserved, so the web view starts at the top.
        assertEquals(0,
                ((RelativeLayout.LayoutParams) player.mWebView.getLayoutParams()).topMargin);
    }
}
