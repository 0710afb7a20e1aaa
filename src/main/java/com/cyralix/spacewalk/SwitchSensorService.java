/*
 * Works as a started service; each start intent replaces the previous sensor registration. An
 * intent with enabled false stops the service. Otherwise it builds a StepRule from setting_pack
 * and listens to the accelerometer or to the step detector. Every detected step adds one walking
 * or one running step to the current hour in StepDBHelper.
 */
package com.cyralix.spacewalk;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

/**
 * Counts steps in the background into StepDBHelper while enabled, from the step detector or the
 * accelerometer, as startStepCounter and stopStepCounter ask.
 */
public class SwitchSensorService extends Service implements SensorEventListener {
    private SensorManager mSensorManager;
    private StepRule mStepRule;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Dropping the old registration first keeps repeated starts from registering this listener
        // twice.
        mSensorManager.unregisterListener(this);
        if (!intent.getBooleanExtra("enabled", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        mStepRule = new StepRule(intent.getStringExtra("setting_pack"));
        // Any other value, or none at all, selects the step detector.
        int type = "accelerometer".equals(intent.getStringExtra("target_sensor"))
                ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_STEP_DETECTOR;
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(type), SensorManager.SENSOR_DELAY_GAME);
        // If the system kills the service, it restarts it with the last intent, which restores the
        // same sensor and settings.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long millis = event.timestamp / 1000000;
        // Each step-detector event is one step, which onStep classifies by the time since the
        // previous step.
        int step = event.sensor.getType() == Sensor.TYPE_ACCELEROMETER
                ? mStepRule.onAcceleration(millis, event.values[0], event.values[1], event.values[2])
                : mStepRule.onStep(millis);
        if (step != StepRule.NONE) {
            // The hour is taken from the wall clock at processing time, not from the event
            // timestamp.
            StepDBHelper.getSharedHelper(this).addSteps(System.currentTimeMillis(),
                    step == StepRule.WALKING ? 1 : 0, step == StepRule.RUNNING ? 1 : 0);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
