package com.peltera.watchface.classicblack.widgets;

import static org.junit.Assert.assertFalse;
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
import android.widget.ImageView;

import com.peltera.watchface.classicblack.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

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
                .putString("phoneBattery", "57%").putBoolean("isStepSwitch", true).putInt("stepsTotal", 1234).commit();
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

    @Test
    public void removingTheLastWidgetMarksItInactive() {
        addWidget(new ClockWidgetLarge(), ClockWidgetLarge.class, R.layout.widget_large);
        new ClockWidgetLarge().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(prefs.getBoolean("isLargeWidgetActive", true));
    }
}
