/*
 * Helpers shared by the player tests: start builds a player and runs the main looper until its web
 * view exists, idle advances the looper clock, touch sends one motion event, and keys reads what
 * the KeyRecordingWebView shadow collected. KeycodePlayer swaps in the game_keycode string from a
 * static field, so each test sets its own configuration before starting it.
 */
package org.cocos2dx.lib.html;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Starts the player as Android does and records what reaches its web view. */
final class PlayerTestSupport {

    /**
     * Holds static helpers only.
     */
    private PlayerTestSupport() {
    }

    /** The player with another game_keycode, as a build with another config would have. */
    public static class KeycodePlayer extends Cocos2dxPlayerActivity {
        /**
         * Read on every lookup, so it must be set before start is called for the player meant to
         * use it.
         */
        static String gameKeycode;
        private Resources resources;

        @Override
        public Resources getResources() {
            // Made once per activity and reused, wrapping the real assets, metrics and
            // configuration.
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(),
                        base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only game_keycode is replaced; each other string comes from the real
                        // resources.
                        return id == R.string.game_keycode ? gameKeycode : super.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    /** Records the key events that the player dispatches to its web view. */
    @Implements(WebView.class)
    public static class KeyRecordingWebView extends ShadowWebView {
        /**
         * One list per web view, in dispatch order.
         */
        final List<String> keys = new ArrayList<>();

        @Implementation
        protected boolean dispatchKeyEvent(KeyEvent event) {
            keys.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ")
                    + event.getKeyCode());
            // Reports the event as handled without handing it on.
            return true;
        }
    }

    static <T extends Cocos2dxPlayerActivity> ActivityController<T> start(Class<T> player) {
        ActivityController<T> controller = Robolectric.buildActivity(player).setup();
        // Waits at most 20 steps of 100 ms; the controller is returned even if the web view is
        // still null.
        for (int i = 0; i < 20 && controller.get().mWebView == null; i++) {
            idle(100);
        }
        return controller;
    }

    static void idle(long millis) {
        // Runs each task due within the given time, including delayed posts such as auto fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static List<String> keys(Cocos2dxPlayerActivity player) {
        // Fails with a ClassCastException unless the test's Config installs KeyRecordingWebView.
        return ((KeyRecordingWebView) Shadow.extract(player.mWebView)).keys;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, with meta state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setLocation(x, y);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch, so views must not keep the event.
        event.recycle();
    }
}
