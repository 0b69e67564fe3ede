package com.cytabex.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

// SIMainActivity se ferme sur un emulateur ou un telephone roote
@RunWith(RobolectricTestRunner.class)
public class SIDeviceChecksTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void robolectricIsNeitherEmulatorNorRooted() {
        assertFalse(EmulatorCheck.isRunningOnEmulator(context));
        assertFalse(RootDetector.isDeviceRooted(context));
    }

    @Test
    public void androidEmulatorIsDetected() {
        ShadowBuild.setFingerprint("google/sdk_gphone64_x86_64/emu64xa:14/UE1A.230829.036/10845293:user/release-keys");
        ShadowBuild.setHardware("ranchu");
        ShadowBuild.setProduct("sdk_gphone64_x86_64");
        ShadowBuild.setModel("sdk_gphone64_x86_64");
        assertTrue(EmulatorCheck.isRunningOnEmulator(context));
    }

    @Test
    public void testKeysBuildIsRooted() {
        ShadowBuild.setTags("test-keys");
        assertTrue(RootDetector.isDeviceRooted(context));
    }
}
