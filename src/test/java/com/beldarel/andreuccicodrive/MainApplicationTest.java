package com.beldarel.andreuccicodrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void uncaughtExceptionOpensTheCrashScreenWithTheReport() {
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        Intent crash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.beldarel.andreuccicodrive.CrashActivity", crash.getComponent().getClassName());
        assertTrue(crash.getStringExtra("exception").startsWith("java.lang.IllegalStateException: boom"));
    }
}
