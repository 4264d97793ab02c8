package com.peltera.watchface.classicblack.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.classicblack.utils.PelteraData;
import com.peltera.watchface.classicblack.utils.Utils;

/*
 * Loads small clock widget on home screen.
 */
public class ClockWidgetSmall extends AppWidgetProvider {
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private final String TAG = "ClockWidgetSmall";
    private final String SHARED_PREF_NAME = "ClassicBlack_Prefs";
    // a description of the action
    static final String UPDATE_TIME = "com.peltera.watchface.classicblack.WIDGET_UPDATE";
    private PelteraData pelteraData;

    // save that small widget was added, start the refresh service and, if enabled, the weather service
    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled()");
        super.onEnabled(context);
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();
        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");

        Utils.refreshServiceAction(context, "Start");

        // start weather service if it's toggled in settings
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            Utils.weatherServiceAction(context, "Start", Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000));
        }

        Utils.updateWidgets(context, sharedPrefs);
    }

    // save that small widget was removed and stop the weather service if the watch face isn't active
    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled()");
        super.onDisabled(context);
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isSmallWidgetActive", false).commit();
        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");

        Utils.refreshServiceAction(context.getApplicationContext(), "");

        if(!Utils.isFaceActive(sharedPrefs)) {
            // stop weather service
            Utils.weatherServiceAction(context.getApplicationContext(), "Stop", Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000));
            Utils.cancelWeatherAlarm(context.getApplicationContext());
        }
    }

    // update widget
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate()");
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();
        Utils.updateWidgets(context, sharedPrefs);
    }
}
