package com.peltera.watchface.classicblack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.classicblack.widgets.ClockWidgetLarge;
import com.peltera.watchface.classicblack.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/*
 * Starts the app here, with Robolectric as its host: sets the prefs a user would have set,
 * adds both widgets the way the home screen does, runs the services they start, lets a minute
 * pass and the battery change, and writes what each widget shows to target/start/.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        context.getSharedPreferences("ClassicBlack_Prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("isWatchSwitch", true).putBoolean("isPhoneSwitch", true).putString("watchBattery", "76%")
                .putBoolean("isStepSwitch", true).putInt("stepsTotal", 8421).putInt("widgetImage", 2).commit();

        new ClockWidgetLarge().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        int large = widgets.createWidget(ClockWidgetLarge.class, R.layout.widget_large);
        new ClockWidgetSmall().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        int small = widgets.createWidget(ClockWidgetSmall.class, R.layout.widget_small);

        runStartedServices();

        // a minute passes, and the phone's battery changes
        Thread.sleep(60000 - System.currentTimeMillis() % 60000);
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));

        write("widget_large.png", shown(large));
        write("widget_small.png", shown(small));
    }

    // as Android does: each service is created once, then given every intent it was started with
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (!services.containsKey(type))
                services.put(type, Robolectric.buildService(type).create());
            services.get(type).withIntent(intent).startCommand(0, services.size());
        }
    }

    private void broadcast(Intent intent) throws Exception {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    private Bitmap shown(int widgetId) {
        ImageView imageView = (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.widget_image);
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    private static void write(String name, Bitmap bitmap) throws Exception {
        File file = new File("target/start", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
