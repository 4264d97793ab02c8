/*
 * Static helpers shared by the services and widgets. They draw the face into the widgets, read the
 * widget flags from the prefs passed in, test elapsed time, start RefreshService or WeatherService
 * with an action and cancel the weather alarm.
 */
package com.peltera.watchface.classicblack.utils;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.RemoteViews;

import com.peltera.watchface.classicblack.R;
import com.peltera.watchface.classicblack.watchface.DrawWatchFace;
import com.peltera.watchface.classicblack.weather.WeatherService;
import com.peltera.watchface.classicblack.widgets.ClockWidgetLarge;
import com.peltera.watchface.classicblack.widgets.ClockWidgetSmall;
import com.peltera.watchface.classicblack.widgets.RefreshService;

public class Utils {
    private static final String TAG = "Utils";
    // size in px of the face drawn for the widgets
    private static final int WIDGET_FACE_SIZE = 320;

    /**
     * Decodes the resource at full size, then scales it to a square of size by size, truncating
     * any fraction (47.9 gives 47 px); the aspect ratio is not kept.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int id, float size) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        return Bitmap.createScaledBitmap(bitmap, (int) size, (int) size, true);
    }

    // draw the face once and put it into every active widget
    public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
        Log.d(TAG, "updateWidgets()");
        // A single 320 px bitmap, drawn with no view and the widget flag set, is shared by both
        // widget kinds, so the face is drawn once per call.
        DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, WIDGET_FACE_SIZE);
        drawWatchFace.createWatchWidget();
        Bitmap widgetBitmap = drawWatchFace.getWidgetBitmap();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Each kind is updated only when its flag is true, and getAppWidgetIds covers every placed
        // instance of that provider. With neither flag set, the face is still drawn but no widget
        // receives it.
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_large);
            remoteViews.setImageViewBitmap(R.id.widget_image, widgetBitmap);
            appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidgetLarge.class)), remoteViews);
        }
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_small);
            remoteViews.setImageViewBitmap(R.id.widget_image, widgetBitmap);
            appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidgetSmall.class)), remoteViews);
        }
    }

    // whether a face that needs the weather is still active
    public static boolean isFaceActive(SharedPreferences sharedPrefs) {
        return sharedPrefs.getBoolean("isLargeWidgetActive", false) || sharedPrefs.getBoolean("isSmallWidgetActive", false);
    }

    // whether interval ms have passed since the time stored under key
    public static boolean timeToCheck(PelteraData pelteraData, String key, long interval) {
        // A key never stored reads as 0, so the first check is due at once. With interval
        // 2,700,000 and a stored 1,000,000, it becomes true at time 3,700,000.
        return System.currentTimeMillis() - pelteraData.getLong(key, 0) >= interval;
    }

    public static void refreshServiceAction(Context context, String action) {
        context.startService(new Intent(context, RefreshService.class).setAction(action));
    }

    public static void weatherServiceAction(Context context, String action, boolean timeToCheck) {
        // WeatherService reads this extra: false re-arms its alarm without fetching.
        context.startService(new Intent(context, WeatherService.class).setAction(action).putExtra("timeToCheck", timeToCheck));
    }

    public static void cancelWeatherAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // cancel matches the PendingIntent built by getAlarmIntent, because Intent matching
        // compares the component and action and ignores extras.
        alarmManager.cancel(WeatherService.getAlarmIntent(context));
    }
}
