/*
 * Started with "Start", or restarted by the system with a null intent, it registers one receiver
 * for the minute tick and battery changes. Each broadcast redraws the widgets, and a battery
 * change first saves the level as a percentage. isListening prevents a second registration and
 * lets onDestroy unregister only what was registered.
 */
package com.peltera.watchface.classicblack.widgets;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.classicblack.utils.Utils;

/*
 * Keeps the widgets current: redraws them each minute and saves the phone's battery when it changes.
 */
public class RefreshService extends Service {
    private final String TAG = "RefreshService";
    private final String SHARED_PREF_NAME = "ClassicBlack_Prefs";
    private SharedPreferences sharedPrefs;
    private boolean isListening = false;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Integer math: level 57 on scale 100 gives "57%", level 57 on scale 200 gives
                // "28%", and a missing level gives "0%".
                sharedPrefs.edit().putString("phoneBattery", (level * 100 / scale) + "%").commit();
            }
            Utils.updateWidgets(context, sharedPrefs);
        }
    };

    // "Start" keeps the widgets current, any other action stops the service once no widget is left
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // START_STICKY restarts arrive with a null intent and are treated as "Start", so the
        // receiver is registered again in a new process.
        String action = intent == null ? "Start" : intent.getAction();
        Log.d(TAG, "onStartCommand() " + action);

        if ("Start".equals(action)) {
            if (!isListening) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                // ACTION_TIME_TICK reaches only receivers registered at run time.
                // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery
                // state at once, triggering an immediate save and redraw.
                registerReceiver(refreshReceiver, filter);
                isListening = true;
            }
        } else if (!Utils.isFaceActive(sharedPrefs)) {
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which the flag avoids.
        if (isListening)
            unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
