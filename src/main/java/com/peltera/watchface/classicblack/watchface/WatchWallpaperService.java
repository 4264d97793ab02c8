/*
 * Runs the watch face as an Android live wallpaper: the service hands out a WatchEngine for each
 * host request. The engine keeps the SurfaceHolder from onSurfaceChanged, a centre x that
 * scrolling offsets move, and a DrawWatchFace built in onCreate. Every redraw goes through draw(),
 * which paints black, lets DrawWatchFace render onto the locked canvas and, while visible, reposts
 * itself after updateTime ms (30 by default). onCreate must run before any draw, since draw uses
 * the prefs and the face it creates.
 */
package com.peltera.watchface.classicblack.watchface;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

/*
 * The watch as live wallpaper: the face in its watch frame, redrawn every updateTime ms while visible.
 */
public class WatchWallpaperService extends WallpaperService {
    private final String TAG = "WatchWallpaperService";
    private final String SHARED_PREF_NAME = "ClassicBlack_Prefs";

    @Override
    public Engine onCreateEngine() {
        return new WatchEngine();
    }

    private class WatchEngine extends Engine {
        private final Handler handler = new Handler();
        private DrawWatchFace drawWatchFace;
        private SharedPreferences sharedPrefs;
        private SurfaceHolder surfaceHolder;
        private boolean visible;
        private int surfaceWidth;
        // where the watch is centred when wallpaperSize is 0: it follows the home screen's scrolling
        private float centerX;

        private final Runnable drawRunnable = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            Log.d(TAG, "onCreate()");
            sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            // The face is given half of the display's pixel width, not the surface width that
            // arrives later in onSurfaceChanged.
            drawWatchFace = new DrawWatchFace(WatchWallpaperService.this, null, false, getResources().getDisplayMetrics().widthPixels / 2);
            drawWatchFace.resetEverything();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            surfaceHolder = holder;
            surfaceWidth = width;
            centerX = width / 2f;
            draw();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // For a 720 px surface scrolled by -100 px, centerX becomes 360 - 100 = 260.
            centerX = surfaceWidth / 2f + xPixelOffset;
            draw();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible)
                draw();
            else
                handler.removeCallbacks(drawRunnable);
        }

        @Override
        public void onDestroy() {
            visible = false;
            handler.removeCallbacks(drawRunnable);
            super.onDestroy();
        }

        private void draw() {
            // Cancelling any queued frame first keeps at most one pending; without it, each offset
            // or surface change would start another repeating loop.
            handler.removeCallbacks(drawRunnable);
            // Before onSurfaceChanged there is no holder, and lockCanvas can return null; in both
            // cases no frame is painted, but the loop is still rescheduled while visible.
            Canvas canvas = surfaceHolder == null ? null : surfaceHolder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(Color.BLACK);
                    drawWatchFace.onDraw();
                    drawWatchFace.setLiveWallpaper(canvas, centerX);
                } finally {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            if (visible)
                handler.postDelayed(drawRunnable, sharedPrefs.getInt("updateTime", 30));
        }
    }
}
