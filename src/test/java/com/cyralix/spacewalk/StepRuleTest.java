/*
 * Unit tests of StepRule, which sorts readings into NONE, WALKING or RUNNING. An acceleration step
 * needs the magnitude to fall below the threshold and then reach it, and a step that comes sooner
 * than running_interval after the last one counts as running. The settings JSON falls back to
 * defaults when it is null, empty or has no known key.
 */
package com.cyralix.spacewalk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StepRuleTest {
    @Test
    public void stepIsARiseThroughTheThresholdAfterAFallBelowIt() {
        // Trace: 13 with no fall gives NONE, 9 falls, and |(0,12,5)| = 13 at 200 gives walking; 14
        // with no new fall gives NONE; 11.9 falls; 12.5 at 450 comes 250 ms after the step at 200,
        // under 300, so running; 10 falls; 13 at 750 comes 300 ms after 450, not under 300, so
        // walking.
        StepRule rule = new StepRule("{\"step_threshold\":12,\"running_interval\":300}");
        assertEquals(StepRule.NONE, rule.onAcceleration(0, 0, 0, 13));
        assertEquals(StepRule.NONE, rule.onAcceleration(100, 0, 0, 9));
        assertEquals(StepRule.WALKING, rule.onAcceleration(200, 0, 12, 5));
        assertEquals(StepRule.NONE, rule.onAcceleration(250, 0, 0, 14));
        assertEquals(StepRule.NONE, rule.onAcceleration(300, 0, 0, 11.9f));
        assertEquals(StepRule.RUNNING, rule.onAcceleration(450, 0, 0, 12.5f));
        assertEquals(StepRule.NONE, rule.onAcceleration(500, 0, 0, 10));
        assertEquals(StepRule.WALKING, rule.onAcceleration(750, 0, 0, 13));
    }

    @Test
    public void settingsFallBackToDefaults() {
        for (String pack : new String[] {null, "", "{}", "{\"other\":1}"}) {
            StepRule rule = new StepRule(pack);
            assertEquals(StepRule.DEFAULT_STEP_THRESHOLD, rule.stepThreshold, 0);
            assertEquals(StepRule.DEFAULT_RUNNING_INTERVAL, rule.runningInterval);
        }
        StepRule rule = new StepRule("{\"running_interval\":100}");
        assertEquals(StepRule.DEFAULT_STEP_THRESHOLD, rule.stepThreshold, 0);
        // The gap of 100 ms equals the interval, so it is walking; 1199 is only 99 ms after 1100,
        // so it is running.
        assertEquals(StepRule.WALKING, rule.onStep(1000));
        assertEquals(StepRule.WALKING, rule.onStep(1100));
        assertEquals(StepRule.RUNNING, rule.onStep(1199));
    }
}
