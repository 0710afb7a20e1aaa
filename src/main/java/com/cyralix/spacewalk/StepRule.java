package com.cyralix.spacewalk;

import org.json.JSONObject;

/**
 * The pedometer's rule, shared by SwitchSensorService and AccelerometerManager. With the
 * accelerometer a step is the acceleration's magnitude rising through step_threshold (m/s²)
 * after having fallen below it; a step sooner than running_interval (ms) after the one before
 * is running, else walking.
 */
class StepRule {
    static final int NONE = 0;
    static final int WALKING = 1;
    static final int RUNNING = 2;
    static final double DEFAULT_STEP_THRESHOLD = 11.0;
    static final long DEFAULT_RUNNING_INTERVAL = 400;

    final double stepThreshold;
    final long runningInterval;
    private boolean fallenBelow;
    private long lastStepMillis = -1;

    StepRule(String settingPack) {
        JSONObject settings;
        try {
            settings = new JSONObject(settingPack);
        } catch (Exception e) {
            settings = new JSONObject();
        }
        stepThreshold = settings.optDouble("step_threshold", DEFAULT_STEP_THRESHOLD);
        runningInterval = settings.optLong("running_interval", DEFAULT_RUNNING_INTERVAL);
    }

    /** An accelerometer reading: answers NONE, WALKING or RUNNING. */
    int onAcceleration(long millis, float x, float y, float z) {
        if (Math.sqrt(x * x + y * y + z * z) < stepThreshold) {
            fallenBelow = true;
            return NONE;
        }
        if (!fallenBelow) {
            return NONE;
        }
        fallenBelow = false;
        return onStep(millis);
    }

    /** A step at that time: answers WALKING or RUNNING. */
    int onStep(long millis) {
        boolean running = lastStepMillis >= 0 && millis - lastStepMillis < runningInterval;
        lastStepMillis = millis;
        return running ? RUNNING : WALKING;
    }
}
