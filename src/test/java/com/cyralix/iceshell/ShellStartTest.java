/*
 * Checks that the application Robolectric creates, the ISProxyApplication shell, makes a
 * WalkrUnityApplication that shares its base context, whose LayoutInflater is bound to the real
 * application, and that App Center is configured. Start-up ends on work run later, so the test
 * pumps the main looper while it watches stderr for the native crash listener line.
 */
package com.cyralix.iceshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.LayoutInflater;

import com.cyralix.spacewalk.WalkrUnityApplication;
import com.microsoft.appcenter.AppCenter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {
    @Test
    public void shellCreatesTheNamedApplicationAndStartsAppCenter() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldErr = System.err;
        // Autoflush makes each printed line visible to the contains checks at once.
        System.setErr(new PrintStream(err, true));
        try {
            // It runs up to 100 rounds of 50 ms, about five seconds, and idles the main looper
            // each round so posted start-up work can run.
            for (int i = 0; i < 100 && !err.toString().contains("native crashes listener on /"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } finally {
            // The real stderr is restored even if the wait is interrupted.
            System.setErr(oldErr);
        }
        ISProxyApplication shell = (ISProxyApplication) RuntimeEnvironment.getApplication();
        assertEquals(WalkrUnityApplication.class, ISProxyApplication.realApplication.getClass());
        assertSame(shell.getBaseContext(), ISProxyApplication.realApplication.getBaseContext());
        // The inflater's private mContext is read by reflection to prove that it belongs to the
        // real application and not to the shell.
        Field inflaterContext = LayoutInflater.class.getDeclaredField("mContext");
        inflaterContext.setAccessible(true);
        assertSame(ISProxyApplication.realApplication, inflaterContext.get(LayoutInflater.from(ISProxyApplication.realApplication)));
        assertTrue(AppCenter.isConfigured());
        // The captured output is the failure message, so a missing listener line shows what was
        // printed instead.
        assertTrue(err.toString(), err.toString().contains("native crashes listener on /"));
    }
}
