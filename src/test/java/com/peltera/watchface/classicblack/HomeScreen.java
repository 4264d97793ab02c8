package com.peltera.watchface.classicblack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
 * What the home screen and Android do around the app, for the tests and the start:
 * adding and removing widgets, delivering broadcasts, starting the services the app asks for,
 * and the live wallpaper's surface.
 */
public class HomeScreen {
    private final Application context;
    private final ShadowAppWidgetManager widgets;
    /**
     * One controller per service class, kept across starts, so a service keeps its state as it
     * would on a device.
     */
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * add() returns false for a provider already seen, so a second widget of it sends nothing.
     */
    private final Set<Class<? extends AppWidgetProvider>> providers = new HashSet<>();

    public HomeScreen(Application context) {
        this.context = context;
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    // the first widget of a provider enables it, then it is updated; Robolectric enables only the first provider
    public int addWidget(Class<? extends AppWidgetProvider> type, int layout) {
        if (providers.add(type) && providers.size() > 1)
            ReflectionHelpers.callConstructor(type).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        int widgetId = widgets.createWidget(type, layout);
        // Services started by enabling or updating have run before the id is returned, so the
        // widget is already drawn.
        runStartedServices();
        return widgetId;
    }

    public void updateWidget(int widgetId) {
        // Calls onUpdate on the provider instance the manager holds, as a system update would.
        widgets.getAppWidgetProviderFor(widgetId).onUpdate(context, AppWidgetManager.getInstance(context), new int[]{widgetId});
        runStartedServices();
    }

    // removing the last widget of a provider disables it
    public void removeLastWidget(Class<? extends AppWidgetProvider> type) {
        // The widget itself stays in the manager, so shown() still returns its last image
        // afterwards.
        ReflectionHelpers.callConstructor(type).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        runStartedServices();
    }

    public Bitmap shown(int widgetId) {
        ImageView imageView = (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.widget_image);
        // Works only when the widget's image was set as a bitmap.
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    public void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        runStartedServices();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> ServiceController<T> service(Class<T> type) {
        // Null for a service that was never started.
        return (ServiceController<T>) services.get(type);
    }

    // as Android does: each service is created once, then given every intent it was started with
    public void runStartedServices() {
        // Lets broadcasts and posted work run first, so their startService calls are queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            // Only explicit intents work here: their component names the class to build.
            Class<? extends Service> type = ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName()).asSubclass(Service.class);
            if (!services.containsKey(type))
                services.put(type, Robolectric.buildService(type).create());
            // Every start is given flags 0 and start id 1.
            services.get(type).withIntent(intent).startCommand(0, 1);
            // Runs what the service posted, so services it starts in turn are picked up by the
            // same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // the wallpaper host's surface
    public static class WallpaperSurface extends ShadowSurfaceView.FakeSurfaceHolder {
        public final Bitmap screen;
        public int frames;

        public WallpaperSurface(int width, int height) {
            screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Canvas lockCanvas() {
            // Every lock returns a new canvas over the same bitmap, so frames paint over each
            // other.
            frames++;
            return new Canvas(screen);
        }
    }
}
