package com.peltera.watchface.classicblack.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.classicblack.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetTest {
    private Application context;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("ClassicBlack_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("isWatchSwitch", true).putBoolean("isPhoneSwitch", true).putString("watchBattery", "42%")
                .putBoolean("isStepSwitch", true).putInt("stepsTotal", 1234).commit();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    // as the home screen does: the first widget of a provider enables it, then it is updated
    private int addWidget(AppWidgetProvider provider, Class<? extends AppWidgetProvider> type, int layout) {
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        return widgets.createWidget(type, layout);
    }

    private Bitmap shown(int widgetId) {
        ImageView imageView = (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.widget_image);
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    private static boolean painted(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) != 0)
                    return true;
        return false;
    }

    private void assertShowsFace(int widgetId, String activeKey) {
        assertTrue(prefs.getBoolean(activeKey, false));
        Bitmap twelveHour = shown(widgetId);
        assertTrue(painted(twelveHour));

        prefs.edit().putBoolean("isArmyTimeSwitch", true).commit();
        widgets.getAppWidgetProviderFor(widgetId).onUpdate(context, AppWidgetManager.getInstance(context), new int[]{widgetId});
        assertFalse(twelveHour.sameAs(shown(widgetId)));
    }

    @Test
    public void largeWidgetShowsTheFaceFromThePrefs() {
        int widgetId = addWidget(new ClockWidgetLarge(), ClockWidgetLarge.class, R.layout.widget_large);
        assertShowsFace(widgetId, "isLargeWidgetActive");
    }

    @Test
    public void smallWidgetShowsTheFaceFromThePrefs() {
        int widgetId = addWidget(new ClockWidgetSmall(), ClockWidgetSmall.class, R.layout.widget_small);
        assertShowsFace(widgetId, "isSmallWidgetActive");
    }

    // the service as Android starts it for the intent the app sent last
    private ServiceController<RefreshService> startService(ServiceController<RefreshService> service) {
        Intent intent = shadowOf(context).getNextStartedService();
        shadowOf(context).clearStartedServices();
        if (service == null)
            service = Robolectric.buildService(RefreshService.class, intent).create();
        return service.withIntent(intent).startCommand(0, 1);
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the app's classes are instrumented so that the face's clock is Robolectric's, which the test moves on
    @Test
    @Config(instrumentedPackages = "com.peltera.watchface.classicblack")
    public void refreshServiceShowsTheNewMinuteAndPhoneBattery() {
        int widgetId = addWidget(new ClockWidgetLarge(), ClockWidgetLarge.class, R.layout.widget_large);
        startService(null);
        Bitmap before = shown(widgetId);

        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        Bitmap nextMinute = shown(widgetId);
        assertFalse(before.sameAs(nextMinute));

        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals("57%", prefs.getString("phoneBattery", ""));
        assertFalse(nextMinute.sameAs(shown(widgetId)));
    }

    @Test
    public void refreshServiceStopsWhenNoWidgetIsLeftAndStopsListening() {
        int widgetId = addWidget(new ClockWidgetLarge(), ClockWidgetLarge.class, R.layout.widget_large);
        addWidget(new ClockWidgetSmall(), ClockWidgetSmall.class, R.layout.widget_small);
        ServiceController<RefreshService> service = startService(null);

        new ClockWidgetSmall().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        startService(service);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        new ClockWidgetLarge().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        startService(service);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        service.destroy();
        Bitmap last = shown(widgetId);
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertSame(last, shown(widgetId));
    }
}
