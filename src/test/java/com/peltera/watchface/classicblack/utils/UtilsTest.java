/*
 * Checks two Utils helpers: timeToCheck, which compares a timestamp stored in PelteraData with an
 * interval, and isFaceActive, which reads the widget flags in the app's prefs.
 */
package com.peltera.watchface.classicblack.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void timeToCheckOnlyOnceTheIntervalHasPassed() {
        PelteraData pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
        // With nothing stored under the key the check is due; 2700000 ms is 45 minutes.
        assertTrue(Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000));

        pelteraData.putLong("weatherLastChecked", System.currentTimeMillis() - 60000);
        // One minute ago is well inside the interval, so it is not due.
        assertFalse(Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000));

        pelteraData.putLong("weatherLastChecked", System.currentTimeMillis() - 2700000);
        // An age of the full interval makes it due again.
        assertTrue(Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000));
    }

    @Test
    public void faceIsActiveWhileEitherWidgetIs() {
        SharedPreferences prefs = context.getSharedPreferences("ClassicBlack_Prefs", Context.MODE_PRIVATE);
        // With neither flag stored, the face counts as inactive.
        assertFalse(Utils.isFaceActive(prefs));

        prefs.edit().putBoolean("isLargeWidgetActive", true).commit();
        assertTrue(Utils.isFaceActive(prefs));

        prefs.edit().putBoolean("isLargeWidgetActive", false).putBoolean("isSmallWidgetActive", true).commit();
        assertTrue(Utils.isFaceActive(prefs));
    }
}
