/*
 * Every start other than "Stop" first re-arms a repeating alarm that restarts this service. Unless
 * told the check is not due, it then runs a WeatherTask. The task reads the last network fix and
 * requests the weather in imperial units. It then stores the rounded temperature, converted
 * condition code and check time, and on success redraws the widgets from the main thread.
 */
package com.peltera.watchface.classicblack.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.classicblack.R;
import com.peltera.watchface.classicblack.utils.PelteraData;
import com.peltera.watchface.classicblack.utils.Utils;
import com.peltera.watchface.classicblack.weather.OpenWeather.ConvertCondition;
import com.peltera.watchface.classicblack.weather.OpenWeather.StringFormater;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Fetches the current weather for the phone's last known location from OpenWeather,
 * saves it in PelteraData for the face and redraws the widgets; an alarm starts it again every 45 minutes.
 */
public class WeatherService extends Service {
    private final String TAG = "WeatherService";
    private final String SHARED_PREF_NAME = "ClassicBlack_Prefs";
    /**
     * 45 minutes × 60 s × 1000 ms = 2,700,000 ms.
     */
    private static final long WEATHER_INTERVAL = 2700000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent, so
        // intent is set here.
        String action = intent.getAction();
        Log.d(TAG, "onStartCommand() " + action);

        // Stopping leaves any alarm in place; Utils.cancelWeatherAlarm removes it.
        if ("Stop".equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // getAlarmIntent yields an equal PendingIntent each time, so this replaces the earlier
        // alarm, and its first run moves 45 minutes past the latest start. RTC does not wake a
        // sleeping device, and the inexact timing lets the system batch it.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + WEATHER_INTERVAL, WEATHER_INTERVAL, getAlarmIntent(this));

        // A missing extra counts as due, so only an explicit false skips the fetch.
        if (intent.getBooleanExtra("timeToCheck", true))
            new WeatherTask().execute();
        return START_NOT_STICKY;
    }

    // starts the service to check the weather; the same intent sets and cancels the alarm
    public static PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent(context, WeatherService.class).setAction("Start").putExtra("timeToCheck", true);
        // Request code 0 and the same intent make this one shared PendingIntent for setting and
        // cancelling. FLAG_UPDATE_CURRENT keeps it and refreshes its extras.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private class WeatherTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            HttpURLConnection connection = null;
            try {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Only the cached network fix is used, and no new one is requested. Without a fix
                // the task returns false, and the stored weather and widgets are left as they
                // were.
                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location == null) {
                    Log.d(TAG, "no location");
                    return false;
                }

                // The prefs may override the endpoint and key, else the string resources apply.
                // Latitude 51.5 and longitude -0.1 give
                // "?lat=51.5&lon=-0.1&units=imperial&appid=…", so temp arrives in °F.
                String url = sharedPrefs.getString("openWeatherUrl", getString(R.string.openweather_url))
                        + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude() + "&units=imperial"
                        + "&appid=" + sharedPrefs.getString("openWeatherKey", getString(R.string.openweather_key));
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Any status other than 200 returns false before anything is stored.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "weather request failed: " + connection.getResponseCode());
                    return false;
                }

                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                // Reads the whole body into memory in 4 KB chunks until read returns -1, then
                // decodes it once as UTF-8, so multi-byte characters split across chunks stay
                // intact.
                for (int read; (read = in.read(buffer)) != -1; )
                    body.write(buffer, 0, read);
                JSONObject weather = new JSONObject(body.toString("UTF-8"));
                JSONObject condition = weather.getJSONArray("weather").getJSONObject(0);
                // Math.round rounds half up, so 52.5 °F is stored as 53 and 52.49 as 52.
                int currentTemp = (int) Math.round(weather.getJSONObject("main").getDouble("temp"));
                Log.d(TAG, "weather: " + currentTemp + "°F, " + StringFormater.capitalize(condition.getString("description")));

                // This writes the "data" file, not ClassicBlack_Prefs, which holds the flags the
                // widgets read.
                PelteraData pelteraData = new PelteraData(WeatherService.this, "data", "DATA_KEY_PLACEHOLDER");
                pelteraData.putInt("currentTemp", currentTemp);
                // The raw OpenWeather id is stored only after ConvertCondition maps it to the code
                // WeatherIcons looks up.
                pelteraData.putInt("weatherCondition", ConvertCondition.ConvertConditionResult(condition.getInt("id")));
                pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
                return true;
            } catch (Exception e) {
                Log.d(TAG, "weather request failed");
                e.printStackTrace();
                return false;
            } finally {
                // Runs on every path once a connection exists, including the early return on a bad
                // status.
                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Boolean isUpdated) {
            // onPostExecute runs on the main thread, and widgets are redrawn only after a stored
            // update.
            if (isUpdated)
                Utils.updateWidgets(WeatherService.this, getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
