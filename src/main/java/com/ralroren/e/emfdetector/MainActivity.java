/*
 * Turns magnetometer samples into a live field-strength display: each sensor event's three axes
 * become one magnitude, seven magnitudes are averaged, and each average is plotted on a scrolling
 * graph, printed in μT and mapped to one of eight LED images and a beep interval. The interval is
 * passed to a BeepSound thread, which is created anew whenever beeping starts because a Java
 * thread can be started only once. A button toggles the camera torch, and an ad banner is added
 * when the compass feature is reported. onResume registers the sensor, opens the camera and
 * prepares the beep thread, and onPause undoes each of these.
 */
package com.ralroren.e.emfdetector;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.text.DecimalFormat;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements SensorEventListener {
    public static String TAG = "MainActivity";
    private GraphView graph;
    private ImageButton flashBtn;
    private ImageButton soundBtn;
    /**
     * Replaced by a new instance on every resume and every switch-on of sound, so a stopped thread
     * is never started again.
     */
    private BeepSound beepSound;

    /**
     * Holds the averaged points shown on the graph; swapped for a fresh seeded series once graphX
     * passes 1000.
     */
    private LineGraphSeries<DataPoint> series;
    /**
     * Number of magnitudes already stored for the current block, cycling 0 to 6.
     */
    private int valCount = 0;
    private double[] blockReadings = new double[7];
    private double average =  0.0;
    /**
     * Must be zero when a block completes, because the averaging loop adds into it;
     * onSensorChanged resets it after each display.
     */
    private double sum = 0;
    /**
     * X position of the next plotted average; starting at 5 puts the first average after the seed
     * point at x = 0.
     */
    private double graphX = 5.0d;
    private Camera camera;
    private Camera.Parameters params;

    /**
     * Gap between beeps chosen by the current LED level, copied into the running thread by
     * setBeepRate.
     */
    private int sleepForMillis;
    boolean flash = false;
    ImageView LEDs;
    /**
     * Starts at -1 so the first computed level always differs from it and is applied.
     */
    private int ledLevel = -1;
    /**
     * User's sound choice; it survives onPause, so onResume starts beeping again when it is true.
     */
    private boolean sound;
    private SensorManager mSensorManager;
    boolean hasFlash;
    TextView readingText;
    /**
     * First set from the compass feature in onCreate, then overwritten in onResume by whether the
     * listener registered, before any button can be pressed.
     */
    private boolean hasMagneticFieldSensor;

    /**
     * Does nothing when no camera was opened, for example when permission was refused; otherwise
     * fetches fresh parameters from the camera before switching to torch mode.
     */
    private void turnFlashOn() {
        if (camera == null || params == null) {
            return;
        }
        flashBtn.setImageResource(R.drawable.btn_flash_on);
        params = camera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(params);
        camera.startPreview();
        flash = true;
    }

    /**
     * Same guard as turnFlashOn; reads current parameters, turns the flash mode off and stops the
     * preview.
     */
    private void turnOffFlash() {
        if (camera == null || params == null) {
            return;
        }
        flashBtn.setImageResource(R.drawable.btn_flash_off);
        params = camera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
        camera.stopPreview();
        flash = false;
    }

    private boolean deviceHasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Decides here only whether the ad banner is created; onResume later replaces this value.
        hasMagneticFieldSensor = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

        // Consent flags passed to the ad SDK's init; a JSONException from put is only printed and
        // the object is used as built.
        JSONObject consentObject = new JSONObject();
        try {
            consentObject.put("gdpr_consent_available", true);
            consentObject.put("gdpr", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (hasMagneticFieldSensor) {
            InMobiSdk.init(MainActivity.this, "YOUR_INMOBI_ACCOUNT_ID", consentObject);
            InMobiBanner banner = new InMobiBanner(this, 0L);
            RelativeLayout bannerHolder = findViewById(R.id.bannerHolder);
            // The banner is 320 × 50 dp turned into pixels; with density 2.0 it becomes 640 × 100
            // px.
            float density = getResources().getDisplayMetrics().density;
            int height = (int) (50 * density);
            int width = (int) (320 * density);
            RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams(width, height);
            bannerHolder.addView(banner, bannerLayoutParams);
            banner.load();


            // Every callback is empty, so load success or failure changes nothing on screen.
            banner.setListener(new InMobiBanner.BannerAdListener() {
                @Override
                public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
                }

                @Override
                public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {

                }

                @Override
                public void onAdDisplayed(InMobiBanner inMobiBanner) {
                }

                @Override
                public void onAdDismissed(InMobiBanner inMobiBanner) {
                }

                @Override
                public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                }

                @Override
                public void onUserLeftApplication(InMobiBanner inMobiBanner) {

                }

                @Override
                public void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> map) {

                }

            });
        }

        // Keeps the display awake while this window is visible, so readings keep updating.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        readingText = findViewById(R.id.test);
        readingText.setTextColor(Color.WHITE);
        flashBtn = findViewById(R.id.flashBtn);
        soundBtn = findViewById(R.id.soundBtn);
        this.getWindow().getDecorView().setBackgroundColor(Color.parseColor("#1E1D1E"));
        graph = findViewById(R.id.graph);
        // Seeded with a point at (0, 1) so the graph has data before the first block of seven
        // completes.
        series = new LineGraphSeries<>(new DataPoint[]{
                new DataPoint(0, 1)
        });
        graph.addSeries(series);
        graph.getGridLabelRenderer().setGridColor(Color.RED);
        // A fixed 40-unit x window, matched by the 40-point limit passed to appendData, keeps only
        // recent averages on screen.
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(0);
        graph.getViewport().setMaxX(40);
        graph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.HORIZONTAL);
        graph.getGridLabelRenderer().setVerticalLabelsVisible(false);
        graph.getGridLabelRenderer().setHorizontalLabelsVisible(false);

        if (!deviceHasFlash()) {
            Toast.makeText(getApplicationContext(), "Your device does not seem to have a camera flash.", Toast.LENGTH_SHORT).show();
            hasFlash = false;
        } else {
            // getCamera runs straight after the request; if permission is still missing,
            // Camera.open throws, getCamera swallows it and camera stays null, which makes the
            // flash methods return early.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 50);
            }
            hasFlash = true;
            getCamera();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onStart() {
        super.onStart(); // Always call the superclass method first
    }

    /**
     * Opens the default camera only when none is held; onResume calls it again after onPause
     * released it, and an open failure leaves camera and params null.
     */
    private void getCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                params = camera.getParameters();
            } catch (RuntimeException ignored) {

            }
        }
    }

    // enable or disable the flash
    public void flashBtnClicked(View view) {
        if (!hasFlash) {
            Toast.makeText(getApplicationContext(), "Your device does not have a camera flash.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The flag is flipped before the call, and the called method sets it again to the same
        // value when it succeeds.
        flash = !flash;
        if (flash) {
            turnFlashOn();
        } else {
            turnOffFlash();
        }
    }

    public void soundButtonClicked(View view) {
        if (!hasMagneticFieldSensor) {
            Toast.makeText(getApplicationContext(), "Try the app on a different device", Toast.LENGTH_SHORT).show();
            return;
        }
        // Switching off: interrupt ends the current sleep early and runLoop = false ends the loop,
        // after which the thread releases its tone generator.
        if (sound) {
            sound = false;
            soundBtn.setImageResource(R.drawable.btn_sound_off);
            if (beepSound.isAlive()) {
                beepSound.interrupt();
            }
            beepSound.runLoop = false;
        } else {
            sound = true;
            soundBtn.setImageResource(R.drawable.btn_sound_on);
            // initialize a new BeepSound Thread
            beepSound = new BeepSound();
            beepSound.runLoop = true;
            beepSound.start();
            // Called after start so the thread picks up the current level's interval; until then
            // it uses its default of 500 ms.
            setBeepRate();
        }
    }

    public void infoButtonClicked(View view) {
        Intent intent = new Intent(this, Information.class);
        startActivity(intent);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Field strength as the length of the three-axis vector; axes of 30, 40 and 0 μT give 50
        // μT.
        double lastValue = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);

        // Cases 0 to 5 store the magnitude and return, so only every seventh event reaches the
        // graph, text and LED update below.
        switch (valCount) {
            case 0:
                blockReadings[0] = lastValue;
                valCount = 1;
                return;
            case 1:
                blockReadings[1] = lastValue;
                valCount = 2;
                return;
            case 2:
                blockReadings[2] = lastValue;
                valCount = 3;
                return;
            case 3:
                blockReadings[3] = lastValue;
                valCount = 4;
                return;
            case 4:
                blockReadings[4] = lastValue;
                valCount = 5;
                return;
            case 5:
                blockReadings[5] = lastValue;
                valCount = 6;
                return;
            case 6:
                blockReadings[6] = lastValue;
                // find the average of these, and update graph and LED levels
                for (int i = 0; i < 7; i++) {
                    sum += blockReadings[i];
                }
                // Example: seven readings of 50 give sum 350 and average 50, which falls in level
                // 1 and sets an 800 ms beep gap.
                average = sum / 7.0;
                valCount = 0;
                break;
        }

        // add the data to the graph!
        series.appendData(new DataPoint(graphX, average), true, 40);
        graphX += 1.0d;

        // After about 995 blocks the series is replaced; removeAllSeries detaches the old one so
        // only the fresh series is drawn, restarting at x = 1.
        if (graphX > 1000.0d) {
            Log.d(TAG, "onSensorChanged: NULLED Series!!");
            series = null;
            series = new LineGraphSeries<>(new DataPoint[]{new DataPoint(0, 1) });

            // re-add the new series
            graphX = 1.0d;
            graph.removeAllSeries();
            graph.addSeries(series);
        }


        // get the decimal formatter object
        DecimalFormat df = new DecimalFormat("0.00");
        String formatted = df.format(average) + " μT";
        readingText.setText(formatted);


        // 0 - 40
        if (average < 40) {
            OnLEDLevelChange(0);
        } else if (average >= 40 && average < 60) {
            OnLEDLevelChange(1);
        } else if (average >= 60 && average < 80) {
            OnLEDLevelChange(2);
        } else if (average >= 80 && average < 100) {
            OnLEDLevelChange(3);
        } else if (average >= 100 && average < 120) {
            OnLEDLevelChange(4);
        } else if (average >= 120 && average < 140) {
            OnLEDLevelChange(5);
        } else if (average >= 140 && average < 180) {
            OnLEDLevelChange(6);
        } else if (average >= 180) {
            OnLEDLevelChange(7);
        }
        // Clears the totals so the next block of seven is averaged from zero.
        average = 0;
        sum = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Glide loads the drawable resource into LEDs, which onResume sets and onPause clears; sensor
     * events arrive only between those two calls.
     */
    private void showLEDLevel(int levelImage) {
        Glide.with(this)
                .load(levelImage)
                .into(LEDs);
    }

    private void OnLEDLevelChange(int level) {
        // Returns when the band is unchanged, so the image and beep rate change only when the
        // average crosses a band boundary.
        if (level == ledLevel) return;

        ledLevel = level;
        switch (level) {
            case 0:
                showLEDLevel(R.drawable.level_0);
                // Higher levels shorten the gap between beeps, from 1000 ms at level 0 down to 35
                // ms at level 7.
                sleepForMillis = 1000;
                setBeepRate();
                break;
            case 1:
                showLEDLevel(R.drawable.level_1);
                sleepForMillis = 800;
                setBeepRate();
                break;
            case 2:
                showLEDLevel(R.drawable.level_2);
                sleepForMillis = 710;
                setBeepRate();
                break;
            case 3:
                showLEDLevel(R.drawable.level_3);
                sleepForMillis = 500;
                setBeepRate();
                break;
            case 4:
                showLEDLevel(R.drawable.level_4);
                sleepForMillis = 300;
                setBeepRate();
                break;
            case 5:
                showLEDLevel(R.drawable.level_5);
                sleepForMillis = 210;
                setBeepRate();
                break;
            case 6:
                showLEDLevel(R.drawable.level_6);
                sleepForMillis = 100;
                setBeepRate();
                break;
            case 7:
                showLEDLevel(R.drawable.level_7);
                sleepForMillis = 35;
                setBeepRate();
                break;
        }
    }

    /**
     * Writes only when a thread exists and sound is on; otherwise the interval stays in
     * sleepForMillis until beeping starts. The thread uses the new value from its next sleep.
     */
    private void setBeepRate() {
        if (beepSound != null && sound) {
            beepSound.sleepTime = sleepForMillis;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Looked up again because onPause cleared it.
        LEDs = findViewById(R.id.LEDs);
        // initialise the sensor manager and the magnetic field sensor
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Log.d(TAG, "onResume: Reset LEDs!");
        // registerListener returns false when no magnetic field sensor is available, and that
        // result becomes the flag checked by the sound button.
        hasMagneticFieldSensor = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
        getCamera();

        if (!hasMagneticFieldSensor) {
            Toast.makeText(getApplicationContext(), "Your device does not have a magnetic field sensor", Toast.LENGTH_LONG).show();
        }

        // initialize a new BeepSound Thread
        beepSound = new BeepSound();
        beepSound.runLoop = true;
        if (sound) {
            beepSound.start();
            setBeepRate();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // turn off the flash and release the camera resources
        if (flash) {
            // Must run before release because it still uses the camera; flash ends up false, so
            // the torch stays off after resuming.
            turnOffFlash();
        }

        // Released so the camera is free while paused; getCamera reopens it in onResume.
        if (camera != null) {
            camera.release();
            camera = null;
            params = null;

        }

        // release sensors
        mSensorManager.unregisterListener(this);
        // Nulled here and fetched again in onResume together with the listener registration.
        mSensorManager = null;

        // release the beep tone generator
        if (beepSound != null && beepSound.isAlive()) {
            // Clearing runLoop and interrupting the sleep lets the thread finish its loop and
            // release its tone generator.
            beepSound.runLoop = false;
            beepSound.interrupt();
        }
        LEDs = null;
    }
}
