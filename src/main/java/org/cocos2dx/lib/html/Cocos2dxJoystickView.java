package org.cocos2dx.lib.html;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An on-screen joystick. Each touch down, move and up is reported to the listener as the angle of
 * the finger from the centre, its distance as a percentage of the radius, and one of eight
 * directions.
 */
public class Cocos2dxJoystickView extends View {

    public interface OnJoystickMoveListener {
        /**
         * @param action    the touch action, MotionEvent.ACTION_DOWN, ACTION_MOVE or ACTION_UP
         * @param angle     degrees counter-clockwise from the right, 0 to 359
         * @param power     distance from the centre as a percentage of the radius, at most 100
         * @param direction 0 in the dead zone, else 1 right and on counter-clockwise in 45-degree
         *                  sectors to 8 down-right
         */
        void onValueChanged(int action, int angle, int power, int direction);
    }

    /** Within this percentage of the radius from the centre, no direction is reported. */
    private static final int DEAD_ZONE_POWER = 20;

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnJoystickMoveListener listener;

    /** Knob offset from the centre, in pixels. */
    private float knobX;
    private float knobY;

    public Cocos2dxJoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(Color.rgb(96, 104, 112));
        knobPaint.setColor(Color.rgb(64, 160, 255));
    }

    public void setOnJoystickMoveListener(OnJoystickMoveListener listener) {
        this.listener = listener;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    /** Maps an angle and a power to the direction the listener is given. */
    static int direction(int angle, int power) {
        if (power < DEAD_ZONE_POWER) {
            return 0;
        }
        return ((angle + 22) / 45) % 8 + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A cancelled touch ends as a lift does, so no direction key stays held.
        if (action == MotionEvent.ACTION_CANCEL) {
            action = MotionEvent.ACTION_UP;
        }
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP) {
            return true;
        }
        float radius = radius();
        float dx = event.getX() - getWidth() / 2f;
        float dy = getHeight() / 2f - event.getY();
        double distance = Math.hypot(dx, dy);

        int angle = (int) Math.round(Math.toDegrees(Math.atan2(dy, dx)));
        if (angle < 0) {
            angle += 360;
        }
        angle %= 360;
        int power = radius > 0 ? (int) Math.min(100, Math.round(100 * distance / radius)) : 0;

        if (action == MotionEvent.ACTION_UP) {
            knobX = 0;
            knobY = 0;
        } else {
            // The knob's centre stays within two thirds of the radius, so the knob stays inside.
            double limit = radius * 2 / 3;
            double scale = distance > limit ? limit / distance : 1;
            knobX = (float) (dx * scale);
            knobY = (float) (-dy * scale);
        }
        invalidate();

        if (listener != null) {
            listener.onValueChanged(action, angle, power, direction(angle, power));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = radius();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawCircle(centerX, centerY, radius, basePaint);
        canvas.drawCircle(centerX + knobX, centerY + knobY, radius / 3, knobPaint);
    }
}
