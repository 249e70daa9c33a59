/*
 * Checks MainActivity under Robolectric from the outside. Each test starts it through start(),
 * drives it with synthetic touches, menu actions and lifecycle calls, and reads the effects from
 * GL2JNILib's static fields, the vibrator shadow, ShadowLog lines and the view tree. resetEmulator
 * puts GL2JNILib's fields to volume -1 and paused true, so an asserted change proves the activity
 * made it. MainActivity's own static fields are not reset here, so tests set them before use or
 * read them only after start.
 */
package com.mivavel.Super_.Mario.Versus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.adeco.adsdk.app.OverlayActivity;
import com.van.fceux.GL2JNILib;
import com.van.fceux.GL2JNIView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void resetEmulator() {
        GL2JNILib.held.clear();
        GL2JNILib.volume = -1;
        GL2JNILib.paused = true;
        GL2JNILib.slot = null;
    }

    private ActivityController<MainActivity> controller;

    /**
     * setup() runs the activity through create, start and resume, and idling the main looper then
     * runs the work those posted. controller is kept so a test can later destroy this activity.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * The event goes straight to the view, so x and y are in its own coordinates and no parent
     * sees it.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void press(Activity activity, int id, int action) {
        View view = activity.findViewById(id);
        touch(view, action, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private static void select(Activity activity, int id) {
        menu(activity).performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The length of the vibration since the last call, 0 for none. */
    private static long vibration(Activity activity) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
        ShadowVibrator shadow = shadowOf(vibrator);
        // A 125 ms vibration read once gives 125. A second call with no new vibration gives 0,
        // because cancel() stopped the first.
        long length = shadow.isVibrating() ? shadow.getMilliseconds() : 0;
        vibrator.cancel();
        return length;
    }

    /**
     * A TreeSet compares equal to GL2JNILib.held by its elements alone, so held(3, 9) matches a
     * set that got 9 before 3.
     */
    private static TreeSet<Integer> held(Integer... buttons) {
        return new TreeSet<>(Arrays.asList(buttons));
    }

    private static int logs(String tag, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // This is a prefix test: the trailing space in "open_1 " keeps it from also counting
            // an "open_10 ..." line.
            if (item.msg.startsWith(text)) count++;
        }
        return count;
    }

    /** Waits for the interstitial timer's first run, which comes at once on its own thread. */
    private static int timersFirstInterstitial() throws InterruptedException {
        // Polls every 20 ms in real time for up to 5 s, because the timer's thread is not the
        // looper that ShadowLooper idles. It returns 0 if that time passes without a request.
        long until = System.currentTimeMillis() + 5000;
        while (logs("Interstitial", "interstitial request") == 0 && System.currentTimeMillis() < until) Thread.sleep(20);
        return logs("Interstitial", "interstitial request");
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startCopiesTheRomAndShowsTheGame() throws Exception {
        MainActivity activity = start();

        File copy = new File(Environment.getExternalStorageDirectory(), "Nes/" + activity.getPackageName() + "/game.nes");
        byte[] rom;
        try (InputStream in = activity.getAssets().open("game.nes")) {
            rom = in.readAllBytes();
        }
        assertArrayEquals(rom, Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getPath(), MainActivity.game);
        assertTrue(MainActivity.strAutoSaveFile.contains("/Android/data/" + activity.getPackageName() + "/game.nes_"));

        ViewGroup container = (ViewGroup) activity.findViewById(R.id.gameContainer);
        assertSame(activity.mView, container.getChildAt(0));
        View banner = activity.findViewById(485147594);
        // The banner's height is 50 dp in pixels, for example 100 at density 2.
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), banner.getLayoutParams().height);
        // EventTracker.sendEvent logs the event name, a space and the tags, so "open_1 " matches
        // the first launch's event only.
        assertEquals(1, logs("EventTracker", "open_1 "));
        assertTrue(visible(activity, R.id.relativeLayoutJoystick));
        assertFalse(visible(activity, R.id.relativeLayoutButton));
        assertEquals(150, GL2JNILib.volume);
        assertEquals(1, timersFirstInterstitial());
    }

    @Test
    public void keypadPressesAndReleasesEmulatorButtons() {
        MainActivity activity = start();
        // Each row pairs a keypad view with the emulator button it holds. The numbers do not
        // follow view order: button3 holds 5 and button4 holds 3.
        int[][] table = {{R.id.button1, 1}, {R.id.button2, 2}, {R.id.button3, 5}, {R.id.button4, 3},
                {R.id.button5, 9}, {R.id.button6, 7}, {R.id.button7, 12}, {R.id.button8, 11}};
        for (int[] row : table) {
            press(activity, row[0], MotionEvent.ACTION_DOWN);
            assertEquals(held(row[1]), GL2JNILib.held);
            // Each press vibrates for 125 ms and each release for none. Because vibration() clears
            // in between, the 0 after release is from the release alone.
            assertEquals(125, vibration(activity));
            press(activity, row[0], MotionEvent.ACTION_UP);
            assertEquals(held(), GL2JNILib.held);
            assertEquals(0, vibration(activity));
        }
    }

    @Test
    public void everyFifthPressOfButton1ShowsAnInterstitial() throws Exception {
        MainActivity activity = start();
        // Taking the timer's first request beforehand keeps it out of the counts below, which must
        // then change only on presses 5 and 10.
        timersFirstInterstitial();
        for (int count = 1; count <= 10; count++) {
            int before = logs("Interstitial", "interstitial request");
            press(activity, R.id.button1, MotionEvent.ACTION_DOWN);
            press(activity, R.id.button1, MotionEvent.ACTION_UP);
            assertEquals("press " + count, count % 5 == 0 ? before + 1 : before, logs("Interstitial", "interstitial request"));
        }
    }

    @Test
    public void joystickHoldsItsDirectionsButtonsAndReleasesThem() {
        MainActivity activity = start();
        View joystick = activity.findViewById(R.id.joystickView);
        float cx = joystick.getWidth() / 2f, cy = joystick.getHeight() / 2f;

        // The pad's left edge, then a drag to the up-left diagonal
        touch(joystick, MotionEvent.ACTION_DOWN, 0, cy);
        // An offset of (-cx, 0) gives angle -90°, direction 1, which holds button 9.
        assertEquals(held(9), GL2JNILib.held);
        touch(joystick, MotionEvent.ACTION_MOVE, cx / 4, cy / 4);
        // On a square view the move's offset is (-3cx/4, -3cy/4), giving angle -45° and direction
        // 2, which adds button 3 to button 9.
        assertEquals(held(3, 9), GL2JNILib.held);
        touch(joystick, MotionEvent.ACTION_UP, cx / 4, cy / 4);
        assertEquals(held(), GL2JNILib.held);
        // The joystick vibrates on release, not on press: the loop below reads 0 after each down
        // and 125 after each up.
        assertEquals(125, vibration(activity));

        // Directions 1 to 8 clockwise from the left, each released before the next
        TreeSet<?>[] expected = {held(9), held(3, 9), held(3), held(3, 5), held(5), held(5, 7), held(7), held(7, 9)};
        for (int direction = 1; direction <= 8; direction++) {
            // Direction d sits at (d - 1) × 45 - 90 degrees, and the point is half the radius out,
            // with y subtracted because screen y grows down. For example, d = 3 gives 0°, straight
            // up, at (cx, cy / 2).
            double angle = Math.toRadians((direction - 1) * 45 - 90);
            float x = cx + (float) Math.sin(angle) * cx / 2, y = cy - (float) Math.cos(angle) * cy / 2;
            touch(joystick, MotionEvent.ACTION_DOWN, x, y);
            // Diagonals hold both neighbouring buttons: direction 4, up-right, holds 3 and 5.
            assertEquals("direction " + direction, expected[direction - 1], GL2JNILib.held);
            assertEquals(0, vibration(activity));
            touch(joystick, MotionEvent.ACTION_UP, x, y);
            assertEquals(held(), GL2JNILib.held);
            assertEquals(125, vibration(activity));
        }
    }

    @Test
    public void restartPutsAFreshEmulatorViewInTheContainer() {
        MainActivity activity = start();
        // Cleared first so the assertTrue below proves the restart set it.
        MainActivity.resetGame = false;
        GL2JNIView before = activity.mView;

        activity.findViewById(R.id.restart).performClick();

        assertTrue(MainActivity.resetGame);
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.gameContainer);
        // A single child, the new mView, shows the old view was taken out rather than left beside
        // it.
        assertEquals(1, container.getChildCount());
        assertSame(activity.mView, container.getChildAt(0));
        assertNotSame(before, activity.mView);
    }

    @Test
    public void settingsMenuTogglesAndStoresTheSettings() {
        MainActivity activity = start();
        Menu menu = menu(activity);

        // Each select toggles one setting from its launch state, where vibration, sound and
        // joystick control are all on.
        select(activity, R.id.vibro);
        assertFalse(menu.findItem(R.id.vibro).isChecked());
        assertFalse(activity.canVibrate());
        // button2 stays held after these downs, since no up is sent; only the vibration is
        // checked.
        press(activity, R.id.button2, MotionEvent.ACTION_DOWN);
        assertEquals(0, vibration(activity));
        select(activity, R.id.vibro);
        assertTrue(activity.canVibrate());
        press(activity, R.id.button2, MotionEvent.ACTION_DOWN);
        assertEquals(125, vibration(activity));

        select(activity, R.id.sound);
        assertFalse(menu.findItem(R.id.sound).isChecked());
        assertFalse(activity.enabledSound());
        assertEquals(0, GL2JNILib.volume);
        select(activity, R.id.sound);
        assertTrue(activity.enabledSound());
        assertEquals(150, GL2JNILib.volume);

        select(activity, R.id.controlButtons);
        assertTrue(menu.findItem(R.id.controlButtons).isChecked());
        assertTrue(visible(activity, R.id.relativeLayoutButton));
        assertFalse(visible(activity, R.id.relativeLayoutJoystick));
        select(activity, R.id.controlJoystick);
        assertTrue(menu.findItem(R.id.controlJoystick).isChecked());
        assertTrue(visible(activity, R.id.relativeLayoutJoystick));
        // isShown is false when this view or any ancestor is not visible, a stricter check than
        // visible(), which reads only the view's own flag.
        assertFalse(activity.findViewById(R.id.relativeLayoutButton).isShown());
    }

    @Test
    public void storedSettingsAreReadBackOnTheNextLaunch() {
        MainActivity first = start();
        select(first, R.id.vibro);
        select(first, R.id.sound);
        select(first, R.id.controlButtons);
        // Destroying ends the first activity, while within this one test the toggled settings stay
        // stored for the second start.
        controller.pause().stop().destroy();
        // Reset so that the 0 read after the second start comes from the stored sound setting, not
        // from the first activity.
        GL2JNILib.volume = -1;

        MainActivity activity = start();
        assertEquals(0, GL2JNILib.volume);
        assertTrue(visible(activity, R.id.relativeLayoutButton));
        assertFalse(visible(activity, R.id.relativeLayoutJoystick));
        press(activity, R.id.button1, MotionEvent.ACTION_DOWN);
        assertEquals(0, vibration(activity));

        Menu menu = menu(activity);
        select(activity, R.id.action);
        assertFalse(menu.findItem(R.id.vibro).isChecked());
        assertFalse(menu.findItem(R.id.sound).isChecked());
        assertTrue(menu.findItem(R.id.controlButtons).isChecked());
    }

    @Test
    public void backStartsTheOverlayAndFinishes() {
        MainActivity activity = start();

        activity.onBackPressed();

        // Robolectric records the started intent instead of launching it, so only its class name
        // is compared.
        assertEquals(OverlayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultsForRequestCodes1And2UnpauseTheEmulator() {
        MainActivity activity = start();
        // Set before the results so the slot handed to GL2JNILib.setPause can be checked.
        MainActivity.saveStateSlot = "3";

        // Request code 3 leaves the emulator paused, as resetEmulator left it.
        activity.onActivityResult(3, Activity.RESULT_OK, null);
        assertTrue(GL2JNILib.paused);
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertFalse(GL2JNILib.paused);
        assertEquals("3", GL2JNILib.slot);
        // Paused again so that code 2's unpausing shows.
        GL2JNILib.paused = true;
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        assertFalse(GL2JNILib.paused);
    }

    @Test
    public void closeDestroysTheBannerAndCancelsTheTimer() throws Exception {
        MainActivity activity = start();

        controller.pause().stop().destroy();

        assertEquals(1, logs("BannerView", "banner destroyed"));
        // timerFull is private, so it is read by reflection.
        Field field = MainActivity.class.getDeclaredField("timerFull");
        field.setAccessible(true);
        // cancel() answers false when the task was already cancelled
        assertFalse(((TimerTask) field.get(activity)).cancel());
    }

    @Test
    public void conversionIsSentOnLaunches3And6() {
        // Six launches in one test count up from 1, so launch N logs open_N and only launches 3
        // and 6 send CONVERSION. For example, launch 4 gives 4 % 3 = 1, so none is expected.
        for (int launch = 1; launch <= 6; launch++) {
            // Cleared each time so the counts are for this launch alone.
            ShadowLog.clear();
            start();
            controller.pause().stop().destroy();
            assertEquals(1, logs("EventTracker", "open_" + launch + " "));
            assertEquals("launch " + launch, launch % 3 == 0 ? 1 : 0, logs("EventTracker", "CONVERSION "));
        }
    }

    @Test
    public void romIsCopiedOnTheFirstStartOnlyAndNamesTheAutosave() throws Exception {
        MainActivity activity = start();
        String firstName = MainActivity.strAutoSaveFile;
        // The copy is overwritten with three other bytes, so a second copy on the next start would
        // show.
        byte[] other = {(byte) 0x80, (byte) 0xFF, 1};
        try (FileOutputStream out = new FileOutputStream(MainActivity.game)) {
            out.write(other);
        }
        controller.pause().stop().destroy();

        start();

        // The file still holds the three bytes, so the second start did not copy the asset again.
        assertArrayEquals(other, Files.readAllBytes(new File(MainActivity.game).toPath()));
        CRC32 crc = new CRC32();
        crc.update(other);
        // The autosave name ends with the CRC-32 of the file as it is now, computed here with
        // java.util.zip.CRC32 over the same three bytes.
        assertTrue(MainActivity.strAutoSaveFile.endsWith("/game.nes_" + crc.getValue() + ".autosave"));
        assertFalse(firstName.equals(MainActivity.strAutoSaveFile));
    }
}
