/*
 * Drives MainActivity under Robolectric by faking device features, the camera permission and a
 * magnetic field sensor, then pushing readings through the shadow SensorManager and checking the
 * text, graph, LEDs, beep gap, torch, toasts and banner that result. Most tests start from
 * startOnFullDevice, which must configure the device before the activity is built, and feed
 * readings in blocks of seven through sendBlock. Private state such as ledLevel, beepSound and
 * camera is read by reflection through field. Tests that start the beeping thread join it before
 * returning so that no tone plays while Robolectric resets its state.
 */
package com.ralroren.e.emfdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.inmobi.ads.InMobiBanner;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both are reset in setUp, so every test gets a fresh application and sensor service with no
     * features, sensors or permissions left over from another test.
     */
    private Application app;
    private SensorManager sensorManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
    }

    /** A device with a flash, a compass and a magnetic field sensor, the camera permission granted. */
    private ActivityController<MainActivity> startOnFullDevice() {
        // These settings must come before buildActivity, because setup() runs the create, start
        // and resume callbacks, which read features, sensors and permissions once as they run.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sends one block of seven readings of the same field vector through the SensorManager. */
    private void sendBlock(float x, float y, float z) {
        // The sensor registered in startOnFullDevice; without that call this lookup would find
        // none and the events would have no sensor.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Seven identical readings make a block's average equal to the vector's length, so the
        // test can predict the displayed value exactly.
        for (int i = 0; i < 7; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(sensor, new float[]{x, y, z}).build());
        }
    }

    /**
     * Reads a private field by reflection; the result is cast unchecked to T, so a wrong type
     * fails at the caller with a ClassCastException.
     */
    private static <T> T field(MainActivity activity, String name) {
        return ReflectionHelpers.getField(activity, name);
    }

    @Test
    public void mainScreenOpens() {
        // Built without startOnFullDevice, so the layout and styling are checked on a device with
        // no flash, compass, sensor or permission.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[]{R.id.test, R.id.graph, R.id.LEDs, R.id.flashBtn, R.id.soundBtn, R.id.bannerHolder}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.test)).getCurrentTextColor());
        assertEquals(Color.RED, ((GraphView) activity.findViewById(R.id.graph)).getGridLabelRenderer().getGridColor());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void measuringShowsTheBlockAverageOnTextGraphAndLeds() throws InterruptedException {
        MainActivity activity = startOnFullDevice().get();
        // The magnitude is sqrt(3² + 4² + 12²) = sqrt(169) = 13, shown with two decimals as "13.00
        // μT".
        sendBlock(3, 4, 12);
        assertEquals("13.00 μT", ((TextView) activity.findViewById(R.id.test)).getText().toString());
        Series<?> series = ((GraphView) activity.findViewById(R.id.graph)).getSeries().get(0);
        // After a single block the test expects the only point of the first series at x = 5 with y
        // = 13.
        assertEquals(5.0, series.getHighestValueX(), 0);
        assertEquals(13.0, series.getHighestValueY(), 0);
        ImageView leds = activity.findViewById(R.id.LEDs);
        // Polls for up to 500 passes of 10 ms, about five seconds, idling the main looper each
        // time so that work posted to it runs before the drawable is checked.
        for (int i = 0; i < 500 && leds.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(leds.getDrawable());
    }

    @Test
    public void levelBandsAndBeepGapsAtTheirEdges() throws InterruptedException {
        MainActivity activity = startOnFullDevice().get();
        // Turns the sound on so that beepSound exists and its gap can be read after each block.
        activity.findViewById(R.id.soundBtn).performClick();
        // Each row holds a field strength along x, the expected LED level and the expected
        // sleepTime; the pairs 39.99 and 40, and 139.99 and 140, sit on either side of a band
        // edge, and 180 checks the top level.
        float[][] fieldAndLevelAndGap = {{39.99f, 0, 1000}, {40, 1, 800}, {139.99f, 5, 210}, {140, 6, 100}, {180, 7, 35}};
        for (float[] row : fieldAndLevelAndGap) {
            sendBlock(row[0], 0, 0);
            assertEquals((int) row[1], (int) field(activity, "ledLevel"));
            assertEquals((int) row[2], ((BeepSound) field(activity, "beepSound")).sleepTime);
        }
        // The second click turns the sound off again, letting the thread end before the join
        // below.
        activity.findViewById(R.id.soundBtn).performClick();
        // A tone played while Robolectric clears its shared tone list after a test corrupts the
        // list, so each test that beeps waits for its thread to end.
        ((BeepSound) field(activity, "beepSound")).join(2000);
    }

    @Test
    public void eachBlockOfSevenIsAveragedOnItsOwn() {
        MainActivity activity = startOnFullDevice().get();
        // If averaging ran across blocks, mixing 100 and 20 would give a different value; the
        // expected "20.00 μT" shows that only the second block counts.
        sendBlock(100, 0, 0);
        sendBlock(20, 0, 0);
        assertEquals("20.00 μT", ((TextView) activity.findViewById(R.id.test)).getText().toString());
    }

    @Test
    public void graphSeriesIsReplacedOnceXPassesOneThousand() {
        MainActivity activity = startOnFullDevice().get();
        GraphView graph = activity.findViewById(R.id.graph);
        Series<?> first = graph.getSeries().get(0);
        // The test expects these 996 blocks to carry x past 1000, so a new series has already
        // replaced the first.
        for (int block = 0; block < 996; block++) {
            sendBlock(50, 0, 0);
        }
        assertEquals(1, graph.getSeries().size());
        assertFalse(first == graph.getSeries().get(0));
        sendBlock(50, 0, 0);
        // The next block is the first point of the fresh series, at x = 1.
        assertEquals(1.0, graph.getSeries().get(0).getHighestValueX(), 0);
    }

    @Test
    public void flashButtonTurnsTheTorchOnAndOff() {
        MainActivity activity = startOnFullDevice().get();
        activity.findViewById(R.id.flashBtn).performClick();
        Camera camera = field(activity, "camera");
        // The torch needs both the flash mode set to torch and the preview running; the second
        // click must undo both.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        activity.findViewById(R.id.flashBtn).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(shadowOf(camera).isPreviewing());
    }

    @Test
    public void flashAsksForTheCameraPermissionWhenNotGranted() {
        // The flash feature is present but the camera permission is not granted, so setup requests
        // it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void deviceWithoutFlashOrSensorSaysSo() {
        // No flash feature and no sensor are set, and forcing listener registration to fail gives
        // the sensor-missing path.
        shadowOf(sensorManager).setForceListenersToFail(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ShadowToast.showedToast("Your device does not seem to have a camera flash."));
        assertTrue(ShadowToast.showedToast("Your device does not have a magnetic field sensor"));
        activity.findViewById(R.id.flashBtn).performClick();
        assertEquals("Your device does not have a camera flash.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.soundBtn).performClick();
        assertEquals("Try the app on a different device", ShadowToast.getTextOfLatestToast());
        // Without the compass feature no banner is added, unlike compassDeviceGetsABanner.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.bannerHolder)).getChildCount());
    }

    @Test
    public void soundButtonStartsAndStopsBeeping() throws InterruptedException {
        MainActivity activity = startOnFullDevice().get();
        activity.findViewById(R.id.soundBtn).performClick();
        BeepSound beepSound = field(activity, "beepSound");
        // The thread sleeps only after its first tone, so sound is turned off once it does.
        for (int i = 0; i < 500 && beepSound.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(10);
        }
        activity.findViewById(R.id.soundBtn).performClick();
        // Waits up to two seconds for the thread to end.
        beepSound.join(2000);
        assertFalse(beepSound.isAlive());
        // Robolectric's played-tone list is not thread-safe, so it is read once the thread ended.
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void infoButtonOpensInformation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.infoBtn).performClick();
        // The Intent started by the info button is used to build the Information activity as the
        // system would.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Information information = Robolectric.buildActivity(Information.class, intent).setup().get();
        // The Toolbar shows the activity's title only once it is the action bar.
        assertEquals("Information", ((Toolbar) information.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void pauseReleasesEverythingAndResumeTakesItUpAgain() throws InterruptedException {
        ActivityController<MainActivity> controller = startOnFullDevice();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.soundBtn).performClick();
        // A field of 180 puts the level at 7 and the gap at 35, so the resumed thread's gap can be
        // compared.
        sendBlock(180, 0, 0);
        activity.findViewById(R.id.flashBtn).performClick();
        Camera camera = field(activity, "camera");
        BeepSound beepSound = field(activity, "beepSound");

        // Pausing must release the camera, unregister the sensor listener and end the beeping
        // thread.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(shadowOf(sensorManager).hasListener(activity));
        beepSound.join(2000);
        assertFalse(beepSound.isAlive());

        // Resuming opens the camera again, registers the listener and starts a new BeepSound
        // rather than the ended one.
        controller.resume();
        assertNotNull(field(activity, "camera"));
        assertTrue(shadowOf(sensorManager).hasListener(activity));
        BeepSound resumed = field(activity, "beepSound");
        assertTrue(resumed.isAlive());
        // The gap still follows the level that was shown before the pause.
        assertEquals(35, resumed.sleepTime);
        // Pauses again and joins so the resumed thread stops before the test ends.
        controller.pause();
        resumed.join(2000);
    }

    @Test
    public void compassDeviceGetsABanner() {
        MainActivity activity = startOnFullDevice().get();
        ViewGroup bannerHolder = activity.findViewById(R.id.bannerHolder);
        // On a device with the compass feature exactly one child, an InMobiBanner, is added to the
        // holder.
        assertEquals(1, bannerHolder.getChildCount());
        assertTrue(bannerHolder.getChildAt(0) instanceof InMobiBanner);
    }
}
