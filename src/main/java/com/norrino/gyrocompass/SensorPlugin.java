/*
 * Singleton that reads Android motion and magnetic sensors for Unity callers, smoothing raw
 * vectors and blending rotation-vector readings into an orientation quaternion. Resume clears the
 * filters and registers listeners; onSensorChanged then routes each event by sensor type, swaps
 * axes when needToRemapOrientation is set, and updates the shared arrays that the getters hand out
 * directly. Heading combines the smoothed gravity and magnetic vectors with a declination
 * refreshed from location fixes, which StartLocationManager delivers on its own HandlerThread. The
 * State timestamps drive the blend factor, so a reset makes the next sample replace the stored
 * value outright.
 */
package com.norrino.gyrocompass;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class SensorPlugin implements SensorEventListener{
    protected static final String LogTag = "SensorPlugin";

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static SensorPlugin instance;

    /**
     * Reads UnityPlayer.currentActivity, so the first getInstance call needs a live activity; the
     * remap flag is computed once here and is not refreshed if the display later rotates.
     */
    private SensorPlugin(){
        mSensorManager = (SensorManager)UnityPlayer.currentActivity.getSystemService(Context.SENSOR_SERVICE);
        needToRemapOrientation = NeedToRemapOrientation();
    }

    public static SensorPlugin getInstance(){
        if(instance == null){
            instance = new SensorPlugin();
        }
        return instance;
    }

    /**
     * Orientation quaternion stored as x, y, z, w, with w at index 3, as ResetFilter's identity
     * (0, 0, 0, 1) shows.
     */
    double[] gyro = new double[4];
    float[] acceleration = new float[3];
    float[] magnetic = new float[3];
    float[] gravity = new float[3];
    /**
     * Latest gyroscope rates, axis-swapped like the other vectors but not smoothed.
     */
    float[] rotationRate = new float[3];

    /**
     * Reused by every event to avoid allocation; scratch3 is shared by all branches of
     * onSensorChanged, so its contents only mean something within one event.
     */
    private final float[] scratch3 = new float[3];
    private final float[] scratchRotationMatrix = new float[9];
    private final float[] scratchRemapMatrix = new float[9];

    private final double[] scratchGyro = new double[4];
    private final double[] scratchSlerp = new double[4];


    /**
     * Timestamps are seconds of the last sample each filter took; zero means no sample since the
     * last reset, and an accuracy of -1 means none has been reported.
     */
    public class State {
        public int     magneticAccuracy;
        public double  magneticTime;
        public double  gyroTime;
        public double  gravityTime;
        public double  accelerationTime;

        public void Reset() {
            magneticAccuracy = -1;
            magneticTime = 0;
            gyroTime = 0;
            gravityTime = 0;
            accelerationTime = 0;
        }
    }
    State state = new State();

    boolean hasGameRotation = false;
    boolean gyroAvailable = false;
    boolean magneticAvailable = false;
    boolean needToRemapOrientation = false;

    private SensorManager mSensorManager = null;
    LocationManager locationManager = null;
    Criteria criteria;
    private Looper looper;
    HandlerThread handlerThread;


    /**
     * Each received location refreshes the declination through RefreshDeclination.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            RefreshDeclination((float) location.getLongitude(), (float) location.getLatitude(), (float) location.getAltitude());
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(LogTag, provider + " enabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i(LogTag, provider + " disabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(LogTag, provider + " " + status);
        }
    };

    /**
     * Registration order matters: the plain rotation vector is tried only if the game rotation
     * vector fails, and the accelerometer only if neither rotation vector registered.
     * gyroAvailable reports a rotation-vector listener, not the gyroscope one.
     */
    private void RegisterListeners()
    {
        if(!mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME)) {
            Log.i(LogTag, "fail register TYPE_GYROSCOPE");
        }

        magneticAvailable = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        if(!magneticAvailable) {
            Log.i(LogTag, "fail register TYPE_MAGNETIC_FIELD");
        }

        hasGameRotation = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR),  SensorManager.SENSOR_DELAY_GAME);
        gyroAvailable = hasGameRotation;
        if(!hasGameRotation) {
            Log.i(LogTag, "fail register TYPE_GAME_ROTATION_VECTOR");

            gyroAvailable = mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),  SensorManager.SENSOR_DELAY_GAME);
            if(!gyroAvailable) {
                Log.i(LogTag, "fail register TYPE_ROTATION_VECTOR");
            }
        }

        if(!mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),  SensorManager.SENSOR_DELAY_UI)) {
            Log.i(LogTag, "fail register TYPE_GRAVITY");
        }

        // The && short-circuits, so the accelerometer is never registered while a rotation vector
        // is available.
        if( gyroAvailable == false &&
                !mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),  SensorManager.SENSOR_DELAY_UI)) {
            Log.i(LogTag, "fail register TYPE_ACCELEROMETER");
        }
    }

    private void UnregisterListeners()
    {
        if(mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    /**
     * Only magnetometer accuracy is tracked; other sensors' accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        int type = sensor.getType();
        if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            if(state.magneticAccuracy != accuracy) {
                Log.i(LogTag, String.format("onAccuracyChanged old: %d new :%d", state.magneticAccuracy, accuracy));
            }
            state.magneticAccuracy = accuracy;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each remapping branch below maps (x, y, z) to (y, -x, z); for example a reading of (0,
        // 9.8, 0) becomes (9.8, 0, 0).
        int type = event.sensor.getType();

        if (type == Sensor.TYPE_ACCELEROMETER) {
            float[] values = scratch3;
            if(needToRemapOrientation) {
                values[0] = event.values[1];
                values[1] = -event.values[0];
                values[2] = event.values[2];
            }
            else {
                System.arraycopy(event.values, 0, values, 0, 3);
            }

            // Event timestamps are nanoseconds; dividing gives seconds for filterValue. After a
            // reset the stored time is 0, so the first sample yields a blend of 1.0 and fully
            // replaces the reset vector.
            final double timestamp = event.timestamp / 1000000000.0;
            final double dt = filterValue(state.accelerationTime, timestamp, 5.0);
            for (int i = 0; i != 3; ++i) {
                // Exponential moving average: with dt 0.2, an old 1.0 and a sample 2.0 give 1.2.
                acceleration[i] = (float)(acceleration[i] * (1.0 - dt) + values[i] * dt);
            }
            state.accelerationTime = timestamp;
        }
        else if (type == Sensor.TYPE_GYROSCOPE) {
            if(needToRemapOrientation) {
                rotationRate[0] = event.values[1];
                rotationRate[1] = -event.values[0];
                rotationRate[2] = event.values[2];
            } else {
                System.arraycopy(event.values, 0, rotationRate, 0, rotationRate.length);
            }
        }
        else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            if (state.magneticAccuracy != event.accuracy) {
                Log.i(LogTag, String.format("onSensorChanged old: %d new :%d", state.magneticAccuracy, event.accuracy));
            }

            float[] values = scratch3;
            if(needToRemapOrientation) {
                values[0] = event.values[1];
                values[1] = -event.values[0];
                values[2] = event.values[2];
            }
            else {
                System.arraycopy(event.values, 0, values, 0, 3);
            }

            final double timestamp = event.timestamp / 1000000000.0;
            final double dt = filterValue(state.magneticTime, timestamp, 5.0);
            for (int i = 0; i != 3; ++i) {
                magnetic[i] = (float)(magnetic[i] * (1.0 - dt) + values[i] * dt);
            }
            state.magneticTime = timestamp;
            // Accuracy is stored only after the log above compares it with the previous value.
            state.magneticAccuracy = event.accuracy;
        }
        // The plain rotation vector is ignored once the game rotation vector is delivering data
        else if ((type != Sensor.TYPE_GAME_ROTATION_VECTOR &&
                (type != Sensor.TYPE_ROTATION_VECTOR || hasGameRotation)))
        {
            // Only gravity does work here; plain rotation-vector events that reach this branch
            // because a game rotation vector exists are dropped.
            if(type == Sensor.TYPE_GRAVITY)
            {
                float[] values = scratch3;
                if(needToRemapOrientation){
                    values[0] = event.values[1];
                    values[1] = -event.values[0];
                    values[2] = event.values[2];

                }
                else {
                    System.arraycopy(event.values, 0, values, 0, 3);
                }

                final double timestamp = event.timestamp / 1000000000.0;
                final double dt = filterValue(state.gravityTime, timestamp, 5.0);
                for (int i = 0; i != 3; ++i) {
                    gravity[i] = (float)(gravity[i] * (1.0 - dt) + values[i] * dt);
                }
                state.gravityTime = timestamp;
            }
        }
        else {
            if(type == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                // Set on the first game event too, so plain rotation-vector events arriving
                // afterwards take the branch above and are ignored.
                hasGameRotation = true;
            }

            float[] values = scratch3;
            // Only x, y, z are passed; with a three-element vector getRotationMatrixFromVector
            // derives the scalar part itself.
            System.arraycopy(event.values, 0, values, 0, 3);

            float[] matrix = scratchRotationMatrix;
            SensorManager.getRotationMatrixFromVector(matrix, values);

            if(needToRemapOrientation) {
                float[] remapAxisMatrix = scratchRemapMatrix;
                // If the remap fails the failure is only logged, and the remap buffer's contents
                // are still copied over the matrix below.
                if(SensorManager.remapCoordinateSystem(matrix,
                        SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X,
                        remapAxisMatrix) == false) {
                    Log.i(LogTag, "remap fail " + matrix.length + " " + remapAxisMatrix.length);
                }
                System.arraycopy(remapAxisMatrix, 0, matrix, 0, 9);
            }

            double[] gyroRem = scratchGyro;
            QuaternionFromMatrix(gyroRem, matrix);

            final double timestamp = event.timestamp / 1000000000.0;
            // Uses a higher rate than the vector filters: 0.02 s since the last event gives 0.3,
            // while the first event after a reset gives 1.0, so gyro jumps straight to the
            // measured orientation.
            final double dt = filterValue(state.gyroTime, timestamp, 15.0);
            // Slerp writes into gyro while reading it; this works because each qt[i] reads only
            // q1[i] and q3[i], and the dot product is taken before any write.
            QuaternionSlerp(gyro, gyroRem, dt, gyro);
            state.gyroTime = timestamp;
        }
    }

    // Blend factor for low-pass filtering, proportional to the time since the last sample
    double filterValue(double last, double current, double freq) {
        // The factor is clamped to [0.1, 1]: at freq 5, a 0.01 s gap gives 0.05, raised to 0.1; a
        // non-positive timestamp returns 1.0.
        if(current > 0){
            return Math.min(1.0, Math.max(0.1, (current - last) * freq));
        }
        return 1.0;
    }

    /**
     * Clears only the timestamps and accuracy, not the smoothed arrays, so Heading returns its
     * cached value until gravity samples arrive again.
     */
    public void Stop()
    {
        UnregisterListeners();
        state.Reset();
    }

    /**
     * Unregistering first keeps a repeated Resume from registering the listener twice; resetting
     * before registering makes the first new samples overwrite the reset values.
     */
    public void Resume()
    {
        UnregisterListeners();
        ResetFilter();
        RegisterListeners();
    }

    /**
     * Updates are requested at most every 1000 ms or 100 m and run on the HandlerThread's looper,
     * so onLocationChanged and RefreshDeclination run off the caller's thread. Any exception from
     * the request is logged and location updates simply do not start.
     */
    public void StartLocationManager(){
        locationManager = (LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(false);

        try {
            handlerThread = new HandlerThread("SensorLocation");
            handlerThread.start();
            looper = handlerThread.getLooper();
            locationManager.requestLocationUpdates(1000L, 100.0f, criteria, locationListener, looper);
        }catch (Exception e){
            Log.e(LogTag, e.getLocalizedMessage());
        }
    }

    /**
     * Updates are removed before the looper quits, so no further callbacks are sent to the thread
     * being shut down.
     */
    public void StopLocationManager(){
        if(locationManager != null){
            locationManager.removeUpdates(locationListener);
        }
        if(looper != null){
            looper.quit();
        }
        if(handlerThread != null){
            handlerThread.quit();
        }
        locationManager = null;
    }

    /**
     * Sets the quaternion to identity and each vector to (0, 0, -1); clearing State makes the next
     * sample of each kind use a blend of 1.0.
     */
    public void ResetFilter(){
        state.Reset();
        gyro[0] = gyro[1] = gyro[2] = 0.0;
        gyro[3] = 1.0;
        acceleration[0] = acceleration[1] = 0.0f;
        acceleration[2] = -1.0f;
        magnetic[0] = magnetic[1] = 0.0f;
        magnetic[2] = -1.0f;
        gravity[0] = gravity[1] = 0.0f;
        gravity[2] = -1.0f;
    }
    /**
     * The getters return the internal arrays, so callers see later updates in place, and any
     * writes by a caller change the filter state.
     */
    public double[] GyroRotation(){
        return gyro;
    }
    public boolean GyroAvailable(){
        return gyroAvailable;
    }
    public boolean HasGameRotation(){
        return hasGameRotation;
    }
    public boolean MagneticAvailable(){
        return magneticAvailable;
    }

    public float[] Magnetic(){
        return magnetic;
    }
    public float[] Acceleration(){
        return acceleration;
    }
    public float[] Gravity(){
        return gravity;
    }

    /**
     * Last computed heading in degrees, returned unchanged whenever it cannot be recomputed.
     */
    float heading;
    public float Heading()
    {
        // Before any gravity sample the filtered vectors are only reset values, so the cached
        // heading is returned instead.
        if(state.gravityTime > 0)
        {
            float rotation[] = new float[9];
            float orientation[] = new float[3];
            // getRotationMatrix returns false when the vectors give no usable frame, for example
            // near free fall; the previous heading is then kept. Arrays are allocated on each
            // call.
            if(SensorManager.getRotationMatrix(rotation, new float[9], gravity, magnetic)){
                SensorManager.getOrientation(rotation, orientation);
                // Azimuth minus roll, converted to degrees, plus declination, and not wrapped:
                // azimuth 0.5 rad, roll 0 and declination 3 give about 31.6.
                heading = (float)Math.toDegrees(orientation[0] - orientation[2]) + magneticDeclination;
            }
        }
        return heading;
    }

    /**
     * Declination in degrees, 0 until the first location fix; written on the location thread and
     * read by callers.
     */
    float magneticDeclination;
    public float MagneticDeclination(){
        return magneticDeclination;
    }

    public float[] RotationRate(){
        return rotationRate;
    }

    public State SensorState(){
        return state;
    }

    public int MagneticAccuracy(){
        return state.magneticAccuracy;
    }

    /**
     * Parameters arrive as longitude, latitude, altitude but are passed to GeomagneticField as
     * latitude, longitude, altitude, evaluated at the current time.
     */
    public void RefreshDeclination(float lng, float lat, float alt){
        GeomagneticField geomagneticField = new GeomagneticField(lat, lng, alt, System.currentTimeMillis());
        magneticDeclination = geomagneticField.getDeclination();
    }

    /**
     * True when the display's natural orientation is landscape: landscape at rotation 0 or 180, or
     * portrait at 90 or 270. For example, a device held landscape and reporting ROTATION_0 returns
     * true. A square display counts as portrait.
     */
    public boolean NeedToRemapOrientation(){

        WindowManager windowManager = (WindowManager) UnityPlayer.currentActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int orientation = (size.x > size.y)? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        int rotation = display.getRotation();

        Log.i(LogTag, "NeedToRemapOrientation " + orientation + " " + rotation);
        return (orientation==Configuration.ORIENTATION_LANDSCAPE && (rotation==Surface.ROTATION_0 || rotation==Surface.ROTATION_180))
                || (orientation==Configuration.ORIENTATION_PORTRAIT && (rotation==Surface.ROTATION_90 || rotation==Surface.ROTATION_270));
    }

    /**
     * Converts a row-major 3x3 rotation matrix to an x, y, z, w quaternion. The branch depends on
     * the trace or on the largest diagonal element, which keeps the divisor s1 away from zero.
     */
    void QuaternionFromMatrix( double[]quaternion, float[]rotationMatrix) {
        final float m00 = rotationMatrix[0];
        final float m11 = rotationMatrix[4];
        final float m22 = rotationMatrix[8];
        final double tr  = m00 + m11 + m22;
        // Identity example: trace 3 gives s1 4, w 1 and x, y, z all 0.
        if(tr > 0) {
            final double s1 = Math.sqrt(tr + 1.0) * 2.0;
            quaternion[3] = 0.25 * s1;
            quaternion[0] = (rotationMatrix[7] - rotationMatrix[5]) / s1;
            quaternion[1] = (rotationMatrix[2] - rotationMatrix[6]) / s1;
            quaternion[2] = (rotationMatrix[3] - rotationMatrix[1]) / s1;
        } else if((m00 > m11) & (m00 > m22)) {
            final double s1 = Math.sqrt(1.0 + m00 - m11 - m22) * 2.0;
            quaternion[3] = (rotationMatrix[7] - rotationMatrix[5]) / s1;
            quaternion[0] = 0.25 * s1;
            quaternion[1] = (rotationMatrix[1] + rotationMatrix[3]) / s1;
            quaternion[2] = (rotationMatrix[2] + rotationMatrix[6]) / s1;
        } else if(m11 > m22) {
            final double s1 = Math.sqrt(1.0 + m11 - m00 - m22) * 2.0;
            quaternion[3] = (rotationMatrix[2] - rotationMatrix[6]) / s1;
            quaternion[0] = (rotationMatrix[1] + rotationMatrix[3]) / s1;
            quaternion[1] = 0.25 * s1;
            quaternion[2] = (rotationMatrix[5] + rotationMatrix[7]) / s1;
        } else {
            final double s1 = Math.sqrt(1.0 + m22 - m00 - m11) * 2.0;
            quaternion[3] = (rotationMatrix[3] - rotationMatrix[1]) / s1;
            quaternion[0] = (rotationMatrix[2] + rotationMatrix[6]) / s1;
            quaternion[1] = (rotationMatrix[5] + rotationMatrix[7]) / s1;
            quaternion[2] = 0.25 * s1;
        }
        // Rebuilds w from the unit-norm condition, keeping its sign, so the result has length 1;
        // if the branch produced w of exactly 0, signum keeps it 0.
        final double w = Math.signum(quaternion[3]);
        quaternion[3] = w * Math.sqrt(Math.max(0.0, 1.0 - quaternion[0] * quaternion[0] - quaternion[1] * quaternion[1] - quaternion[2] * quaternion[2]));
    }

    /**
     * Interpolates from q1 toward q2 by fraction time, writing into qt; q2 is negated when the dot
     * product is negative, so the path follows the shorter arc.
     */
    void QuaternionSlerp(final double[] q1, final double[] q2, double time, double[] qt) {
        final double[] q3 = scratchSlerp;
        double dot = q1[0]*q2[0] + q1[1]*q2[1] + q1[2]*q2[2] + q1[3]*q2[3];
        if (dot < 0) {
            dot = -dot;
            q3[0] = -q2[0];
            q3[1] = -q2[1];
            q3[2] = -q2[2];
            q3[3] = -q2[3];
        } else {
            q3[0] = q2[0];
            q3[1] = q2[1];
            q3[2] = q2[2];
            q3[3] = q2[3];
        }

        double sinom;
        double scale0;
        double scale1;

        // Near-parallel inputs use linear weights, avoiding division by a tiny sine; that result
        // is not renormalized. Example: dot 0.5 gives omega pi/3, and time 0.25 gives weights of
        // about 0.816 and 0.299.
        if ( (1.0 - dot) > 0.01) {
            final double omega = Math.acos(dot);
            sinom = Math.sin(omega);
            scale0 = Math.sin((1.0 - time) * omega) / sinom;
            scale1 = Math.sin(time * omega) / sinom;
        } else {
            scale0 = 1.0 - time;
            scale1 = time;
        }

        qt[0] = scale0 * q1[0] + scale1 * q3[0];
        qt[1] = scale0 * q1[1] + scale1 * q3[1];
        qt[2] = scale0 * q1[2] + scale1 * q3[2];
        qt[3] = scale0 * q1[3] + scale1 * q3[3];
    }
}
