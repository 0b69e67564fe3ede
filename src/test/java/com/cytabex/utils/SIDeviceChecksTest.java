package com.cytabex.utils;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// SIMainActivity se ferme sur un emulateur ou un telephone roote (SIShellJobsTest) : pas sous Robolectric
@RunWith(RobolectricTestRunner.class)
public class SIDeviceChecksTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void robolectricIsNeitherEmulatorNorRooted() {
        // Both must be false here, otherwise every test that launches SIMainActivity would see it
        // close.
        assertFalse(EmulatorCheck.isRunningOnEmulator(context));
        assertFalse(RootDetector.isDeviceRooted(context));
    }
}
