/*
 * Works as a bound service: a client takes the instance through the binder, sets a RecordListener,
 * then calls StartRecord and later EndRecord. In between, each accelerometer reading passes
 * through a fresh StepRule, and every walking or running step adds to one count. EndRecord stops
 * listening and passes the listener a JSON summary, along with the caller's saveResult flag. The
 * listener must be set before EndRecord.
 */
package com.cyralix.spacewalk;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;

/**
 * Records one motion activity: counts accelerometer steps from StartRecord to EndRecord and
 * hands the result to the RecordListener.
 */
public class AccelerometerManager extends Service implements SensorEventListener {
    public interface RecordListener {
        void onFinished(boolean saveResult, String resultInJson);
    }

    public class AccelerometerManagerBinder extends Binder {
        public AccelerometerManager getServerInstance() {
            return AccelerometerManager.this;
        }
    }

    private final IBinder mBinder = new AccelerometerManagerBinder();
    private RecordListener mListener;
    private StepRule mStepRule;
    private int mRecordActivity;
    private float mTotalSteps;
    private int mCountedSteps;
    private long mStartMillis;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void StartRecord(int recordActivity, float totalSteps) {
        mRecordActivity = recordActivity;
        mTotalSteps = totalSteps;
        mCountedSteps = 0;
        mStartMillis = System.currentTimeMillis();
        // Null settings fail to parse, so the rule uses its defaults of 11.0 m/s² and 400 ms. A
        // new rule each time also resets the falling-below state.
        mStepRule = new StepRule(null);
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
    }

    public void setRecordActivityListener(RecordListener listener) {
        mListener = listener;
    }

    public void EndRecord(boolean saveResult) {
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        // The steps value is a float sum, so a totalSteps of 10 plus 5 counted steps is written as
        // 15.0. Start and end are in seconds.
        String result = "{\"activity\":" + mRecordActivity + ",\"steps\":" + (mTotalSteps + mCountedSteps)
                + ",\"start\":" + mStartMillis / 1000 + ",\"end\":" + System.currentTimeMillis() / 1000 + "}";
        mListener.onFinished(saveResult, result);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The event timestamp is in nanoseconds and is divided down to milliseconds. Walking and
        // running steps count alike.
        if (mStepRule.onAcceleration(event.timestamp / 1000000, event.values[0], event.values[1], event.values[2])
                != StepRule.NONE) {
            mCountedSteps++;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Unregisters here too, for when the service is destroyed without EndRecord having been
     * called.
     */
    @Override
    public void onDestroy() {
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        super.onDestroy();
    }
}
