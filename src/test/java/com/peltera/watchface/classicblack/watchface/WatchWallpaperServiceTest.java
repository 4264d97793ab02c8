/*
 * Drives WatchWallpaperService's engine by hand in the host's order (onCreate, onSurfaceChanged,
 * visible) on a 720×1280 bitmap surface. It then changes the placement and size prefs and calls
 * onOffsetsChanged to force a redraw. Where the watch lands is measured as the bounds of non-black
 * pixels, and frame counts on the surface show the redraw loop.
 */
package com.peltera.watchface.classicblack.watchface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.peltera.watchface.classicblack.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

// a phone's screen; the app's classes are instrumented so that the face's clock is Robolectric's and each frame shows the same time
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.peltera.watchface.classicblack")
public class WatchWallpaperServiceTest {
    /**
     * 360×640 dp at xhdpi, two pixels per dp.
     */
    private static final int WIDTH = 720, HEIGHT = 1280;
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ClassicBlack_Prefs", Context.MODE_PRIVATE);

    // the bounds of what is painted on the black wallpaper: the face in its case
    private static Rect painted(Bitmap screen) {
        // Starts inverted so the first painted pixel sets it; an all-black screen returns it still
        // inverted.
        Rect bounds = new Rect(WIDTH, HEIGHT, 0, 0);
        for (int x = 0; x < WIDTH; x++)
            for (int y = 0; y < HEIGHT; y++)
                if (screen.getPixel(x, y) != Color.BLACK)
                    bounds.union(x, y);
        return bounds;
    }

    private Rect drawnAt(WallpaperService.Engine engine, HomeScreen.WallpaperSurface surface, int placement, int size, int xPixelOffset) {
        // The prefs are written first because the redraw that onOffsetsChanged triggers is what
        // applies them.
        prefs.edit().putInt("wallpaperPlacement", placement).putInt("wallpaperSize", size).commit();
        engine.onOffsetsChanged(0, 0, 0, 0, xPixelOffset, 0);
        return painted(surface.screen);
    }

    @Test
    public void watchIsDrawnWherePlacementAndScrollingPutIt() {
        prefs.edit().putInt("updateTime", 1000).commit();
        WallpaperService.Engine engine = Robolectric.buildService(WatchWallpaperService.class).create().get().onCreateEngine();
        HomeScreen.WallpaperSurface surface = new HomeScreen.WallpaperSurface(WIDTH, HEIGHT);
        engine.onCreate(surface);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        engine.onVisibilityChanged(true);

        Rect nearTop = drawnAt(engine, surface, 2, 1, 0);
        Rect atTwoThirds = drawnAt(engine, surface, 3, 1, 0);
        Rect nearBottom = drawnAt(engine, surface, 1, 1, 0);
        // Half the 720 px width times 1.48: 360 × 1.48 = 532.8, truncated to 532.
        int frameHeight = (int) (WIDTH / 2 * 1.48f);
        // Expected gaps, with 1 px tolerance: 844.8 - 32 - 532 = 280.8 px from placement 2 to 3,
        // and 1100.8 - 844.8 = 256 px from 3 to 1.
        assertEquals(HEIGHT * 0.66f - HEIGHT * 0.025f - frameHeight, atTwoThirds.top - nearTop.top, 1);
        assertEquals(HEIGHT * 0.86f - HEIGHT * 0.66f, nearBottom.top - atTwoThirds.top, 1);

        // At size 1 a -100 px scroll leaves the watch where it was; at size 0 it moves 100 px left
        // and keeps its height.
        assertEquals(nearTop, drawnAt(engine, surface, 2, 1, -100));
        Rect scrolled = drawnAt(engine, surface, 2, 0, -100);
        assertEquals(nearTop.left - 100, scrolled.left);
        assertEquals(nearTop.top, scrolled.top);

        // drawn every updateTime while visible, not when hidden
        int frames = surface.frames;
        // With updateTime 1000, one second of looper time gives exactly one frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(frames + 1, surface.frames);
        engine.onVisibilityChanged(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(frames + 1, surface.frames);
    }
}
