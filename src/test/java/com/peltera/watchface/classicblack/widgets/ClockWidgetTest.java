/*
 * Checks both clock widgets as the home screen shows them: HomeScreen adds widgets, runs the
 * services they start, and reads the bitmap in each widget's ImageView. Tests change a pref or
 * send a broadcast, then compare the new bitmap with the old one. They also follow RefreshService,
 * which redraws the widgets on time ticks and battery changes and stops when no widget is left.
 */
package com.peltera.watchface.classicblack.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.BatteryManager;

import com.peltera.watchface.classicblack.HomeScreen;
import com.peltera.watchface.classicblack.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetTest {
    private SharedPreferences prefs;
    private HomeScreen homeScreen;

    @Before
    public void setUp() {
        Application context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("ClassicBlack_Prefs", Context.MODE_PRIVATE);
        // Watch battery, phone battery and steps are switched on so the face has those readings to
        // draw.
        prefs.edit().putBoolean("isWatchSwitch", true).putBoolean("isPhoneSwitch", true).putString("watchBattery", "42%")
                .putBoolean("isStepSwitch", true).putInt("stepsTotal", 1234).commit();
        homeScreen = new HomeScreen(context);
    }

    /**
     * A pixel of 0 is fully transparent, so any other value means something was drawn.
     */
    private static boolean painted(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) != 0)
                    return true;
        return false;
    }

    private void assertShowsFace(int widgetId, String activeKey) {
        // Adding the widget must have set its active flag.
        assertTrue(prefs.getBoolean(activeKey, false));
        Bitmap twelveHour = homeScreen.shown(widgetId);
        assertTrue(painted(twelveHour));

        prefs.edit().putBoolean("isArmyTimeSwitch", true).commit();
        // The face is only redrawn when the widget is updated, and the 24-hour switch must change
        // what is shown.
        homeScreen.updateWidget(widgetId);
        assertFalse(twelveHour.sameAs(homeScreen.shown(widgetId)));
    }

    @Test
    public void largeWidgetShowsTheFaceFromThePrefs() {
        assertShowsFace(homeScreen.addWidget(ClockWidgetLarge.class, R.layout.widget_large), "isLargeWidgetActive");
    }

    @Test
    public void smallWidgetShowsTheFaceFromThePrefs() {
        assertShowsFace(homeScreen.addWidget(ClockWidgetSmall.class, R.layout.widget_small), "isSmallWidgetActive");
    }

    // the app's classes are instrumented so that the face's clock is Robolectric's, which the test moves on
    @Test
    @Config(instrumentedPackages = "com.peltera.watchface.classicblack")
    public void refreshServiceShowsTheNewMinuteAndPhoneBattery() {
        int widgetId = homeScreen.addWidget(ClockWidgetLarge.class, R.layout.widget_large);
        Bitmap before = homeScreen.shown(widgetId);

        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // Time moves a minute before the tick, since the instrumented face reads Robolectric's
        // clock.
        homeScreen.broadcast(new Intent(Intent.ACTION_TIME_TICK));
        Bitmap nextMinute = homeScreen.shown(widgetId);
        assertFalse(before.sameAs(nextMinute));

        homeScreen.broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Level 57 of scale 100 is stored as "57%", and the widget is redrawn with it.
        assertEquals("57%", prefs.getString("phoneBattery", ""));
        assertFalse(nextMinute.sameAs(homeScreen.shown(widgetId)));
    }

    @Test
    public void refreshServiceStopsWhenNoWidgetIsLeftAndStopsListening() {
        int widgetId = homeScreen.addWidget(ClockWidgetLarge.class, R.layout.widget_large);
        homeScreen.addWidget(ClockWidgetSmall.class, R.layout.widget_small);
        // Both providers share the one RefreshService that HomeScreen created for the first start.
        RefreshService service = homeScreen.service(RefreshService.class).get();

        homeScreen.removeLastWidget(ClockWidgetSmall.class);
        // The large widget remains, so the service keeps running.
        assertFalse(shadowOf(service).isStoppedBySelf());

        homeScreen.removeLastWidget(ClockWidgetLarge.class);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Destroyed as Android would after stopSelf; a later tick must leave the very same Bitmap
        // object shown, so nothing redraws.
        homeScreen.service(RefreshService.class).destroy();
        Bitmap last = homeScreen.shown(widgetId);
        homeScreen.broadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertSame(last, homeScreen.shown(widgetId));
    }

    // the arc of a ranged complication shows how far its value is into its range, wherever the range starts
    @Test
    public void rangedComplicationShowsTheShareOfItsRange() {
        // Both strings place the value halfway into its range, first 0 in -50 to 50 and then 50 in
        // 0 to 100, so the two frames must match pixel for pixel.
        prefs.edit().putBoolean("isThirdPartyCompDigital", true).putString("COMPLICATION_DIGITAL_DATA", "false_TEMP_0_0_-50_50_false").commit();
        int widgetId = homeScreen.addWidget(ClockWidgetLarge.class, R.layout.widget_large);
        Bitmap halfFromNegative = homeScreen.shown(widgetId);

        prefs.edit().putString("COMPLICATION_DIGITAL_DATA", "false_TEMP_0_50_0_100_false").commit();
        homeScreen.updateWidget(widgetId);
        assertTrue(halfFromNegative.sameAs(homeScreen.shown(widgetId)));
    }
}
