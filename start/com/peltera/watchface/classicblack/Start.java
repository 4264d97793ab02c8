package com.peltera.watchface.classicblack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.peltera.watchface.classicblack.watchface.WatchWallpaperService;
import com.peltera.watchface.classicblack.widgets.ClockWidgetLarge;
import com.peltera.watchface.classicblack.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import stub.OpenWeatherServer;

/*
 * Starts the app here, with Robolectric as its host: runs the OpenWeather stand-in, sets the prefs
 * a user would have set and the phone's location, adds both widgets the way the home screen does,
 * runs the services they start, lets a minute pass and the battery change, and writes what each
 * widget shows to target/start/; then opens the app's screen and writes its preview of the face,
 * and draws the live wallpaper on the phone's screen.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    private final Application context = RuntimeEnvironment.getApplication();
    private final HomeScreen homeScreen = new HomeScreen(context);

    @Test
    public void start() throws Exception {
        OpenWeatherServer openWeather = new OpenWeatherServer(Paths.get("stubs/openweather/places.csv"));
        context.getSharedPreferences("ClassicBlack_Prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("isWatchSwitch", true).putBoolean("isPhoneSwitch", true).putString("watchBattery", "76%")
                .putBoolean("isStepSwitch", true).putInt("stepsTotal", 8421).putInt("widgetImage", 2)
                .putBoolean("isWeatherSwitch", true).putString("openWeatherUrl", openWeather.url()).commit();
        // the phone was last seen in London
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.1);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        // AsyncTasks run at once, so that the start sees their results
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        int large = homeScreen.addWidget(ClockWidgetLarge.class, R.layout.widget_large);
        int small = homeScreen.addWidget(ClockWidgetSmall.class, R.layout.widget_small);

        // a minute passes, and the phone's battery changes
        Thread.sleep(60000 - System.currentTimeMillis() % 60000);
        homeScreen.broadcast(new Intent(Intent.ACTION_TIME_TICK));
        homeScreen.broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));

        write("widget_large.png", homeScreen.shown(large));
        write("widget_small.png", homeScreen.shown(small));
        openWeather.stop();

        // the app's screen: the live preview of the face
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView preview = (ImageView) activity.findViewById(R.id.watch_preview);
        write("screen.png", ((BitmapDrawable) preview.getDrawable()).getBitmap());

        // the live wallpaper, on the phone's screen as the wallpaper host shows it
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        HomeScreen.WallpaperSurface surface = new HomeScreen.WallpaperSurface(display.widthPixels, display.heightPixels);
        WallpaperService.Engine engine = Robolectric.buildService(WatchWallpaperService.class).create().get().onCreateEngine();
        engine.onCreate(surface);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, display.widthPixels, display.heightPixels);
        engine.onVisibilityChanged(true);
        write("wallpaper.png", surface.screen);
        engine.onVisibilityChanged(false);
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
