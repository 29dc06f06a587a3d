/*
 * Checks the joystick on its own and inside the player: the raw angle, power and direction for
 * each sector, the dead zone and the power cap, and the key downs and ups the player sends to its
 * web view as the direction changes.
 */
package org.cocos2dx.lib.html;

import static org.cocos2dx.lib.html.PlayerTestSupport.keys;
import static org.cocos2dx.lib.html.PlayerTestSupport.start;
import static org.cocos2dx.lib.html.PlayerTestSupport.touch;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.html.PlayerTestSupport.KeyRecordingWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The shadow records the key events that reach the web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyRecordingWebView.class)
public class Cocos2dxJoystickViewTest {

    @Test
    public void dragSendsArrowKeysToTheGame() {
        Cocos2dxPlayerActivity player = start(Cocos2dxPlayerActivity.class).get();
        Cocos2dxJoystickView joystick = player.findViewById(R.id.joystick);
        float centre = joystick.getWidth() / 2f;

        touch(joystick, MotionEvent.ACTION_DOWN, centre, centre);
        // A drag up and to the right presses two keys.
        touch(joystick, MotionEvent.ACTION_MOVE, centre + 40, centre - 40);
        assertEquals(Arrays.asList("down 19", "down 22"), keys(player));
        // Moving straight up releases the second key while the first stays down.
        touch(joystick, MotionEvent.ACTION_MOVE, centre, centre - 50);
        assertEquals(Arrays.asList("down 19", "down 22", "up 22"), keys(player));
        // Lifting releases the key still held.
        touch(joystick, MotionEvent.ACTION_UP, centre, centre - 50);
        assertEquals(Arrays.asList("down 19", "down 22", "up 22", "up 19"), keys(player));
    }

    @Test
    public void reportsEightSectorsCounterClockwiseAndADeadZone() {
        Cocos2dxJoystickView joystick =
                new Cocos2dxJoystickView(RuntimeEnvironment.getApplication(), null);
        // A 100 by 100 view has its centre at 50, 50 and a radius of 50.
        joystick.layout(0, 0, 100, 100);
        final List<String> reports = new ArrayList<>();
        joystick.setOnJoystickMoveListener(new Cocos2dxJoystickView.OnJoystickMoveListener() {
            @Override
            public void onValueChanged(int action, int angle, int power, int direction) {
                reports.add(action + " " + angle + " " + power + " " + direction);
            }
        });

        // Each touch is 40 px out at 20 degrees into a sector: power is 100 * 40 / 50 = 80, and
        // (angle + 22) / 45 equals the sector since 20 + 22 < 45, so direction is sector + 1.
        for (int sector = 0; sector < 8; sector++) {
            double angle = Math.toRadians(sector * 45 + 20);
            touch(joystick, MotionEvent.ACTION_MOVE,
                    50 + (float) (40 * Math.cos(angle)), 50 - (float) (40 * Math.sin(angle)));
            assertEquals(MotionEvent.ACTION_MOVE + " " + (sector * 45 + 20) + " 80 " + (sector + 1),
                    reports.get(sector));
        }
        // Five px above centre gives angle 90 and power 10, under the dead zone of 20, so
        // direction 0.
        touch(joystick, MotionEvent.ACTION_DOWN, 50, 45);
        assertEquals(MotionEvent.ACTION_DOWN + " 90 10 0", reports.get(8));
        // 100 px below centre, past the 50 px radius, power is capped at 100; angle -90 becomes
        // 270, and (270 + 22) / 45 = 6 gives direction 7.
        touch(joystick, MotionEvent.ACTION_UP, 50, 150);
        assertEquals(MotionEvent.ACTION_UP + " 270 100 7", reports.get(9));
    }
}
