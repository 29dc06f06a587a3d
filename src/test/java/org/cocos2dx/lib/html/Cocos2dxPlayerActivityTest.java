/*
 * Tests the player activity itself: ad requests answered inside the web view client, key buttons
 * and packed codes built from game_keycode, dragging a pad, web view pause and resume, pad
 * visibility per configuration, and waiting for the ad code table before the web view is made. The
 * singleton table is cleared through reflection after each test, and tests that watch it load
 * clear it first and build the activity without the helper that waits for the web view.
 */
package org.cocos2dx.lib.html;

import static org.cocos2dx.lib.html.PlayerTestSupport.idle;
import static org.cocos2dx.lib.html.PlayerTestSupport.keys;
import static org.cocos2dx.lib.html.PlayerTestSupport.start;
import static org.cocos2dx.lib.html.PlayerTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.secrethq.ads.commonAd.AdCodeTable;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.cocos2dx.lib.html.PlayerTestSupport.KeyRecordingWebView;
import org.cocos2dx.lib.html.PlayerTestSupport.KeycodePlayer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyRecordingWebView.class)
public class Cocos2dxPlayerActivityTest {

    /**
     * Minimal GET request holding only a URL, enough for the client's interception.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void adHostsGetAnEmptyBodyWhileOtherRequestsPass() throws Exception {
        Cocos2dxPlayerActivity player = start(Cocos2dxPlayerActivity.class).get();
        WebView webView = player.mWebView;

        // A request to an ad host is answered with an empty plain-text body; read returning -1
        // shows the body has no bytes.
        WebResourceResponse ad = shadowOf(webView).getWebViewClient().shouldInterceptRequest(
                webView, request("https://securepubads.g.doubleclick.net/tag/js/gpt.js"));
        assertEquals("text/plain", ad.getMimeType());
        assertEquals(-1, ad.getData().read());

        // A null answer lets the web view fetch other URLs itself.
        assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(
                webView, request("https://example.org/game/main.js")));
    }

    @Test
    public void keyButtonsSendTheirKeysAndAPackedCodeSendsTwo() {
        // Each entry maps a button name to its key code and label; KeycodePlayer serves this
        // string as the game_keycode resource.
        KeycodePlayer.gameKeycode = "{\"A\":[62,\"Jump\"],\"B\":[32062,\"Both\"]}";
        KeycodePlayer player = start(KeycodePlayer.class).get();
        Button a = player.findViewById(R.id.buttona);
        Button b = player.findViewById(R.id.buttonb);
        assertEquals("Jump", a.getText().toString());

        touch(a, MotionEvent.ACTION_DOWN, 1, 1);
        touch(a, MotionEvent.ACTION_UP, 1, 1);
        touch(b, MotionEvent.ACTION_DOWN, 1, 1);
        // A's code goes down and up in order; B's packed 32062 sends two downs, 32 then 62, from a
        // single touch.
        assertEquals(Arrays.asList("down 62", "up 62", "down 32", "down 62"), keys(player));
    }

    @Test
    public void dragsAPadByItsMoveButton() {
        Cocos2dxPlayerActivity player = start(Cocos2dxPlayerActivity.class).get();
        View pad = player.findViewById(R.id.rightkeyboard);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) pad.getLayoutParams();
        int left = p.leftMargin;
        int bottom = p.bottomMargin;

        Button move = player.findViewById(R.id.menu_move_right);
        // The finger travels 30 px left and 40 px up.
        touch(move, MotionEvent.ACTION_DOWN, 200, 300);
        touch(move, MotionEvent.ACTION_MOVE, 170, 260);

        p = (RelativeLayout.LayoutParams) pad.getLayoutParams();
        // Moving left lowers the left margin by 30; moving up, y falls by 40, raises the bottom
        // margin by 40.
        assertEquals(left - 30, p.leftMargin);
        assertEquals(bottom + 40, p.bottomMargin);
    }

    @Test
    public void pauseAndResumeReachTheWebView() {
        ActivityController<Cocos2dxPlayerActivity> controller = start(Cocos2dxPlayerActivity.class);
        WebView webView = controller.get().mWebView;
        controller.pause();
        // The shadow shows that the activity's pause reached the web view.
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());
    }

    /**
     * Checks the joystick pad, the right pad and the buttons A, B, C, X, Y and Z, in that order.
     */
    private static void assertPads(Cocos2dxPlayerActivity player, int left, int right,
            int... keys) {
        assertEquals(left, player.findViewById(R.id.leftkeyboard_joystick).getVisibility());
        assertEquals(right, player.findViewById(R.id.rightkeyboard).getVisibility());
        int[] ids = {R.id.buttona, R.id.buttonb, R.id.buttonc, R.id.buttonx, R.id.buttony,
                R.id.buttonz};
        for (int i = 0; i < ids.length; i++) {
            assertEquals("key " + i, keys[i], player.findViewById(ids[i]).getVisibility());
        }
    }

    @Test
    public void padsAndKeysShowAsGameKeycodeSays() {
        int gone = View.GONE;
        int shown = View.VISIBLE;
        Cocos2dxPlayerActivity player = start(Cocos2dxPlayerActivity.class).get();
        int screenHeight = player.getResources().getDisplayMetrics().heightPixels;
        // With the app's own game_keycode both pads and only button A show, and the web view takes
        // half the screen height.
        assertPads(player, shown, shown, shown, gone, gone, gone, gone, gone);
        assertEquals("Jump", ((Button) player.findViewById(R.id.buttona)).getText().toString());
        assertEquals(screenHeight / 2, player.mWebView.getLayoutParams().height);

        KeycodePlayer.gameKeycode = "{\"Y\":[30,\"Fire\"]}";
        player = start(KeycodePlayer.class).get();
        // With only Y configured, the joystick pad goes and the right pad shows Y alone.
        assertPads(player, gone, shown, gone, gone, gone, gone, shown, gone);

        KeycodePlayer.gameKeycode = "{\"U\":[19,\"U\"]}";
        // With only U configured, the joystick pad shows and the right pad goes.
        player = start(KeycodePlayer.class).get();
        assertEquals(shown, player.findViewById(R.id.leftkeyboard_joystick).getVisibility());
        assertEquals(gone, player.findViewById(R.id.rightkeyboard).getVisibility());

        KeycodePlayer.gameKeycode = "{not json";
        // An unparseable game_keycode hides both pads and gives the web view the full screen
        // height.
        player = start(KeycodePlayer.class).get();
        assertEquals(gone, player.findViewById(R.id.leftkeyboard_joystick).getVisibility());
        assertEquals(gone, player.findViewById(R.id.rightkeyboard).getVisibility());
        assertEquals(screenHeight, player.mWebView.getLayoutParams().height);
    }

    private static void setAdCodeTable(AdCodeTable table) throws Exception {
        // The table is a private static singleton, so reflection is how a test replaces or clears
        // it.
        Field instance = AdCodeTable.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, table);
    }

    /** A table left loading or failed by a test starts the next one over. */
    @After
    public void resetAdCodeTable() throws Exception {
        // Static state outlives a test here, so a table left LOADING or LOAD_ERROR would change
        // later tests.
        setAdCodeTable(null);
    }

    @Test
    public void webViewIsCreatedOnceWhenTheAdCodeTableHasLoaded() throws Exception {
        setAdCodeTable(null);

        // Built directly rather than with start, which would wait until the web view exists.
        Cocos2dxPlayerActivity player =
                Robolectric.buildActivity(Cocos2dxPlayerActivity.class).setup().get();
        idle(10);
        // Ten ms in, the table's 300 ms load is still running and no web view has been made.
        assertEquals(AdCodeTable.ADCODETABLE_STATE.LOADING, AdCodeTable.getInstance().getState());
        assertNull(player.mWebView);

        // Past the load time the table reports success and the web view exists.
        idle(500);
        assertEquals(AdCodeTable.ADCODETABLE_STATE.LOAD_SUCCESS,
                AdCodeTable.getInstance().getState());
        assertNotNull(player.mWebView);
        // More looper time must not add a second web view to the base layout.
        idle(2000);
        RelativeLayout base = player.findViewById(R.id.base);
        int webViews = 0;
        for (int i = 0; i < base.getChildCount(); i++) {
            webViews += base.getChildAt(i) instanceof WebView ? 1 : 0;
        }
        assertEquals(1, webViews);
    }

    @Test
    public void gamepadTouchedBeforeTheWebViewExistsSendsNothing() throws Exception {
        setAdCodeTable(null);
        Cocos2dxPlayerActivity player =
                Robolectric.buildActivity(Cocos2dxPlayerActivity.class).setup().get();
        View joystick = player.findViewById(R.id.joystick);
        // The button and the joystick are touched while the web view is null; the test passes only
        // if neither touch throws.
        touch(player.findViewById(R.id.buttona), MotionEvent.ACTION_DOWN, 1, 1);
        // The right edge at mid height is full power to the right.
        touch(joystick, MotionEvent.ACTION_DOWN, joystick.getWidth(), joystick.getHeight() / 2f);
        assertNull(player.mWebView);
    }

    @Test
    public void gameShowsWhenTheAdCodeTableFailsToLoad() throws Exception {
        AdCodeTable failed = new AdCodeTable();
        Field state = AdCodeTable.class.getDeclaredField("state");
        state.setAccessible(true);
        // A table already in LOAD_ERROR stays there, because load acts only from NOT_LOADED.
        state.set(failed, AdCodeTable.ADCODETABLE_STATE.LOAD_ERROR);
        setAdCodeTable(failed);
        // The web view is still made, so the game shows after a failed load.
        assertNotNull(start(Cocos2dxPlayerActivity.class).get().mWebView);
    }

    @Test
    public void eachPlayerStartsWithItsPadsShown() {
        ActivityController<Cocos2dxPlayerActivity> first = start(Cocos2dxPlayerActivity.class);
        // The mini control hides the joystick in the first player.
        touch(first.get().findViewById(R.id.menu_mini_left), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(View.GONE, first.get().findViewById(R.id.joystick).getVisibility());
        first.pause().stop().destroy();

        // A new player starts with the joystick shown, and its mini control toggles it off and on.
        Cocos2dxPlayerActivity second = start(Cocos2dxPlayerActivity.class).get();
        View joystick = second.findViewById(R.id.joystick);
        View mini = second.findViewById(R.id.menu_mini_left);
        assertEquals(View.VISIBLE, joystick.getVisibility());
        touch(mini, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(View.GONE, joystick.getVisibility());
        touch(mini, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(View.VISIBLE, joystick.getVisibility());
    }
}
