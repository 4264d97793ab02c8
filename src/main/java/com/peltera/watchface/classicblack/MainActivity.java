/*
 * Shows a preview of the face in the watch_preview image. onCreate builds one DrawWatchFace and
 * calls createWatch once. onResume and onPause then pair start with endWatchRefresh, and onDestroy
 * reports the face as no longer visible.
 */
package com.peltera.watchface.classicblack;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.peltera.watchface.classicblack.watchface.DrawWatchFace;

/*
 * The app's screen: a live preview of the face.
 */
public class MainActivity extends Activity {
    private DrawWatchFace drawWatchFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ImageView imageView = (ImageView) findViewById(R.id.watch_preview);
        // The face gets the real ImageView, false and the screen width in pixels, where
        // Utils.updateWidgets passes null, true and a fixed 320 px.
        drawWatchFace = new DrawWatchFace(this, imageView, false, getResources().getDisplayMetrics().widthPixels);
        drawWatchFace.createWatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        drawWatchFace.start();
    }

    @Override
    protected void onPause() {
        drawWatchFace.endWatchRefresh();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        drawWatchFace.onVisibilityChanged(false);
        super.onDestroy();
    }
}
