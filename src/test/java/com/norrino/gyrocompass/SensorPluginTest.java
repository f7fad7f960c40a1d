/*
 * Checks SensorPlugin by delivering sensor events straight to its listener method with chosen time
 * stamps, then reading back the filtered values. Rotation comes from the game rotation vector once
 * that has arrived, and from the plain rotation vector until then. Gravity and acceleration are
 * smoothed by an amount that grows with the gap between time stamps, and with the display at a
 * 90-degree rotation the axes are remapped. Heading depends on gravity, the magnetic field and a
 * declination worked out from given coordinates or from location updates handled on the plugin's
 * own handler thread.
 */
package com.norrino.gyrocompass;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SensorPluginTest {
    /**
     * S is sqrt(0.5), so the quaternion (0, 0, S, S) is a 90-degree turn about z.
     */
    private static final float S = (float) Math.sqrt(0.5);
    private Activity activity;
    private SensorManager manager;

    @Before
    public void setUp() throws Exception {
        // The singleton sits in a private static field, reset so no plugin from an earlier test is
        // reused.
        Field instance = SensorPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        manager = activity.getSystemService(SensorManager.class);
    }

    private Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(manager).addSensor(sensor);
        return sensor;
    }

    /** Android's delivery of one event; seconds are the event's time stamp. */
    private void event(SensorPlugin plugin, Sensor sensor, double seconds, float... values) {
        // Seconds become nanoseconds, the unit of sensor time stamps: 1.01 gives 1010000000.
        plugin.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                .setTimestamp((long) (seconds * 1e9)).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
    }

    @Test
    public void gameRotationGivesFilteredQuaternion() {
        Sensor game = sensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        SensorPlugin plugin = SensorPlugin.getInstance();
        plugin.Resume();
        assertTrue(plugin.HasGameRotation() && plugin.GyroAvailable());
        // Resume registers the plugin for the game rotation sensor once one is present.
        assertTrue(shadowOf(manager).hasListener(plugin, game));

        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(game)
                .setValues(new float[]{0, 0, S, S}).setTimestamp(1_000_000_000L).build(), game);
        assertArrayEquals(new double[]{0, 0, S, S}, plugin.GyroRotation(), 1e-4);
        event(plugin, game, 1.01, 0, 0, 0, 1);
        // Only 0.01 s later, the identity reading pulls the result part of the way: (0, 0, 0.619,
        // 0.785) is still unit length, a turn of about 76 degrees, between the earlier 90 and the
        // new 0.
        assertArrayEquals(new double[]{0, 0, 0.619, 0.785}, plugin.GyroRotation(), 1e-3);

        plugin.Stop();
        assertFalse(shadowOf(manager).hasListener(plugin));
    }

    @Test
    public void plainRotationVectorIsUsedUntilGameRotationArrives() {
        // Listener registration fails, so neither game rotation nor gyroscope is reported
        // available, and events are fed in by hand.
        shadowOf(manager).setForceListenersToFail(true);
        SensorPlugin plugin = SensorPlugin.getInstance();
        plugin.Resume();
        assertFalse(plugin.HasGameRotation() || plugin.GyroAvailable());

        // A three-value rotation vector gets a fourth component that keeps unit length: sqrt(1 −
        // S²) = S.
        event(plugin, sensor(Sensor.TYPE_ROTATION_VECTOR), 1, 0, 0, S);
        assertArrayEquals(new double[]{0, 0, S, S}, plugin.GyroRotation(), 1e-4);
        event(plugin, sensor(Sensor.TYPE_GAME_ROTATION_VECTOR), 2, 0, 0, 0);
        assertTrue(plugin.HasGameRotation());
        // Once a game rotation event has arrived, plain rotation vectors are ignored, so the
        // result stays the identity from the game event.
        event(plugin, ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR), 3, 0, 0, S);
        assertArrayEquals(new double[]{0, 0, 0, 1}, plugin.GyroRotation(), 1e-4);
    }

    @Test
    public void motionVectorsAreLowPassFiltered() {
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        SensorPlugin plugin = SensorPlugin.getInstance();
        plugin.Resume();
        assertFalse(plugin.NeedToRemapOrientation());
        // An accelerometer is present, yet Resume registers no listener for it.
        assertFalse(shadowOf(manager).hasListener(plugin, accelerometer));

        event(plugin, sensor(Sensor.TYPE_GRAVITY), 1, 0, 0, 9.8f);
        event(plugin, sensor(Sensor.TYPE_GRAVITY), 1.1, 0, 9.8f, 0);
        // Gravity readings 0.1 s apart meet halfway: (0, 0, 9.8) and (0, 9.8, 0) give (0, 4.9,
        // 4.9).
        assertArrayEquals(new float[]{0, 4.9f, 4.9f}, plugin.Gravity(), 1e-4f);
        assertEquals(1.1, plugin.SensorState().gravityTime, 1e-9);
        event(plugin, accelerometer, 1, 1, 2, 3);
        event(plugin, accelerometer, 1.01, 2, 3, 4);
        // Acceleration readings 0.01 s apart move only a tenth of the way: (1, 2, 3) toward (2, 3,
        // 4) gives (1.1, 2.1, 3.1).
        assertArrayEquals(new float[]{1.1f, 2.1f, 3.1f}, plugin.Acceleration(), 1e-4f);
        event(plugin, sensor(Sensor.TYPE_MAGNETIC_FIELD), 1, 10, 20, 30);
        // A first magnetic reading, like gyroscope rates below, comes through unchanged.
        assertArrayEquals(new float[]{10, 20, 30}, plugin.Magnetic(), 1e-4f);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, plugin.MagneticAccuracy());
        event(plugin, sensor(Sensor.TYPE_GYROSCOPE), 1, 0.1f, 0.2f, 0.3f);
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.3f}, plugin.RotationRate(), 1e-6f);

        plugin.ResetFilter();
        // ResetFilter sets gravity back to (0, 0, -1), rotation to the identity and magnetic
        // accuracy to -1.
        assertArrayEquals(new float[]{0, 0, -1}, plugin.Gravity(), 0);
        assertArrayEquals(new double[]{0, 0, 0, 1}, plugin.GyroRotation(), 0);
        assertEquals(-1, plugin.MagneticAccuracy());
    }

    @Test
    public void landscapeNaturalDeviceRemapsAxes() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        SensorPlugin plugin = SensorPlugin.getInstance();
        assertTrue(plugin.NeedToRemapOrientation());
        event(plugin, sensor(Sensor.TYPE_GRAVITY), 1, 1, 2, 3);
        // With the display at ROTATION_90, gravity (x, y, z) reads as (y, −x, z), and an identity
        // rotation becomes the 90-degree turn about z.
        assertArrayEquals(new float[]{2, -1, 3}, plugin.Gravity(), 1e-6f);
        event(plugin, sensor(Sensor.TYPE_GAME_ROTATION_VECTOR), 1, 0, 0, 0);
        assertArrayEquals(new double[]{0, 0, S, S}, plugin.GyroRotation(), 1e-4);
    }

    @Test
    public void headingFollowsGravityAndMagneticField() {
        SensorPlugin plugin = SensorPlugin.getInstance();
        event(plugin, sensor(Sensor.TYPE_MAGNETIC_FIELD), 1, 20, 0, -40);
        // Without any gravity reading the heading stays 0.
        assertEquals(0, plugin.Heading(), 0);
        event(plugin, sensor(Sensor.TYPE_GRAVITY), 1, 0, 0, 9.8f);
        plugin.RefreshDeclination(-74f, 40.7f, 10f);
        // With the device lying flat in this field, the heading is −90 plus the declination for
        // the given coordinates.
        assertEquals(-90 + plugin.MagneticDeclination(), plugin.Heading(), 1e-3);
    }

    @Test
    public void declinationComesFromPlaceAndLocationUpdates() throws InterruptedException {
        SensorPlugin plugin = SensorPlugin.getInstance();
        plugin.RefreshDeclination(-74f, 40.7f, 10f);
        // The coordinates passed here give a declination between −16 and −10 degrees.
        assertTrue(plugin.MagneticDeclination() < -10 && plugin.MagneticDeclination() > -16);

        LocationManager locations = activity.getSystemService(LocationManager.class);
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        plugin.StartLocationManager();
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.85);
        paris.setLongitude(2.35);
        shadowOf(locations).simulateLocation(paris);
        // Location updates are handled on the plugin's handler thread, so its looper is idled
        // before the new declination is read; the simulated fix moves it to between 0 and 4
        // degrees.
        shadowOf(plugin.handlerThread.getLooper()).idle();
        assertTrue(plugin.MagneticDeclination() > 0 && plugin.MagneticDeclination() < 4);

        plugin.StopLocationManager();
        // Stopping ends the handler thread, awaited here for up to 5 s, and removes the location
        // listener.
        plugin.handlerThread.join(5000);
        assertFalse(plugin.handlerThread.isAlive());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }
}
