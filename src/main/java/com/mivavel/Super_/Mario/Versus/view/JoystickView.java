/*
 * Turns a touch into a knob offset from the pad's centre, clamped to the pad's radius, which
 * onDraw draws and the repeat Runnable reports. onTouchEvent writes knobX and knobY, then runs
 * repeat at once. repeat derives angle, power and direction from those same fields and reposts
 * itself. Each touch event first removes the pending post, so only one chain runs at a time, and
 * release zeroes the offset and ends the chain.
 */
package com.mivavel.Super_.Mario.Versus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round pad with a knob. While the pad is held, the listener hears the knob's angle (degrees
 * clockwise from up), power (percent of the pad's radius) and direction: 1 left, 2 up-left, 3 up,
 * 4 up-right, 5 right, 6 down-right, 7 down, 8 down-left. On release it hears direction 0 once.
 */
public class JoystickView extends View {

    public interface OnJoystickMoveListener {
        void onValueChanged(int angle, int power, int direction);
    }

    private final Paint padPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnJoystickMoveListener listener;
    private long repeatInterval;
    // The knob's offset from the pad's centre, in pixels
    private float knobX, knobY;

    /**
     * Reports the current value, then again every repeatInterval ms until release.
     */
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            // atan2(x, -y) puts 0° at up and grows clockwise because screen y grows downward: an
            // offset of (r, 0) gives 90° and (-r, 0) gives -90°. A touch at the exact centre gives
            // atan2(+0, -0), which is 180°, so direction 7 with power 0.
            double angle = Math.toDegrees(Math.atan2(knobX, -knobY));
            int power = (int) Math.round(100 * Math.hypot(knobX, knobY) / radius());
            // 45° sectors clockwise, sector 1 centred on the left (-90°)
            int direction = (int) (((angle + 360 + 90 + 22.5) % 360) / 45) + 1;
            // The +360 keeps the sum positive for %, so direction is always 1 to 8. For example,
            // up (0°) gives 472.5 % 360 = 112.5, divided by 45 is 2.5, truncated to 2, plus 1 = 3.
            if (listener != null) listener.onValueChanged((int) Math.round(angle), power, direction);
            postDelayed(this, repeatInterval);
        }
    };

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        padPaint.setColor(Color.LTGRAY);
        knobPaint.setColor(Color.rgb(30, 60, 160));
    }

    public void setOnJoystickMoveListener(OnJoystickMoveListener listener, long repeatInterval) {
        this.listener = listener;
        this.repeatInterval = repeatInterval;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, padPaint);
        canvas.drawCircle(getWidth() / 2f + knobX, getHeight() / 2f + knobY, r / 3, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        removeCallbacks(repeat);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                knobX = event.getX() - getWidth() / 2f;
                knobY = event.getY() - getHeight() / 2f;
                // The knob is held inside the pad
                float distance = (float) Math.hypot(knobX, knobY), r = radius();
                // Scaling both offsets by r / distance keeps the direction. With r = 100, an
                // offset of (160, 0) becomes (100, 0), so power tops out at 100.
                if (distance > r) {
                    knobX *= r / distance;
                    knobY *= r / distance;
                }
                repeat.run();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                knobX = 0;
                knobY = 0;
                if (listener != null) listener.onValueChanged(0, 0, 0);
                break;
        }
        invalidate();
        // Returning true for ACTION_DOWN is what makes the later MOVE and UP events of the gesture
        // come to this view.
        return true;
    }
}
