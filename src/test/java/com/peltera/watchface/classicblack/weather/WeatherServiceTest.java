/*
 * Checks WeatherService end to end against a stub OpenWeather server that answers from places.csv.
 * Each test points the prefs at the server, gives the phone a last known network location, and
 * runs AsyncTasks inline. HomeScreen delivers the widget broadcasts and starts the services they
 * ask for, and the test reads what the service stored in PelteraData and which alarm it set.
 */
package com.peltera.watchface.classicblack.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import com.peltera.watchface.classicblack.HomeScreen;
import com.peltera.watchface.classicblack.R;
import com.peltera.watchface.classicblack.utils.PelteraData;
import com.peltera.watchface.classicblack.utils.Utils;
import com.peltera.watchface.classicblack.widgets.ClockWidgetLarge;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;

import stub.OpenWeatherServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherServiceTest {
    /**
     * Shared by every test of the class: started once before them and stopped after the last.
     */
    private static OpenWeatherServer server;
    private Application context;
    private SharedPreferences prefs;
    private PelteraData pelteraData;
    private HomeScreen homeScreen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new OpenWeatherServer(Paths.get("stubs/openweather/places.csv"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("ClassicBlack_Prefs", Context.MODE_PRIVATE);
        // Weather is switched on and requests go to the stub's URL instead of the public service.
        prefs.edit().putBoolean("isWeatherSwitch", true).putString("openWeatherUrl", server.url()).commit();
        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
        homeScreen = new HomeScreen(context);
        // near Berlin, 4.2 °C and light rain in places.csv
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(52.4);
        location.setLongitude(13.1);
        locate(location);
        // the service's request runs at once, so the test sees its result
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void locate(Location location) {
        // Sets, or given null clears, the network provider's last known location, which the
        // service looks up.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void widgetShowsThePlacesTemperatureInCelsiusAndFahrenheit() {
        int widgetId = homeScreen.addWidget(ClockWidgetLarge.class, R.layout.widget_large);
        // 4.2 °C is stored as whole Fahrenheit: 4.2 × 9/5 + 32 = 39.56, rounded to 40.
        assertEquals(40, pelteraData.getInt("currentTemp", 0));
        // Light rain is OpenWeather condition 500, which the rules map to icon code 11.
        assertEquals(11, pelteraData.getInt("weatherCondition", -1));
        Bitmap celsius = homeScreen.shown(widgetId);

        // Switching isCelciusRadio off shows Fahrenheit, and the redraw on updateWidget must
        // differ from the Celsius frame.
        prefs.edit().putBoolean("isCelciusRadio", false).commit();
        homeScreen.updateWidget(widgetId);
        assertFalse(celsius.sameAs(homeScreen.shown(widgetId)));
    }

    @Test
    public void keepsTheOldWeatherWithoutLocationOrWhenTheRequestFails() {
        pelteraData.putInt("currentTemp", 70);
        // Replacing "weather" in the URL sends the request to a path the stub does not serve, so
        // the request fails and the 70 stays.
        prefs.edit().putString("openWeatherUrl", server.url().replace("weather", "unknown")).commit();
        Utils.weatherServiceAction(context, "Start", true);
        // Starting the service only queues an intent; runStartedServices creates the service and
        // delivers it.
        homeScreen.runStartedServices();
        assertEquals(70, pelteraData.getInt("currentTemp", 0));

        prefs.edit().putString("openWeatherUrl", server.url()).commit();
        locate(null);
        Utils.weatherServiceAction(context, "Start", true);
        homeScreen.runStartedServices();
        assertEquals(70, pelteraData.getInt("currentTemp", 0));
        // Without a location no check is recorded, so weatherLastChecked stays 0 and the next
        // start is still due.
        assertEquals(0, pelteraData.getLong("weatherLastChecked", 0));
    }

    @Test
    public void alarmIsKeptWithoutRequestUntilTheLastWidgetIsRemoved() {
        // Checked just now, so adding the widget schedules the alarm without a new request, and
        // the stored 70 is kept.
        pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
        pelteraData.putInt("currentTemp", 70);
        homeScreen.addWidget(ClockWidgetLarge.class, R.layout.widget_large);
        assertEquals(70, pelteraData.getInt("currentTemp", 0));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(2700000, alarm.interval);
        // The alarm repeats every 2700000 ms, the 45 minutes of the due check, and its intent
        // carries timeToCheck set to true.
        assertTrue(shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("timeToCheck", false));

        homeScreen.removeLastWidget(ClockWidgetLarge.class);
        assertNull(alarms().peekNextScheduledAlarm());
        // Disabling the last widget cancels the alarm, and the service stops itself.
        assertTrue(shadowOf(homeScreen.service(WeatherService.class).get()).isStoppedBySelf());
    }
}
