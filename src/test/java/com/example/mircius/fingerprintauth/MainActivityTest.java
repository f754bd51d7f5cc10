/*
 * Launches MainActivity with the package's own launcher intent, as a home screen would, and checks
 * that it opens the unlock screen: the action bar title and the prompt shown when no default
 * account is saved.
 */
package com.example.mircius.fingerprintauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherIntentShowsTheUnlockScreen() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.mircius.fingerprintauth");
        // Passing the intent lets the activity see the same extras and action the launcher would
        // send.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        assertEquals("Unlock", activity.getSupportActionBar().getTitle());
        assertTrue(((TextView) activity.findViewById(R.id.unlock_text)).getText().toString().startsWith("No default account set."));
    }
}
