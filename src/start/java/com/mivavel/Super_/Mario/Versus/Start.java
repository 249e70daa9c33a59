/*
 * Drives MainActivity by hand from standard input under Robolectric, one command a line, and
 * prints a status line after each. run starts the activity, takes a first picture, then loops over
 * lines. command dispatches each line to a touch, a click, a menu action, back, an activity result
 * or a picture. It then idles the main looper so posted work runs, and status reads GL2JNILib's
 * static fields and the vibrator and activity shadows. The qualifiers give a 360×640 dp screen at
 * xhdpi, 720×1280 pixels, and native graphics mode makes shot draw real pixels.
 */
package com.mivavel.Super_.Mario.Versus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.van.fceux.GL2JNILib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * The start: Robolectric plays Android's part. It starts MainActivity, writes a picture of the
 * screen to target/, then reads commands from standard input, one a line, and after each prints
 * what the emulator holds, its volume, pause and slot, the last vibration and any activity
 * started or finish. Commands: down ID [X Y], move ID X Y, up ID [X Y], click ID, menu ID, back,
 * result CODE, shot, quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private int shots;

    @Test
    public void run() throws Exception {
        // Sends Android log output, such as the path of each picture, to standard output between
        // the status lines.
        ShadowLog.stream = System.out;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        shot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // End of input also ends the loop but, unlike quit, does not destroy the activity.
        while ((line = in.readLine()) != null) {
            // An empty line splits to one empty word and is answered as an unknown command.
            String[] words = line.trim().split("\\s+");
            // A RuntimeException, such as a missing view or a bad number, only ends that command.
            // An IOException from shot leaves run.
            try {
                if (!command(words)) break;
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }

    /**
     * Returns false only for quit. An unknown command returns before the looper is idled and
     * prints no status.
     */
    private boolean command(String[] words) throws Exception {
        switch (words[0]) {
            case "down":
                touch(MotionEvent.ACTION_DOWN, words);
                break;
            case "move":
                touch(MotionEvent.ACTION_MOVE, words);
                break;
            case "up":
                touch(MotionEvent.ACTION_UP, words);
                break;
            case "click":
                view(words[1]).performClick();
                break;
            case "menu":
                Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
                bar.getMenu().performIdentifierAction(id(words[1]), 0);
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "result":
                // The request code comes from the command. The result is always RESULT_OK with no
                // data.
                activity.onActivityResult(Integer.parseInt(words[1]), Activity.RESULT_OK, null);
                break;
            case "shot":
                shot();
                break;
            case "quit":
                // quit prints its status straight after destroy, without idling the looper.
                controller.pause().stop().destroy();
                status();
                return false;
            default:
                System.out.println("unknown command: " + words[0]);
                return true;
        }
        ShadowLooper.idleMainLooper();
        status();
        return true;
    }

    /**
     * getIdentifier answers 0 for a name with no id resource.
     */
    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private View view(String name) {
        View view = activity.findViewById(id(name));
        if (view == null) throw new IllegalArgumentException("no view " + name);
        return view;
    }

    /** A touch in the view's own coordinates, at its centre when none are given. */
    private void touch(int action, String[] words) {
        View view = view(words[1]);
        // Both X and Y are needed. With only one coordinate given, the centre is used, e.g. (100,
        // 100) on a 200×200 view.
        float x = words.length > 3 ? Float.parseFloat(words[2]) : view.getWidth() / 2f;
        float y = words.length > 3 ? Float.parseFloat(words[3]) : view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Dispatching to the view itself skips the window and any parent's interception.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void status() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
        ShadowVibrator shadow = shadowOf(vibrator);
        StringBuilder line = new StringBuilder("held=" + GL2JNILib.held + " volume=" + GL2JNILib.volume
                + " paused=" + GL2JNILib.paused + " slot=" + GL2JNILib.slot
                + " vibration=" + (shadow.isVibrating() ? shadow.getMilliseconds() + "ms" : "none"));
        // Cancelling after reading means the next status reports only a vibration started since.
        vibrator.cancel();
        // getNextStartedActivity takes the intent off the shadow's queue, so each start is printed
        // once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) line.append(" started=").append(started.getComponent().getClassName());
        if (activity.isFinishing()) line.append(" finishing");
        System.out.println(line);
    }

    private void shot() throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // shots numbers the files screen-1.png, screen-2.png and so on. target/ must already
        // exist, or FileOutputStream throws.
        String file = "target/screen-" + (++shots) + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Log.i("Start", "picture of the screen: " + file);
    }
}
