/*
 * Runs an NES emulator screen. On creation it copies the bundled ROM from assets to external
 * storage if the file is absent, then reads it back to compute a CRC32 that becomes part of the
 * autosave file name. It then builds a GL view for the emulator inside the game container.
 * On-screen keypad buttons and a joystick both turn touches into press and release calls on the
 * renderer's native library object, and a stored preference decides which of the two is visible.
 * Vibration, sound and control type live in the activity's private SharedPreferences and are
 * applied at start and from the options menu. Banner and interstitial ads, launch and press
 * counters for analytics events, and a repeating timer run alongside; onDestroy tears down the
 * banner views and the timer.
 */
package com.mivavel.Super_.Mario.Versus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.adeco.adsdk.ads.Interstitial;
import com.adeco.adsdk.app.OverlayActivity;
import com.adeco.adsdk.model.AdParameters;
import com.adeco.adsdk.widget.BannerView;
import com.adeco.analytics.EventTracker;
import com.mivavel.Super_.Mario.Versus.view.JoystickView;
import com.van.fceux.GL2JNILib;
import com.van.fceux.GL2JNIView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ActionBarActivity implements View.OnTouchListener, View.OnClickListener, Interstitial.InterstitialListener {

    static {
        // The library is loaded in the static initialiser, so it is in place before any instance
        // code of this class runs.
        System.loadLibrary("nes");
    }

    /**
     * Holds the current emulator view; onClick replaces it with a new instance, and every input
     * handler reaches the renderer through this field each time rather than through a cached
     * reference.
     */
    GL2JNIView mView;
    private Vibrator vibrator;
    private Menu menu;
    /**
     * Fixed view ids that let addBanner and onDestroy find the banner and its wrapping layout
     * again later.
     */
    private static final int BANNER_ID = 485147594;
    private static final int LAYOUT_ID = 838572345;
    /**
     * Interval between timer-driven interstitials in milliseconds: 120 * 1000 = 120000, two
     * minutes.
     */
    private static final int TIMEOUT_FULL = 120 * 1000;
    /**
     * SharedPreferences keys for the app-launch counter and the button1 press counter.
     */
    private static final String COUNT_START = "countStart";
    private static final String COUNT_BUTTON_START = "countButtonStart";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so an
     * older activity being destroyed does not wipe a newer one's reference.
     */
    public static MainActivity sInstance = null;

    /**
     * Passed to setPause when an activity result with request code 1 or 2 comes back.
     */
    public static String saveStateSlot = "";
    /**
     * Built in onCreate as an autosave path that includes the ROM's CRC32; it keeps its former
     * value if reading the ROM throws.
     */
    public static String strAutoSaveFile = "";

    public static boolean resetGame = true;
    public static boolean loadAutoSave = false;


    private JoystickView joystick;

    /**
     * Milliseconds handed to every vibrate call; it is static and set to 0 when vibration is
     * turned off, so the calls stay in place with a zero duration.
     */
    private static int VIBRO_DURATION = 125;

    /**
     * Volume passed to changeVolume when sound is on; 0 is passed when it is off.
     */
    private static int SOUND_VALUE = 150;

    /**
     * Preference keys; all three default to true when absent, so a first start has vibration,
     * sound and joystick control on.
     */
    private static String TAG_VIBRO = "tag_vibro";
    private static String TAG_SOUND = "tag_sound";
    private static String TAG_TYPE_CONTROL = "type_control";

    private SharedPreferences sPref;
    /**
     * Static copy of the ROM path, set alongside sNesFile in onCreate.
     */
    public static String game = "";
    public  String sNesFile;
    private BannerView bannerView;
    private  ViewGroup gameContainer;
    private TimerTask timerFull;
    private Timer timer;

    private AlertDialog controlDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        // The task only calls showInterstitial; the timer below decides when.
        timerFull = new TimerTask() {
            public void run() {
                showInterstitial();
            }
        };

            timer = new Timer();
            // The first interstitial is requested at once (delay 0), then again every TIMEOUT_FULL
            // ms. The task runs on the Timer's own thread, not the UI thread, and onDestroy
            // cancels it and the Timer.
            timer.schedule(timerFull, 0, TIMEOUT_FULL);

        // The ROM lives in a directory named after the package under <external storage>/Nes, and
        // the file is always called game.nes.
        String nesDir = Environment.getExternalStorageDirectory() + "/Nes/" + getPackageName();
        sNesFile = nesDir + "/game.nes";
        game = sNesFile;
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        try {
            File file = new File(sNesFile);

            // Copy the bundled ROM to external storage on first start
            if(!file.exists()) {
                File d = new File(nesDir);
                // mkdirs also creates missing parent directories; its result is not checked, so a
                // failure shows up as an exception from FileOutputStream and is caught below.
                if(!d.exists())d.mkdirs();

                InputStream is = getAssets().open("game.nes");
                OutputStream os = new FileOutputStream(file);
                byte[] b = new byte[1024];

                // The copy runs in 1024-byte chunks, and read returns the count actually filled,
                // so a partial last chunk is written with exactly that many bytes. For example, a
                // 40976-byte ROM takes 40 full chunks and one of 16.
                int count = -1;
                while((count = is.read(b)) != -1)
                    os.write(b, 0, count);
                os.close();
                is.close();
            }


            // Both buffers are sized from the file length cast to int, because the whole ROM is
            // held in memory at once.
            long fileLength = file.length();
            byte[] data = new byte[(int) fileLength];
            int[] temp = new int[(int) fileLength];
            FileInputStream fileInputStream = new FileInputStream(sNesFile);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            bufferedInputStream.read(data);
            // Each byte is widened to int with its sign, so a byte 0xFF becomes -1 in temp, not
            // 255; crc32 receives these signed values.
            for(int i =0; i< data.length; i++)
            {
                temp[i] = data[i];
            }

            long  crc32 = GL2JNILib.crc32(temp);
            bufferedInputStream.close();
            fileInputStream.close();

            // Example: for a ROM at <external storage>/Nes/<package>/game.nes with CRC32 12345,
            // the name part is game.nes and the path becomes <external
            // storage>/Android/data/<package>/game.nes_12345.autosave.
            String strFileNameOnly = sNesFile.substring(sNesFile.lastIndexOf('/') + 1);
            strAutoSaveFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() +
                    "/" + strFileNameOnly + "_" + crc32 + ".autosave";
        }catch (Exception e)
        {
            // Any failure in copying, reading or checksumming is only printed; setup goes on and
            // the layout is still built.
            e.printStackTrace();
        }



        // setContentView must come before addBanner, initJoystick and the findViewById calls
        // below, because they all look up views in this layout.
        setContentView(R.layout.main);
        // Banner parameters come from string resources; getInterstitialParams builds the
        // interstitial's parameters from the same identifiers with a different placement.
        AdParameters params = new AdParameters.Builder()
                .setAppKey(getString(R.string.app_key))
                .setPlacementKey(getString(R.string.placement))
                .setPublisherId(getString(R.string.user_id))
                .setAffId(getString(R.string.aff_id))
                .setMarket(getString(R.string.market))
                .setCreatedDate(getString(R.string.created_date))
                .setSize(AdParameters.AdSize.BANNER_320x50)
                .build();
        addBanner(params, this);
        // trackEvents also assigns sPref, which onTouch reads on button1 presses, so it has to run
        // before any touch can arrive.
        trackEvents();
        initJoystick();
        // Only one control layout is shown, chosen from the stored preference, with the joystick
        // used when nothing is stored.
        if(typeControlJoystick()) {
            showJoystick();
        } else {
            showKeypad();
        }

        // The GL view is created here, and the touch and joystick handlers below call into its
        // renderer.
        mView = new GL2JNIView(getApplication());
        gameContainer = (ViewGroup) findViewById(R.id.gameContainer);
        gameContainer.addView(mView);

        // The eight game buttons use touch listeners so press and release arrive separately; the
        // restart button uses a plain click listener.
        Button btn = (Button) findViewById(R.id.button1);
        btn.setOnTouchListener(this);

        btn = (Button) findViewById(R.id.button2);
        btn.setOnTouchListener(this);

        btn = (Button) findViewById(R.id.button3);
        btn.setOnTouchListener(this);

        btn = (Button) findViewById(R.id.button4);
        btn.setOnTouchListener(this);

        btn = (Button) findViewById(R.id.button5);
        btn.setOnTouchListener(this);

        btn = (Button) findViewById(R.id.button6);
        btn.setOnTouchListener(this);

        btn = (Button) findViewById(R.id.button7);
        btn.setOnTouchListener(this);

        btn = (Button) findViewById(R.id.button8);
        btn.setOnTouchListener(this);

        btn = (Button) findViewById(R.id.restart);
        btn.setOnClickListener(this);

        // Stored settings are applied to the shared vibration duration and to the new renderer's
        // volume.
        if(!canVibrate()) {
            VIBRO_DURATION = 0;
        } else {
            VIBRO_DURATION = 125;
        }
        if(!enabledSound()) {
            mView.mRenderer.mGL2JNILib.changeVolume(0);
        } else {
            mView.mRenderer.mGL2JNILib.changeVolume(SOUND_VALUE);
        }
    }
    private void initDialogControl() {

        final CharSequence[] items = {" Joystick ", " Keypad "};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select The Difficulty Level");

        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        showJoystick();
                        typeControlJoystick(true);
                        break;
                    case 1:
                        showKeypad();
                        typeControlJoystick(false);
                        break;
                }
                controlDialog.dismiss();

            }
        });
        controlDialog = builder.create();
        controlDialog.show();
    }
    /**
     * The keypad and joystick layouts are switched as a pair, so exactly one of them is visible.
     */
    private void showKeypad() {
        findViewById(R.id.relativeLayoutButton).setVisibility(View.VISIBLE);
        findViewById(R.id.relativeLayoutJoystick).setVisibility(View.GONE);
    }

    private void showJoystick() {
        findViewById(R.id.relativeLayoutButton).setVisibility(View.GONE);
        findViewById(R.id.relativeLayoutJoystick).setVisibility(View.VISIBLE);
    }

    private void initJoystick() {
        joystick = (JoystickView) findViewById(R.id.joystickView);
        joystick.setOnJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {
            // Remembers which of the eight directions is held, so the release branch lifts exactly
            // those buttons; 0 means nothing is held.
            int currentDirection = 0;
            @Override
            public void onValueChanged(int angle, int power, int direction) {
                // Directions 1 to 8 press one button, or two for even values, which combine their
                // neighbours: 2 presses button3 and button9, the buttons of directions 3 and 1.
                // Each case returns before the release code runs.
                switch (direction) {
                    case 1:
                        mView.mRenderer.mGL2JNILib.button9TouchDown();
                        currentDirection = 1;
                        return;
                    case 2:
                        mView.mRenderer.mGL2JNILib.button3TouchDown();
                        mView.mRenderer.mGL2JNILib.button9TouchDown();
                        currentDirection = 2;
                        return;
                    case 3:
                        mView.mRenderer.mGL2JNILib.button3TouchDown();
                        currentDirection = 3;
                        return;
                    case 4:
                        mView.mRenderer.mGL2JNILib.button3TouchDown();
                        mView.mRenderer.mGL2JNILib.button5TouchDown();
                        currentDirection = 4;
                        return;
                    case 5:
                        mView.mRenderer.mGL2JNILib.button5TouchDown();
                        currentDirection = 5;
                        return;
                    case 6:
                        mView.mRenderer.mGL2JNILib.button7TouchDown();
                        mView.mRenderer.mGL2JNILib.button5TouchDown();
                        currentDirection = 6;
                        return;
                    case 7:
                        mView.mRenderer.mGL2JNILib.button7TouchDown();
                        currentDirection = 7;
                        return;
                    case 8:
                        mView.mRenderer.mGL2JNILib.button7TouchDown();
                        mView.mRenderer.mGL2JNILib.button9TouchDown();
                        currentDirection = 8;
                        return;

                }
                // Joystick released: let go of the buttons held for the last direction
                vibrator.vibrate(VIBRO_DURATION);
                // Example: after direction 4, this switch calls button3TouchUp and button5TouchUp
                // and resets currentDirection to 0. With nothing held it matches no case, though
                // the vibration above has already fired.
                switch (currentDirection) {
                    case 1:
                        mView.mRenderer.mGL2JNILib.button9TouchUp();
                        currentDirection = 0;
                        return;
                    case 2:
                        mView.mRenderer.mGL2JNILib.button3TouchUp();
                        mView.mRenderer.mGL2JNILib.button9TouchUp();
                        currentDirection = 0;
                        return;
                    case 3:
                        mView.mRenderer.mGL2JNILib.button3TouchUp();
                        currentDirection = 0;
                        return;
                    case 4:
                        mView.mRenderer.mGL2JNILib.button3TouchUp();
                        mView.mRenderer.mGL2JNILib.button5TouchUp();
                        currentDirection = 0;
                        return;
                    case 5:
                        mView.mRenderer.mGL2JNILib.button5TouchUp();
                        currentDirection = 0;
                        return;
                    case 6:
                        mView.mRenderer.mGL2JNILib.button7TouchUp();
                        mView.mRenderer.mGL2JNILib.button5TouchUp();
                        currentDirection = 0;
                        return;
                    case 7:
                        mView.mRenderer.mGL2JNILib.button7TouchUp();
                        currentDirection = 0;
                        return;
                    case 8:
                        mView.mRenderer.mGL2JNILib.button7TouchUp();
                        mView.mRenderer.mGL2JNILib.button9TouchUp();
                        currentDirection = 0;
                        return;

                }
            }
        }, 100L);
    }
    /**
     * The stored launch count (1 when absent) names an open_N event, every third launch also sends
     * a conversion event, and then the count is saved one higher. For example, on the third launch
     * the count is 3 and 3 % 3 == 0, so both events go out and 4 is stored.
     */
    private void trackEvents() {
        sPref = getPreferences(MODE_PRIVATE);
        int analyticsCount = sPref.getInt(COUNT_START, 1);
        Map<String, String> tags = new HashMap<>();
        tags.put("aff", getString(R.string.aff_id));
        tags.put("pub", getString(R.string.user_id));
        tags.put("app", "nes");
        tags.put("market", getString(R.string.market));
        tags.put("created_date", getString(R.string.created_date));
        if(analyticsCount % 3 == 0) {
            EventTracker.getInstance(getApplicationContext()).sendEvent(EventTracker.Event.CONVERSION, tags);
        }
        EventTracker.getInstance(getApplicationContext()).sendEvent("open_" + analyticsCount, tags);
        analyticsCount++;
        setStartCount(analyticsCount);
    }

    /**
     * commit writes synchronously, so the new count is on disk before the call returns.
     */
    private void setStartCount(int startCount) {
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(COUNT_START, startCount);
        ed.commit();
    }

    /**
     * Relies on sPref already being set, which trackEvents does in onCreate.
     */
    private void setStartButtonCount(int startCount) {
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(COUNT_BUTTON_START, startCount);
        ed.commit();
    }
    /**
     * Returns the banner wrapper if a view with LAYOUT_ID is already in the activity; otherwise it
     * returns a new, still detached LinearLayout with that id.
     */
    private synchronized static LinearLayout getLayout(Activity activity) {
        LinearLayout layout = (LinearLayout) activity.findViewById(LAYOUT_ID);
        if(layout == null) {
            layout = new LinearLayout(activity);
            layout.setId(LAYOUT_ID);
        }
        return layout;
    }
    /**
     * The work is posted to the UI thread, where view changes must happen. An existing banner with
     * BANNER_ID is destroyed and the wrapper emptied first, so a repeat call replaces the banner
     * instead of adding a second one.
     */
    public static void addBanner(final AdParameters params, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout layout = getLayout(activity);
                BannerView view = (BannerView)layout.findViewById(BANNER_ID);
                if(view != null) view.destroy();

                layout.removeAllViews();

                BannerView mainBannerView = new BannerView(activity);
                mainBannerView.setId(BANNER_ID);
                mainBannerView.loadAd(params);

                Resources r = activity.getResources();
                // The ad size's height is in dp and is converted with the display density, so 50
                // dp at density 2.0 becomes 100 px; the width fills the parent.
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, params.getSize().getHeight(), r.getDisplayMetrics());
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) px);
                lparams.gravity = Gravity.BOTTOM;

                layout.addView(mainBannerView, lparams);
                LinearLayout.LayoutParams lFrameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lFrameParams.gravity = Gravity.BOTTOM;

                // The wrapper is added over the main layout and fills the content area, with
                // bottom gravity on both it and the banner.
                activity.addContentView(layout, lFrameParams);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Request codes 1 and 2 both resume emulation with the current saveStateSlot; other codes
        // are ignored.
        if(requestCode == 1 || requestCode == 2)
        {
            mView.mRenderer.mGL2JNILib.setPause(false, saveStateSlot);
        }
    }
    /**
     * Only ACTION_DOWN and ACTION_UP are acted on, and returning true for every event claims the
     * whole touch sequence for the button.
     */
    public boolean onTouch(View v, MotionEvent event) {

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                switch(v.getId()) {
                    case R.id.button1:
                        // Counts button1 presses in preferences, starting from 1 when absent. An
                        // interstitial is shown when the count is a multiple of 5, so on the 5th,
                        // 10th and later multiples, and the count is saved one higher before the
                        // press reaches the emulator.
                        int startCountButton = sPref.getInt(COUNT_BUTTON_START, 1);
                        if(startCountButton % 5 == 0) {
                            showInterstitial();
                        }
                        startCountButton++;
                        setStartButtonCount(startCountButton);
                        mView.mRenderer.mGL2JNILib.button1TouchDown();
                        vibrator.vibrate(VIBRO_DURATION);
                        break;

                    case R.id.button2:
                        mView.mRenderer.mGL2JNILib.button2TouchDown();
                        vibrator.vibrate(VIBRO_DURATION);
                        break;

                    // Keypad view ids differ from the library's button numbers: button5, button6,
                    // button3 and button4 press button9, button7, button5 and button3, the same
                    // calls joystick directions 1, 7, 5 and 3 make.
                    case R.id.button5:
                        mView.mRenderer.mGL2JNILib.button9TouchDown();
                        vibrator.vibrate(VIBRO_DURATION);
                        break;

                    case R.id.button6:
                        mView.mRenderer.mGL2JNILib.button7TouchDown();
                        vibrator.vibrate(VIBRO_DURATION);
                        break;

                    case R.id.button3:
                        mView.mRenderer.mGL2JNILib.button5TouchDown();
                        vibrator.vibrate(VIBRO_DURATION);
                        break;

                    case R.id.button4:
                        mView.mRenderer.mGL2JNILib.button3TouchDown();
                        vibrator.vibrate(VIBRO_DURATION);
                        break;

                    case R.id.button8:
                        mView.mRenderer.mGL2JNILib.button11TouchDown();
                        vibrator.vibrate(VIBRO_DURATION);
                        break;

                    case R.id.button7:
                        mView.mRenderer.mGL2JNILib.button12TouchDown();
                        vibrator.vibrate(VIBRO_DURATION);
                        break;
                }
                break;


            // Release mirrors the press mapping above, without vibrating.
            case MotionEvent.ACTION_UP:
                switch(v.getId()) {
                    case R.id.button1:
                        mView.mRenderer.mGL2JNILib.button1TouchUp();
                        break;

                    case R.id.button2:
                        mView.mRenderer.mGL2JNILib.button2TouchUp();
                        break;

                    case R.id.button5:
                        mView.mRenderer.mGL2JNILib.button9TouchUp();
                        break;

                    case R.id.button6:
                        mView.mRenderer.mGL2JNILib.button7TouchUp();
                        break;

                    case R.id.button3:
                        mView.mRenderer.mGL2JNILib.button5TouchUp();
                        break;

                    case R.id.button4:
                        mView.mRenderer.mGL2JNILib.button3TouchUp();
                        break;

                    case R.id.button8:
                        mView.mRenderer.mGL2JNILib.button11TouchUp();
                        break;

                    case R.id.button7:
                        mView.mRenderer.mGL2JNILib.button12TouchUp();
                        break;
                }
                break;
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        vibrator.vibrate(VIBRO_DURATION);
        // Restart sets resetGame before the new GL view is created, then swaps the old view out of
        // the container; reassigning mView sends later input to the new renderer.
        resetGame = true;
        gameContainer.removeAllViews();
        mView = new GL2JNIView(getApplication());
        gameContainer.addView(mView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept so onOptionsItemSelected can change the check state of items other than the one
        // selected.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Selecting R.id.action brings the check marks in line with the stored settings and
            // shows the matching control layout again; vibration and sound checks are only cleared
            // here, never set.
            case R.id.action:
                if(!canVibrate()) {
                    menu.findItem(R.id.vibro).setChecked(false);
                }
                if(!enabledSound()) {
                    menu.findItem(R.id.sound).setChecked(false);
                }
                if(!typeControlJoystick()) {
                    showKeypad();
                     menu.findItem(R.id.controlButtons).setChecked(true);
                } else {
                    showJoystick();
                     menu.findItem(R.id.controlJoystick).setChecked(true);
                }
                break;
            case R.id.vibro:
                // The preference is written as the inverse of the current check mark, then the
                // mark and VIBRO_DURATION are flipped to match. For example, a checked item stores
                // false, becomes unchecked and sets the duration to 0.
                canVibrate(!item.isChecked());
                if(item.isChecked()) {
                    item.setChecked(false);
                    VIBRO_DURATION = 0;
                } else {
                    item.setChecked(true);
                    VIBRO_DURATION = 125;
                }
                break;
            case R.id.sound:
                // Follows the same toggle pattern as vibration, setting the current renderer's
                // volume to 0 or SOUND_VALUE.
                enabledSound(!item.isChecked());
                if(item.isChecked()) {
                    mView.mRenderer.mGL2JNILib.changeVolume(0);
                    item.setChecked(false);
                } else {
                    mView.mRenderer.mGL2JNILib.changeVolume(SOUND_VALUE);
                    item.setChecked(true);
                }
                break;
            case R.id.controlButtons:
                item.setChecked(true);
                typeControlJoystick(false);
                showKeypad();
                break;
            case R.id.controlJoystick:
                item.setChecked(true);
                typeControlJoystick(true);
                showJoystick();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void canVibrate(Boolean canVibrate) {
        // Each accessor reloads the activity's own preferences into sPref, so it works even before
        // trackEvents has assigned it.
        sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(TAG_VIBRO, canVibrate);
        ed.commit();
    }

    public boolean canVibrate() {
        sPref = getPreferences(MODE_PRIVATE);
        return sPref.getBoolean(TAG_VIBRO, true);
    }
    public void typeControlJoystick(boolean joystick) {
        sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(TAG_TYPE_CONTROL, joystick);
        ed.commit();
    }

    public boolean typeControlJoystick() {
        sPref = getPreferences(MODE_PRIVATE);
        return sPref.getBoolean(TAG_TYPE_CONTROL, true);
    }

    public void enabledSound(Boolean enabled) {
        sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
                ed.putBoolean(TAG_SOUND, enabled);
                ed.commit();
    }

    public boolean enabledSound() {
        sPref = getPreferences(MODE_PRIVATE);
        return sPref.getBoolean(TAG_SOUND, true);
    }
    protected void onDestroy() {
        super.onDestroy();

        if(bannerView != null) {
            bannerView.destroy();
        }
        // The banner and its wrapper are found through their fixed ids, destroyed and emptied, and
        // the timer and its task are cancelled so no more interstitials fire for this activity.
        LinearLayout layout = (LinearLayout) findViewById(LAYOUT_ID);
        if(layout != null) {
            BannerView view = (BannerView)layout.findViewById(BANNER_ID);
            if(view != null) view.destroy();
            layout.removeAllViews();
        }
        if(timerFull != null)timerFull.cancel();
        if(timer != null)timer.cancel();
        if(sInstance == this)sInstance = null;

    }
    /**
     * Starts the overlay activity and then finishes this one.
     */
    private void showOverlay() {
        Intent intent = new Intent(this, OverlayActivity.class);
        startActivity(intent);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // By default super.onBackPressed finishes the activity, and the overlay is started after
        // that.
        super.onBackPressed();
        showOverlay();
    }

    /**
     * Builds a new interstitial on each call, whether from the timer task or the button1 counter,
     * with this activity as its listener.
     */
    private void showInterstitial(){
        Interstitial interstitial = new Interstitial(this, getInterstitialParams());
        interstitial.setListener(this);
        interstitial.showAd();
    }

    /**
     * Uses the same identifiers as the banner, but with the interstitial placement string and no
     * size.
     */
    private AdParameters getInterstitialParams() {
        return new AdParameters.Builder()
                .setAppKey(getString(R.string.app_key))
                .setPlacementKey(getString(R.string.placement_i))
                .setPublisherId(getString(R.string.user_id))
                .setAffId(getString(R.string.aff_id))
                .setMarket(getString(R.string.market))
                .setCreatedDate(getString(R.string.created_date))
                .build();
    }
    /**
     * Both load callbacks are empty, so nothing reacts to an interstitial loading or failing to
     * load.
     */
    @Override
    public void onAdLoaded(Interstitial interstitial) {

    }

    @Override
    public void onAdLoadFailed(Interstitial interstitial) {

    }
}
