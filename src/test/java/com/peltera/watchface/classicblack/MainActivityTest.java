/*
 * Checks the live preview in MainActivity's watch_preview ImageView by cropping regions of its
 * bitmap and comparing them as Robolectric's clock and the main looper are moved on. Each test
 * stores updateTime 1000, runs AsyncTasks inline and builds the activity. It then idles the looper
 * so the first frame is shown, and moves time and idles again so the next redraw lands before
 * comparing.
 */
package com.peltera.watchface.classicblack;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.TimeZone;

// the app's classes are instrumented so that the face's clock is Robolectric's, which the test moves on
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.peltera.watchface.classicblack")
public class MainActivityTest {
    /**
     * Captured before any test changes it, so restoreZone can undo the UTC and Asia/Kolkata
     * defaults set below and later tests in the same JVM see the usual zone.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    // the digital time's row of the face, above its seconds
    private static Bitmap digitalTimeShown(ImageView imageView) {
        Bitmap face = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        // The crop spans the middle third of the width, from 22% to 31% of the height; for a 300
        // px square face that is x 100 to 200, y 66 to 93.
        return Bitmap.createBitmap(face, face.getWidth() / 3, (int) (face.getHeight() * 0.22f), face.getWidth() / 3, (int) (face.getHeight() * 0.09f));
    }

    // the date's window, right of the digital time
    private static Bitmap dateShown(ImageView imageView) {
        Bitmap face = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        // For a 700 px square face this is the 100 px square starting at x 448, y 168.
        return Bitmap.createBitmap(face, (int) (face.getWidth() * 0.64f), (int) (face.getHeight() * 0.24f), face.getWidth() / 7, face.getHeight() / 7);
    }

    private static void idleFor(Duration duration) {
        // Advances the clock and runs every main-looper task due in that span, which is how posted
        // redraws fire.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void previewIsRedrawnAndFollowsTheTimeZone() {
        Application context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("ClassicBlack_Prefs", Context.MODE_PRIVATE).edit().putInt("updateTime", 1000).commit();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // half a minute on, the second hand points down, away from the digital time's row
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView imageView = (ImageView) activity.findViewById(R.id.watch_preview);
        Bitmap first = digitalTimeShown(imageView);
        idleFor(Duration.ofMinutes(1));
        Bitmap nextMinute = digitalTimeShown(imageView);
        assertFalse(first.sameAs(nextMinute));

        // Setting the JVM default alone changes nothing shown a second later; the face follows
        // only after the ACTION_TIMEZONE_CHANGED broadcast. Kolkata is UTC+5:30, so both the hour
        // and the minute digits differ from UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        idleFor(Duration.ofSeconds(1));
        assertTrue(nextMinute.sameAs(digitalTimeShown(imageView)));
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Kolkata"));
        idleFor(Duration.ofSeconds(1));
        assertFalse(nextMinute.sameAs(digitalTimeShown(imageView)));
    }

    @Test
    public void previewShowsTheNextDayWithTheDigitalTimeOff() {
        RuntimeEnvironment.getApplication().getSharedPreferences("ClassicBlack_Prefs", Context.MODE_PRIVATE).edit()
                .putInt("updateTime", 1000).putBoolean("isDigitalSwitch", false).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView imageView = (ImageView) activity.findViewById(R.id.watch_preview);
        Bitmap today = dateShown(imageView);

        // A day on, with one second idled so the next 1000 ms redraw runs, the date window must
        // show a different day.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        idleFor(Duration.ofSeconds(1));
        assertFalse(today.sameAs(dateShown(imageView)));
    }
}
