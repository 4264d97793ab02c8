/*
 * Renders an analog watch face with up to five complication slots into one square off-screen
 * bitmap. That bitmap is then shown in an ImageView, composed into a framed widget bitmap, or
 * drawn onto a live-wallpaper canvas. Setup runs either on a background AsyncTask (createWatch) or
 * synchronously (createWatchWidget). Setup reads the preferences, builds every Paint, decodes the
 * drawables and scales them by the ratio of screen size to the mask image, then sizes text from
 * the screen width. Each onDraw reads the shared preferences again to choose ambient, grayscale or
 * full-color drawing and to decide which slots to fill. It paints background, complications and
 * hands, then a mask that trims the face to shape. For the non-widget case a Handler loop repeats
 * onDraw every updateTime milliseconds, and a time-zone receiver keeps the calendars and date
 * formats current.
 */
package com.peltera.watchface.classicblack.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.peltera.watchface.classicblack.R;
import com.peltera.watchface.classicblack.utils.PelteraData;
import com.peltera.watchface.classicblack.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Google API client callbacks only log and reset stepsRequested. The drawing state sits in the
 * fields below, shared by the setup thread, the main-thread refresh loop, the time-zone receiver
 * and the public setters, so a value set by one path is read by the others on the next frame.
 */
public class DrawWatchFace implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    final static String DIGITAL_COLON_STRING = ":";
    private final static long DIGITAL_NORMAL_UPDATE_RATE_MS = 20;
    final static int DIGITAL_MUTE_ALPHA = 255;
    final static int DIGITAL_NORMAL_ALPHA = 255;
    /**
     * Bitmaps decoded from drawables in scaleAllImages and multiplied by scale, so their pixel
     * sizes follow the screen rather than the source art. recycleAllBitmaps frees most of them,
     * and any of those must be decoded again before the next onDraw.
     */
    private Bitmap centerBitmap;
    private Bitmap hourHandBitmap;
    private Bitmap minuteHandBitmap;
    private Bitmap hourHandColorBitmap;
    private Bitmap minuteHandColorBitmap;
    private Bitmap hourHandShadowBitmap;
    private Bitmap minuteHandShadowBitmap;
    private Bitmap secondHandShadowBitmap;
    private Bitmap secondHandBitmap;
    private Bitmap stepCounterBitmap;
    private Bitmap hourHandAmbientBitmap;
    private Bitmap minuteHandAmbientBitmap;
    private Bitmap weatherIconBitmap;
    private Bitmap numbersBitmap;
    private Bitmap backgroundBitmap;
    private Bitmap backgroundAnimateBitmap;
    private Bitmap plateBitmap;
    private Bitmap stepPlateBitmap;
    private Bitmap stepAmbientPlateBitmap;
    private Bitmap datePlateBitmap;
    private Bitmap dateAmbientPlateBitmap;
    /**
     * Each paint is created once in setupEverything. setupOptions, setColor, resetHandsFilter and
     * setAmbientScreenColors later change colors and filters in place, so how a paint looks
     * depends on the last of those calls, not on its creation.
     */
    private Paint backgroundPaint;
    private Paint backgroundBitmapPaint;
    private Paint backgroundColorTintPaint;
    private Paint ambientColorTintPaint;
    private Paint ambientCircleCenterPaint;
    private Paint tickPaint;
    private Paint weatherBitmapPaint;
    private Paint weatherTextPaint;
    private Paint shortcutPaint;
    private Paint shortcutBWPaint;
    private Paint phoneBitmapPaint;
    private Paint phoneBatteryTextPaint;
    private Paint stepTextPaint;
    private Paint watchBitmapPaint;
    private Paint watchBatteryTextPaint;
    private Paint digitalColonPaint;
    private Paint digitalMinutePaint;
    private Paint digitalSecondsPaint;
    private Paint digitalAmPmPaint;
    private Paint digitalHourPaint;
    private Paint datePaint;
    private Paint clockHandBitmapPaint;
    private Paint clockHandTintBitmapPaint;
    private Paint numbersBitmapPaint;
    private Paint mHandCenterPaintBitmap;
    private Paint colorSecondsTintBitmapPaint;
    private Paint colorMinutesTintBitmapPaint;
    private Paint colorHoursTintBitmapPaint;
    /**
     * Stroke paints for ranged-value complications. value1 draws the full grey track and value2
     * the filled part, which setupOptions(SECONDS_COLOR) recolors with the seconds color.
     */
    private Paint compRangedValue1Paint;
    private Paint compRangedValue2Paint;
    private Paint canvasMaskPaint;
    private Paint complicationTextPaint;
    private Paint complicationLongTextPaint;
    /**
     * Square ARGB bitmap of screenSize pixels that every draw call writes into through canvas.
     * onDraw hands this same bitmap to the ImageView or to the widget composite, and
     * setLiveWallpaper draws it onto the wallpaper canvas.
     */
    private Bitmap palletBitmap;
    /**
     * Bound to palletBitmap in setupEverything. drawBackground, drawDigital and drawAnalog receive
     * it as their canvas argument, so the three layers accumulate on one bitmap each frame.
     */
    private Canvas canvas;
    private ComponentName thisWidget;
    private Bitmap widgetBitmap;
    private Context context;
    private ImageView imageView;
    /**
     * Loaded from assets before any text paint is made, because the one-argument createTextPaint
     * reads it.
     */
    private Typeface DIGITAL_NORMAL_TYPEFACE;
    private boolean digitalMute;
    private boolean digital_mLowBitAmbient;
    /**
     * Values of the screenMode preference. 0 draws outlines in the ambient color, 2 draws
     * everything white, and any other value, FULL_COLOR_MODE included, falls through to the theme
     * colors.
     */
    private final int OUTLINE_MODE = 0;
    private final int FULL_COLOR_MODE = 1;
    private final int GRAYSCALE_MODE = 2;
    /**
     * Face center in pixels, set to screenSize / 2 in scaleAllImages. Hands pivot about this point
     * and both background layers rotate about it.
     */
    private float mCenterX;
    private float mCenterY;
    private int screenWidth;
    private int screenHeight;
    private int screenMode;
    private Calendar digitalCalendar;
    private Calendar analogCalendar;
    private Date date;
    private float digital_mLineHeight;
    private String digital_mAmString;
    private String digital_mPmString;
    private boolean isWidget;
    /**
     * Slot centers used by the third-party complication layouts. The step, digital, watch and
     * weather pairs are rewritten each time their slot draws in third-party mode.
     */
    public float phoneCenterX, phoneCenterY;
    public float stepCenterX, stepCenterY;
    public float dateCenterX, dateCenterY;
    public float digitalCenterX, digitalCenterY;
    public float watchCenterX, watchCenterY;
    public float weatherCenterX, weatherCenterY;
    /**
     * Shadow offsets, set in scaleAllImages from fixed design values times scale, so the shadow
     * shifts right and down by the same proportion on every screen size.
     */
    private float minuteShadowX;
    private float minuteShadowY;
    private Bitmap emptyWatch;
    /**
     * Editor over sharedPrefs. Its commits mark when setup starts and ends through the
     * drawWatchfaceSetup flag.
     */
    private SharedPreferences.Editor prefEditor;
    private final String TAG = "DrawWatchFace";
    private int tempInCelcius;
    private int tempInFahrenheit;
    private boolean isRound;
    private boolean drawAmbient;
    private boolean isAnimated;
    /**
     * Preference file read on almost every frame. Mode, switches, colors, battery and step values
     * all come from here rather than from cached fields, so a preference write shows on the next
     * onDraw.
     */
    private SharedPreferences sharedPrefs;
    /**
     * Angle of the overlay layer, decremented on each animated frame and wrapped to 0 at -360. It
     * is left unchanged on non-animated frames, so a paused face shows the last angle.
     */
    private int backgroundRotateDegree;
    private int backgroundColor, numbersColor, secondsColor, minutesColor, hoursColor, ambientColor, textColor;
    private int handsColor;
    private Handler mHandler;
    private int weatherCondition;
    private AppWidgetManager appWidgetManager;
    private RemoteViews remoteViews;
    private Runnable refreshWatchRunnable;
    /**
     * Text drawn in the built-in weather slot. setTemp rewrites it as a whole number followed by a
     * degree sign.
     */
    private String currentTemp = "-°";
    private DateFormat dateFormat;
    private float mXOffset_weatherIcon, mYOffset_weatherIcon, mXOffset_weatherText, mYOffset_weatherText;
    private float date_xOffset, date_yOffset;
    private float watchBatteryIcon_yOffset, watchBatteryText_yOffset;
    private float phoneBatteryIcon_yOffset, phoneBatteryText_yOffset;
    private float batteryIcon_xOffset, batteryText_xOffset;
    /**
     * Per-hand shadow offsets in pixels. The second hand's shadow sits farther out (8 by 12 before
     * scaling) than the hour and minute shadows (6 by 9).
     */
    private float hourShadowX, hourShadowY, secondShadowX, secondShadowY;
    private PelteraData pelteraData;
    /**
     * False while scaleAllImages or setWeather replaces bitmaps. onDraw then paints only a black
     * disc and does not draw the face from partly loaded images.
     */
    private boolean drawClock;
    private String watchBattery = "100%";
    private SimpleDateFormat dayOfWeekFormat;
    /**
     * Set by onVisibilityChanged. Until then onDraw skips background, complications and hands even
     * when drawClock is true.
     */
    private boolean isWatchfaceReady;
    /**
     * When true, onDraw does not push frames to the ImageView; setLiveWallpaper(Canvas, float)
     * copies palletBitmap instead.
     */
    private boolean isLiveWallpaper = false;
    /**
     * Guards registerReceiver and unregisterReceiver, so each can be called repeatedly without
     * registering twice or unregistering a receiver that is not registered.
     */
    private boolean registeredTimeZoneReceiver = false;
    private int messageIncrement = 0;
    private int animationSpeed;
    private float digital_time_xOffset;
    private float digital_time_yOffset;
    private float digital_amPm_xOffset;
    private float digital_amPm_yOffset;
    private int screenSize;
    /**
     * Ratio of screenSize to the width of the mask drawable, computed by setImageScale. Every
     * scaleImage call multiplies bitmap width and height by it, and the shadow offsets use it as
     * well.
     */
    private float scale;
    private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;

    /**
     * Matrices reused every frame. Each one is reset and rebuilt from a rotation and a translation
     * before drawing, so no transform carries over between frames.
     */
    private Matrix handHourMatrix = new Matrix();
    private Matrix handMinuteMatrix = new Matrix();
    private Matrix handSecondMatrix = new Matrix();
    private Matrix handSecondAnimationMatrix = new Matrix();
    private Matrix handHourMatrixShadow = new Matrix();
    private Matrix handMinuteMatrixShadow = new Matrix();
    private Matrix handSecondMatrixShadow = new Matrix();
    /**
     * Preference file name. getIcon also takes the part before the first underscore as the prefix
     * of complication icon file names.
     */
    private final String SHARED_PREF_NAME = "ClassicBlack_Prefs";
    private int stepsTotal = 0;
    /**
     * Last step string whose text size was fitted. A different string triggers a new fit, and
     * resetEverything clears it to force one.
     */
    private String tempSteps = "";
    /**
     * Angle of the inner background layer. It turns ten degrees per frame faster than
     * backgroundRotateDegree and wraps the same way at -360.
     */
    private int backgroundCenterRotateDegree;
    private PutDataRequest requestToSend;
    private String steps;
    private boolean stepsRequested;

    /**
     * Ticker state per slot. StartValue is the index of the first visible character of a scrolling
     * long text, and LongTextRefresh counts frames from 0 to 4 between one-character advances.
     */
    private int digitalStartValue = 0;
    private int digitalLongTextRefresh = 0;
    private int dateStartValue = 0;
    private int dateLongTextRefresh = 0;
    private int watchStartValue = 0;
    private int watchLongTextRefresh = 0;
    private int phoneStartValue = 0;
    private int phoneLongTextRefresh = 0;
    private int weatherStartValue = 0;
    private int weatherLongTextRefresh = 0;
    private int stepStartValue = 0;
    private int stepLongTextRefresh = 0;

    /**
     * Theme option ids passed to setupOptions. Ids with no branch there, such as the highlight and
     * glow ids, leave every paint unchanged.
     */
    public final static int BACKGROUND_COLOR = 0;
    public final static int BACKGROUND1_COLOR = 1;
    public final static int BACKGROUND2_COLOR = 2;
    public final static int HIGHLIGHT_COLOR = 3;
    public final static int HIGHLIGHT1_COLOR = 4;
    public final static int HIGHLIGHT2_COLOR = 5;
    public final static int GLOW_COLOR = 6;
    public final static int GLOW1_COLOR = 7;
    public final static int GLOW2_COLOR = 8;
    public final static int AMBIENT_COLOR = 9;
    public final static int NUMBER_COLOR = 10;
    public final static int TEXT_COLOR = 11;
    public final static int TEXT1_COLOR = 12;
    public final static int TEXT2_COLOR = 13;
    public final static int HANDS_COLOR = 14;
    public final static int SECONDS_COLOR = 15;
    public final static int MINUTES_COLOR = 16;
    public final static int HOURS_COLOR = 17;

    /**
     * Message code sent by updateSeconds through mHandler.
     */
    private static final int MSG_UPDATE_TIME = 0;

    /**
     * Slot ids passed to drawComplications and getIcon. COMPLICATION_PHONE selects no case in
     * drawComplications because the phone battery is drawn inside the watch slot.
     */
    public final static int COMPLICATION_DIGITAL = 0;
    public final static int COMPLICATION_DATE = 1;
    public final static int COMPLICATION_WATCH = 2;
    public final static int COMPLICATION_PHONE = 3;
    public final static int COMPLICATION_WEATHER = 4;
    public final static int COMPLICATION_STEP = 5;

    /**
     * Only stores the arguments. Nothing can be drawn until createWatch or createWatchWidget has
     * run setupEverything, which builds sharedPrefs and every paint. screenSize is the side of the
     * square drawing bitmap in pixels. imageView may be null, in which case onDraw simply does not
     * hand the bitmap over.
     */
    public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize) {
        this.context = context;
        this.imageView = imageView;
        this.isWidget = isWidget;
        this.screenSize = screenSize;
    }

    /**
     * Created in setupEverything. Set to now on each onDraw and cleared to the new zone by the
     * time-zone receiver.
     */
    protected Time time;

    /**
     * Shorthand that uses DIGITAL_NORMAL_TYPEFACE, so it can only give the intended font after
     * setupEverything has loaded it.
     */
    private Paint createTextPaint(int defaultInteractiveColor) {
        return createTextPaint(defaultInteractiveColor, DIGITAL_NORMAL_TYPEFACE);
    }

    /**
     * Builds an anti-aliased paint with the given color and typeface. Text size stays at the Paint
     * default until setPaintTextSizes or resetTextPaint sets it.
     */
    protected Paint createTextPaint(int defaultInteractiveColor, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(defaultInteractiveColor);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Registered for ACTION_TIMEZONE_CHANGED. A calendar follows the new system zone only while
     * its preference is still "default", so a zone the user picked is kept. The Time object is
     * cleared to the zone in the intent extra when present and then set to now. The date formats
     * are rebuilt so they keep formatting through digitalCalendar.
     */
    final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
                digitalCalendar.setTimeZone(TimeZone.getDefault());
            }
            if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
                analogCalendar.setTimeZone(TimeZone.getDefault());
            }
            if (intent.getStringExtra("time-zone") != null) {
                time.clear(intent.getStringExtra("time-zone"));
            }
            time.setToNow();
            initFormats();
        }
    };

    /**
     * Runs the heavy loading off the main thread and finishes on it. Errors, including
     * OutOfMemoryError, are only logged, so onPostExecute still runs even if loading stopped part
     * way.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                setupEverything();
                scaleAllImages();
                setPaintTextSizes();
            } catch (OutOfMemoryError e) {
                Log.d(TAG, "OutOfMemoryError");
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "Exception");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onVisibilityChanged(true);
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
            if (!isWidget) {
                mHandler = new Handler();
                // Self-rescheduling frame loop. Each run draws, then posts itself again after the
                // updateTime preference (default 30 ms), so the frame rate follows later
                // preference changes. endWatchRefresh stops it.
                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 30));
                    }
                };
            }
            setTimeZones();
            onDraw();
            refreshWatchRunnable.run();
        }
    }


    /**
     * Synchronous setup for the widget path, run on the caller's thread and holding this object's
     * lock. If phoneBattery still holds its default text, Utils.refreshServiceAction is called
     * with "Start". Then one frame is drawn, which on the widget path also builds widgetBitmap.
     */
    public synchronized void createWatchWidget() {
        setupEverything();
        scaleAllImages();
        setPaintTextSizes();
        onVisibilityChanged(true);

        if(sharedPrefs.getString("phoneBattery", "100%").equals("100%"))
            Utils.refreshServiceAction(context, "Start");
        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

        onDraw();
    }

    /**
     * Starts SetupTask on the shared thread-pool executor so it does not wait behind other serial
     * AsyncTasks, and returns at once. Drawing begins in onPostExecute.
     */
    public synchronized void createWatch() {
        SetupTask setupTask = new SetupTask();
        setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts the refresh runnable after updateTime ms. Does nothing before onPostExecute has
     * created the handler, which never happens on the widget path.
     */
    public void start(){
        if(mHandler!=null) {
            mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 30));
        }
    }

    /**
     * Creates the prefs, the data store, the typeface, the drawing bitmap and canvas, and every
     * Paint with default resource colors. drawWatchfaceSetup is committed as false first and stays
     * false until the calling path sets it true. The theme colors are read into fields here but
     * reach the paints only in scaleAllImages.
     */
    private void setupEverything() {
        Resources resources = context.getResources();
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
        prefEditor = sharedPrefs.edit();
        // Key-value store whose getInt calls supply the weather condition and the temperature.
        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();
        time = new Time();

        DIGITAL_NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadPro-Regular.otf");

        // ARGB_8888 keeps an alpha channel, which the DST_IN mask step in onDraw changes to cut
        // the face to shape.
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(palletBitmap);

        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);

        backgroundColorTintPaint = new Paint();
        backgroundColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        backgroundColorTintPaint.setAntiAlias(true);
        backgroundColorTintPaint.setStyle(Paint.Style.FILL);
        backgroundColorTintPaint.setTextAlign(Paint.Align.CENTER);

        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientColorTintPaint.setAlpha(255);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setStrokeWidth(2);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);

        ambientCircleCenterPaint = new Paint();
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientCircleCenterPaint.setAlpha(255);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        ambientCircleCenterPaint.setStrokeWidth(2);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);

        tickPaint = new Paint();
        tickPaint.setColor(context.getResources().getColor(R.color.digital_hour));
        tickPaint.setStrokeWidth(2.0f);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);

        analogCalendar = Calendar.getInstance();

        digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
        digital_mAmString = "AM";
        digital_mPmString = "PM";

        digitalSecondsPaint = new Paint();
        // Default color only. setupOptions(SECONDS_COLOR) later gives the seconds text the user's
        // seconds color.
        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);

        complicationTextPaint = new Paint();
        complicationTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationTextPaint.setTextAlign(Paint.Align.CENTER);

        complicationLongTextPaint = new Paint();
        complicationLongTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));

        compRangedValue1Paint = new Paint();
        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        // Widgets get a 15-pixel arc stroke against 4 pixels on the live face.
        if (isWidget())
            compRangedValue1Paint.setStrokeWidth(15.0f);
        else compRangedValue1Paint.setStrokeWidth(4.0f);
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);

        compRangedValue2Paint = new Paint();
        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        if (isWidget())
            compRangedValue2Paint.setStrokeWidth(15.0f);
        else compRangedValue2Paint.setStrokeWidth(4.0f);
        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);


        // Hand tint paints. setupOptions gives them a MULTIPLY color filter, so white hand art
        // drawn through them comes out in the chosen seconds, minutes or hours color.
        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);

        colorMinutesTintBitmapPaint = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);

        colorHoursTintBitmapPaint = new Paint();
        colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHoursTintBitmapPaint.setFilterBitmap(true);

        // Black fill for the ambient and not-ready discs. The center cap bitmap is also drawn
        // through it.
        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.black));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);



        datePaint = new Paint();
        datePaint = createTextPaint(resources.getColor(R.color.digital_date));
        datePaint.setColor(resources.getColor(R.color.digital_date));
        datePaint.setTextAlign(Paint.Align.CENTER);
        datePaint.setFilterBitmap(true);

        digitalHourPaint = new Paint();
        digitalHourPaint = createTextPaint(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setColor(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);

        digitalMinutePaint = new Paint();
        digitalMinutePaint = createTextPaint(resources.getColor(R.color.digital_minute));
        digitalMinutePaint.setColor(resources.getColor(R.color.black));

        digitalAmPmPaint = new Paint();
        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);

        digitalColonPaint = new Paint();
        digitalColonPaint = createTextPaint(resources.getColor(R.color.digital_colons));
        digitalColonPaint.setColor(resources.getColor(R.color.black));

        watchBatteryTextPaint = new Paint();
        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setColor(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.black));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // SRC_ATOP with black turns every opaque icon pixel black and keeps its alpha. TEXT_COLOR
        // and setColor later swap in the text color, and the same filter object is shared by the
        // phone and weather icon paints.
        PorterDuffColorFilter porterDuffColorFilter1 = new PorterDuffColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(porterDuffColorFilter1);

        stepTextPaint = new Paint();
        stepTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        stepTextPaint.setTextAlign(Paint.Align.CENTER);
        stepTextPaint.setFilterBitmap(true);

        phoneBatteryTextPaint = new Paint();
        phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);
        phoneBatteryTextPaint.setFilterBitmap(true);

        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.black));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(porterDuffColorFilter1);

        weatherTextPaint = new Paint();
        weatherTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);
        weatherTextPaint.setFilterBitmap(true);

        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.black));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint.setColorFilter(porterDuffColorFilter1);

        //Setup hands paint
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(context.getResources().getColor(R.color.black));
        clockHandBitmapPaint.setFilterBitmap(true);

        // Set up here but not handed to any draw call below; the hour, minute and seconds tint
        // paints carry the hand colors.
        clockHandTintBitmapPaint = new Paint();
        clockHandTintBitmapPaint.setColor(context.getResources().getColor(R.color.black));
        clockHandTintBitmapPaint.setFilterBitmap(true);

        numbersBitmapPaint = new Paint();
        numbersBitmapPaint.setStyle(Paint.Style.FILL);
        numbersBitmapPaint.setColor(context.getResources().getColor(R.color.black));
        numbersBitmapPaint.setFilterBitmap(true);

        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(Color.BLACK);
        canvasMaskPaint.setFilterBitmap(true);
        // DST_IN keeps the existing face pixels only where the mask is opaque and scales their
        // alpha by the mask's alpha, so drawing the mask last trims everything outside the mask
        // shape.
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);

        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);
        // Zero saturation turns shortcut images gray for ambient drawing.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        shortcutBWPaint.setColorFilter(filter);

        // center hands paint
        mHandCenterPaintBitmap = new Paint();
        mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
        mHandCenterPaintBitmap.setFilterBitmap(true);

        // Fills the color fields only; the paints keep their resource defaults until
        // setThemeOptions runs in scaleAllImages.
        setThemeColors();
        digitalCalendar = Calendar.getInstance();
        date = new Date();

        // weatherCondition defaults to -1 when nothing is stored. setWeather reads the store again
        // for the icon.
        weatherCondition = pelteraData.getInt("weatherCondition", -1);
        // Temporary value, overwritten when scaleAllImages calls setWeather, which calls setTemp.
        currentTemp = "13°";
    }

    /**
     * Reads each picker preference, falling back to a resource color when it is unset.
     */
    private void setThemeColors() {
        backgroundColor = sharedPrefs.getInt("backgroundColorPicker", context.getResources().getColor(R.color.holo_blue_dark));
        numbersColor = sharedPrefs.getInt("numberColorPicker", context.getResources().getColor(R.color.white));
        secondsColor = sharedPrefs.getInt("secondsColorPicker", context.getResources().getColor(R.color.holo_blue_light));
        minutesColor = sharedPrefs.getInt("minutesColorPicker", context.getResources().getColor(R.color.holo_blue_dark));
        hoursColor = sharedPrefs.getInt("hoursColorPicker", context.getResources().getColor(R.color.holo_blue_bright));
        textColor = sharedPrefs.getInt("textColorPicker", context.getResources().getColor(R.color.white));
        ambientColor = sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white));
    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * Applies the stored palette to the paints. AMBIENT_COLOR is not applied here; only the
     * outline branches of setAmbientScreenColors apply it.
     */
    public void setThemeOptions() {
        setThemeColors();
        setupOptions(BACKGROUND_COLOR, backgroundColor);
        setupOptions(NUMBER_COLOR, numbersColor);
        setupOptions(SECONDS_COLOR, secondsColor);
        setupOptions(MINUTES_COLOR, minutesColor);
        setupOptions(HOURS_COLOR, hoursColor);
        setupOptions(TEXT_COLOR, textColor);
    }

    /**
     * Maps one theme option to its paints. MULTIPLY multiplies each channel of the art by the
     * color, so white pixels take the color exactly and darker pixels stay proportionally dark.
     * For example, red 0xFF0000 turns white red and mid-gray dark red. SRC_ATOP replaces the
     * icon's color while keeping its shape.
     */
    public void setupOptions(int themeOption, int color) {
        if (themeOption == DrawWatchFace.BACKGROUND_COLOR) {
            backgroundColorTintPaint.setColor(color);
            // setColor also sets alpha from the color's own alpha, so alpha 40 (about 16% opacity)
            // has to come after it to keep the tint faint.
            backgroundColorTintPaint.setAlpha(40);
        } else if (themeOption == DrawWatchFace.NUMBER_COLOR) {
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            numbersBitmapPaint.setColorFilter(porterDuffColorFilter);
        } else if (themeOption == DrawWatchFace.SECONDS_COLOR) {
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorSecondsTintBitmapPaint.setColorFilter(porterDuffColorFilter);
            // The digital seconds text and the filled part of ranged arcs follow the seconds color
            // too.
            digitalSecondsPaint.setColor(color);
            compRangedValue2Paint.setColor(color);
        } else if (themeOption == DrawWatchFace.MINUTES_COLOR) {
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorMinutesTintBitmapPaint.setColorFilter(porterDuffColorFilter);
        } else if (themeOption == DrawWatchFace.HOURS_COLOR) {
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(porterDuffColorFilter);
        } else if (themeOption == DrawWatchFace.TEXT_COLOR) {
            // The text option recolors every text paint and, through SRC_ATOP, the watch, phone
            // and weather icon paints.
            digitalHourPaint.setColor(color);
            digitalMinutePaint.setColor(color);
            digitalAmPmPaint.setColor(color);
            digitalColonPaint.setColor(color);
            datePaint.setColor(color);
            watchBatteryTextPaint.setColor(color);
            phoneBatteryTextPaint.setColor(color);
            weatherTextPaint.setColor(color);
            complicationTextPaint.setColor(color);
            complicationLongTextPaint.setColor(color);
            stepTextPaint.setColor(color);

            PorterDuffColorFilter porterDuffColorFilter1 = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            watchBitmapPaint.setColorFilter(porterDuffColorFilter1);
            phoneBitmapPaint.setColorFilter(porterDuffColorFilter1);
            weatherBitmapPaint.setColorFilter(porterDuffColorFilter1);

        } else if (themeOption == DrawWatchFace.AMBIENT_COLOR) {
            // Tints ambient outlines, the ticks and the shared hand paint. resetHandsFilter undoes
            // the hand part by replacing that paint object.
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            ambientColorTintPaint.setColorFilter(porterDuffColorFilter);
            ambientCircleCenterPaint.setColorFilter(porterDuffColorFilter);
            tickPaint.setColor(color);

            PorterDuffColorFilter porterDuffColorFilter1 = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            clockHandBitmapPaint.setColorFilter(porterDuffColorFilter1);
        }
    }

    /**
     * Replaces clockHandBitmapPaint with a new white paint that has bitmap filtering and no color
     * filter. This drops any ambient MULTIPLY tint, so full-color and grayscale hands draw in
     * their own colors.
     */
    private void resetHandsFilter() {
        clockHandBitmapPaint.reset();
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(Color.WHITE);
        clockHandBitmapPaint.setFilterBitmap(true);
    }

    /**
     * The inAmbientMode and isAlwaysAmbient branches are identical, so the effect is this. If
     * either flag is set, outline mode paints text, seconds and outlines in the ambient color,
     * grayscale mode paints everything white, and other modes use the theme. With neither flag set
     * the theme is used. Widgets run this on every frame from onDraw.
     */
    public void setAmbientScreenColors() {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {
                // Grayscale multiplies with white, which leaves hand and number art at its own
                // brightness and makes text and the seconds arc white.
                resetHandsFilter();
                setupOptions(BACKGROUND_COLOR, Color.WHITE);
                setupOptions(NUMBER_COLOR, Color.WHITE);
                setupOptions(SECONDS_COLOR, Color.WHITE);
                setupOptions(MINUTES_COLOR, Color.WHITE);
                setupOptions(HOURS_COLOR, Color.WHITE);
                setupOptions(TEXT_COLOR, Color.WHITE);
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {
                resetHandsFilter();
                setupOptions(BACKGROUND_COLOR, Color.WHITE);
                setupOptions(NUMBER_COLOR, Color.WHITE);
                setupOptions(SECONDS_COLOR, Color.WHITE);
                setupOptions(MINUTES_COLOR, Color.WHITE);
                setupOptions(HOURS_COLOR, Color.WHITE);
                setupOptions(TEXT_COLOR, Color.WHITE);
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        } else {
            resetHandsFilter();
            setThemeOptions();
        }
    }

    /**
     * Picks Roman numeral art when isRomanRadio is true (the default) and Arabic art otherwise,
     * then scales it by scale. setImageScale therefore has to run before this.
     */
    public void setNumbers() {
        if (sharedPrefs.getBoolean("isRomanRadio", true))
            numbersBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers_roman);
        else
            numbersBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers);

        numbersBitmap = scaleImage(numbersBitmap, screenWidth, false);
    }

    // use for setting font paint
    private synchronized void resetTextPaint(Paint paint, int baseSize, int fontSize) {
        paint.setTextSize(fontSize * (screenWidth / 300.0f));
    }

    /**
     * Sets the starting size of each shared text paint from screenWidth, so it must follow
     * scaleAllImages. complicationLongTextPaint is sized only where it is drawn.
     */
    public void setPaintTextSizes() {
        Resources resources = getResources();
        isRound = true;

        resetTextPaint(datePaint, 66, 15);
        resetTextPaint(digitalHourPaint, 110, 25);
        resetTextPaint(digitalMinutePaint, 60, 27);
        resetTextPaint(digitalAmPmPaint, 55, 16);
        resetTextPaint(digitalSecondsPaint, 58, 16);
        resetTextPaint(digitalColonPaint, 74, 27);
        resetTextPaint(watchBatteryTextPaint, 70, 18);
        resetTextPaint(phoneBatteryTextPaint, 70, 18);
        resetTextPaint(weatherTextPaint, 75, 20);
        resetTextPaint(complicationTextPaint, 80, 18);
        resetTextPaint(stepTextPaint, 70, 16);
    }

    /**
     * Sets the same text paints as the TEXT_COLOR option and recolors the three icon paints with
     * SRC_ATOP. It is called with the ambient color in outline mode.
     */
    public void setColor(int color) {
        digitalHourPaint.setColor(color);
        digitalColonPaint.setColor(color);
        digitalMinutePaint.setColor(color);
        digitalAmPmPaint.setColor(color);
        datePaint.setColor(color);
        watchBatteryTextPaint.setColor(color);
        phoneBatteryTextPaint.setColor(color);
        weatherTextPaint.setColor(color);
        complicationTextPaint.setColor(color);
        complicationLongTextPaint.setColor(color);
        stepTextPaint.setColor(color);

        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(porterDuffColorFilter);
        phoneBitmapPaint.setColorFilter(porterDuffColorFilter);
        weatherBitmapPaint.setColorFilter(porterDuffColorFilter);
    }

    /**
     * Zero-pads to two digits with %02d: 7 becomes "07" and 12 stays "12".
     */
    private String formatTwoDigitNumber(int hour) {
        return String.format("%02d", hour);
    }

    /**
     * Calendar.AM_PM is 0 before noon, which maps to "AM"; any other value maps to "PM".
     */
    private String getAmPmString(int amPm) {
        return amPm == 0 ? digital_mAmString : digital_mPmString;
    }

    /**
     * Rebuilds every sized bitmap for the current screenSize with drawClock held false, so a frame
     * drawn meanwhile shows only a black disc. The steps run in order: scale, then paint colors,
     * then the numbers, background, plates, hands, shadows, the widget frame, icons, weather and
     * mask, then the scaled shadow offsets.
     */
    public void scaleAllImages() {
        drawClock = false;

        screenWidth = screenSize;
        screenHeight = screenSize;
        mCenterX = screenSize / 2.0f;
        mCenterY = screenSize / 2.0f;

        // Must run before any scaleImage call, since it sets scale.
        setImageScale(getResources(), R.drawable.watch_bg_mask);

        // The theme is applied first and the ambient rules second, so in an ambient mode the
        // ambient colors win.
        setThemeOptions();
        setAmbientScreenColors();
        setNumbers();

        // Reassigned after setImageScale has recycled the temporary decode held in this field.
        backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background);
        backgroundBitmap = scaleImage(backgroundBitmap, screenWidth, false);

        backgroundAnimateBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_animate);
        backgroundAnimateBitmap = scaleImage(backgroundAnimateBitmap, screenWidth, false);

        plateBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_plate);
        plateBitmap = scaleImage(plateBitmap, screenWidth, false);

        stepPlateBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_step);
        stepPlateBitmap = scaleImage(stepPlateBitmap, screenWidth, false);

        datePlateBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_date);
        datePlateBitmap = scaleImage(datePlateBitmap, screenWidth, false);

        stepAmbientPlateBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_step_ambient);
        stepAmbientPlateBitmap = scaleImage(stepAmbientPlateBitmap, screenWidth, false);


        dateAmbientPlateBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_date_ambient);
        dateAmbientPlateBitmap = scaleImage(dateAmbientPlateBitmap, screenWidth, false);

        centerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_center);
        centerBitmap = scaleImage(centerBitmap, screenWidth, false);

        // decode and scale hand bitmaps
        hourHandBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour);
        hourHandBitmap = scaleImage(hourHandBitmap, screenWidth, false);

        minuteHandBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute);
        minuteHandBitmap = scaleImage(minuteHandBitmap, screenWidth, false);

        hourHandColorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_color);
        hourHandColorBitmap = scaleImage(hourHandColorBitmap, screenWidth, false);

        minuteHandColorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_color);
        minuteHandColorBitmap = scaleImage(minuteHandColorBitmap, screenWidth, false);

        secondHandBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second);
        secondHandBitmap = scaleImage(secondHandBitmap, screenWidth, false);

        hourHandAmbientBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_ambient);
        hourHandAmbientBitmap = scaleImage(hourHandAmbientBitmap, screenWidth, false);

        minuteHandAmbientBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_ambient);
        minuteHandAmbientBitmap = scaleImage(minuteHandAmbientBitmap, screenWidth, false);

        // decode and scale shadow bitmap
        hourHandShadowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_shadow);
        hourHandShadowBitmap = scaleImage(hourHandShadowBitmap, screenWidth, false);

        minuteHandShadowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_shadow);
        minuteHandShadowBitmap = scaleImage(minuteHandShadowBitmap, screenWidth, false);

        secondHandShadowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_shadow);
        secondHandShadowBitmap = scaleImage(secondHandShadowBitmap, screenWidth, false);

        // The frame around widget output is loaded only here or in onDraw for widgets. The
        // wallpaper path also draws emptyWatch, so it depends on resetEverything having run the
        // widget build.
        if (isWidget)
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));

        watchIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_watch);
        watchIconBitmap = scaleImage(watchIconBitmap, screenWidth, false);

        phoneIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_phone);
        phoneIconBitmap = scaleImage(phoneIconBitmap, screenWidth, false);

        stepCounterBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter);
        stepCounterBitmap = scaleImage(stepCounterBitmap, screenWidth, false);

        // setWeather sets drawClock back to true when it finishes, before the mask below is
        // decoded.
        setWeather();

        canvasMaskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask);
        canvasMaskBitmap = scaleImage(canvasMaskBitmap, screenWidth, false);

        // Design offsets times scale. With scale 0.625 the hour shadow shifts 3.75 pixels right
        // and 5.625 pixels down.
        hourShadowX = 6 * scale;
        hourShadowY = 9 * scale;
        minuteShadowX = 6 * scale;
        minuteShadowY = 9 * scale;
        secondShadowX = 8 * scale;
        secondShadowY = 12 * scale;
        drawClock = true;
    }

    /**
     * Decodes the mask drawable only to read its width, then recycles it. A 400-pixel screen and a
     * 640-pixel mask give scale 0.625. The decoded image passes through the backgroundBitmap
     * field, which scaleAllImages reassigns afterwards.
     */
    private void setImageScale(Resources resources, int val) {
        Log.d(TAG, "setImageScale()");

        backgroundBitmap = BitmapFactory.decodeResource(resources, val);
        scale = ((float) screenWidth) / (float) backgroundBitmap.getWidth();
        Log.d(TAG, "screenWidth:" + screenWidth);
        Log.d(TAG, "backgroundBitmap.getWidth():" + backgroundBitmap.getWidth());
        Log.d(TAG, "Image Scale:" + scale);
        recycleBitmap(backgroundBitmap);
    }

    /**
     * With isWear false, always scales both sides by scale: a 200 by 80 image at scale 0.625
     * becomes 125 by 50, with truncation toward zero. With isWear true, it scales only images
     * wider than maxSize + 1 and returns narrower ones untouched.
     */
    private Bitmap scaleImage(Bitmap bitmap, int maxSize, boolean isWear) {
        if (isWear) {
            if (bitmap.getWidth() > (maxSize + 1))
                return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
            else
                return bitmap;
        } else
            return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
    }

    /**
     * Frees the bitmaps and rebuilds synchronously with the widget flag on, so the widget frame
     * (emptyWatch) gets loaded. It then switches to live-wallpaper output and clears tempSteps so
     * the step text is fitted again.
     */
    public void resetEverything() {
        recycleAllBitmaps();
        setWidget(true);
        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);
        tempSteps = "";
    }

    /**
     * Draws the current face and its frame onto a wallpaper canvas. wallpaperPlacement 2 (the
     * default) puts the center 2.5% of the height plus half a frame from the top, and 3 puts it at
     * 66% minus half a frame. Any other value puts it 14% of the height plus half a frame above
     * the bottom. For a 2000-pixel canvas with a 600-pixel frame the three cases give 350, 1020
     * and 1420. A nonzero wallpaperSize ignores centerX and centers horizontally.
     */
    public void setLiveWallpaper(Canvas canvas, float centerX) {
        try {
            if (canvas != null) {
                float centerY = 0;
                float offsetValue = 0.025f;
                if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2)
                    centerY = canvas.getHeight() * offsetValue + (emptyWatch.getHeight() / 2);
                else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3)
                    centerY = canvas.getHeight() * 0.66f - (emptyWatch.getHeight() / 2);
                else centerY = canvas.getHeight() - (canvas.getHeight() * 0.14f) - (emptyWatch.getHeight() / 2);

                if (sharedPrefs.getInt("wallpaperSize", 1) != 0)
                    centerX = canvas.getWidth() / 2;

                // The face goes under the frame image, both centered on the same point.
                canvas.drawBitmap(palletBitmap, centerX - (palletBitmap.getWidth() / 2), centerY - (palletBitmap.getHeight() / 2), backgroundBitmapPaint);
                canvas.drawBitmap(emptyWatch, centerX - (emptyWatch.getWidth() / 2), centerY - (emptyWatch.getHeight() / 2), backgroundBitmapPaint);
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            // On memory exhaustion, rebuilds everything through the widget path and returns to
            // wallpaper output; nothing is drawn on this call.
            outOfMemoryError.printStackTrace();
            recycleAllBitmaps();
            setWidget(true);
            createWatchWidget();
            setWidget(false);
            setLiveWallpaper(true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns widgetBitmap unchanged when the display's shorter side is larger than the bitmap.
     * Otherwise it returns a copy resized to a square of that shorter side. With a 1080 by 1920
     * display, a 420-pixel widget bitmap is returned as is and a 1400-pixel one becomes 1080 by
     * 1080. Returns null if resizing fails.
     */
    public Bitmap getWidgetBitmap() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int Width = size.x;
        int Height = size.y;
        int widgetBitmapSize = widgetBitmap.getWidth();
        if (smaller(Width, Height) > widgetBitmapSize)
            return widgetBitmap;
        else {
            try {
                Bitmap scaledWidgetBitmap = resizeBitmap(widgetBitmap, smaller(Width, Height), smaller(Width, Height));
                return scaledWidgetBitmap;
            } catch (OutOfMemoryError outOfMemoryError) {
                outOfMemoryError.printStackTrace();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Values 0 to 7 each load one frame drawable, with 1.48 times screenSize as the size argument.
     * Any other value leaves emptyWatch as it was.
     */
    public void setupWidgetImage(int val) {
        switch(val) {
            case 0:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize * 1.48f);
                return;
            case 1:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize * 1.48f);
                return;
            case 2:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize * 1.48f);
                return;
            case 3:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize * 1.48f);
                return;
            case 4:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize * 1.48f);
                return;
            case 5:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize * 1.48f);
                return;
            case 6:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize * 1.48f);
                return;
            case 7:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize * 1.48f);
                return;
        }
    }

    /**
     * Returns null when scaling throws, including on OutOfMemoryError, so callers get null instead
     * of an error.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        try {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            return scaledBitmap;
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Draws twelve hour ticks from an inner to an outer radius. Index i sits at i times 30
     * degrees, with x from sine and y from negative cosine, so index 0 points to 12 o'clock and
     * index 3 to 3 o'clock. On a 400-pixel face ticks run from radius 150 to 200; on faces of 300
     * pixels or less they are 10 pixels long.
     */
    private void drawTicks(Canvas canvas) {
        float innerTickRadius;
        float outerTickRadius;
        if (screenSize > 300) {
            innerTickRadius = mCenterX-50;
            outerTickRadius = mCenterX;
        } else {
            innerTickRadius = mCenterX-10;
            outerTickRadius = mCenterX;
        }
        for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
            float tickRot = (float) (tickIndex * Math.PI * 2 / 12);
            float innerX = (float) Math.sin(tickRot) * innerTickRadius;
            float innerY = (float) -Math.cos(tickRot) * innerTickRadius;
            float outerX = (float) Math.sin(tickRot) * outerTickRadius;
            float outerY = (float) -Math.cos(tickRot) * outerTickRadius;
            canvas.drawLine(mCenterX + innerX, mCenterY + innerY,
                    mCenterX + outerX, mCenterY + outerY, tickPaint);
        }
    }

    /**
     * Draws one frame into palletBitmap and then delivers it. Widgets first refresh their weather,
     * frame, colors and time zones, because no timed loop keeps them current. The face is drawn as
     * background, then complications (unless drawComps says no), then hands, and finally the mask.
     * Widget output is composed into widgetBitmap; otherwise the bitmap goes to the ImageView
     * unless live-wallpaper mode is on.
     */
    public void onDraw() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDraw");
        }
        long now = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(now);
        time.setToNow();

        if (isWidget) {
            setWeather();
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
            setAmbientScreenColors();
            setTimeZones();
        }

        // Background must come before the complications because drawBackground sets drawAmbient,
        // which every slot reads in the same frame.
        if (drawClock) {
            if (isWatchfaceReady) {
                drawBackground(canvas);
                if (drawComps())
                    drawDigital(canvas, now);
                drawAnalog(canvas, time);
            }
        } else {
            // Shown while bitmaps are being rebuilt: a black disc filling the canvas.
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 1, backgroundPaint);
        }

        // The mask is drawn last so it trims every layer. If the mask bitmap is not loaded yet the
        // error is only printed and the frame is left untrimmed.
        try {
            canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
        }
        catch (NullPointerException e){
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        if (isWidget) {
            // A fresh canvas 1.4 times the face size is made each frame, for example 420 pixels
            // for a 300-pixel face, with face and frame centered in it.
            widgetBitmap = Bitmap.createBitmap((int)(screenSize * 1.4),(int) (screenSize * 1.4), Bitmap.Config.ARGB_8888);
            Canvas widgetCanvas = new Canvas(widgetBitmap);

            widgetCanvas.drawBitmap(palletBitmap, (widgetCanvas.getWidth() / 2) - (palletBitmap.getWidth() / 2), (widgetCanvas.getHeight() / 2) - (palletBitmap.getHeight() / 2), backgroundBitmapPaint);

            widgetCanvas.drawBitmap(emptyWatch, (widgetCanvas.getWidth() / 2) - (emptyWatch.getWidth() / 2), (widgetCanvas.getHeight() / 2) - (emptyWatch.getHeight() / 2), backgroundBitmapPaint);
        } else {
            // In live-wallpaper mode the bitmap stays here and setLiveWallpaper(Canvas, float)
            // draws it.
            if (!isLiveWallpaper()) {
                if (imageView != null)
                    imageView.setImageBitmap(palletBitmap);
            }
        }
    }

    /**
     * Chooses outline drawing when either ambient flag is set in OUTLINE_MODE, and normal drawing
     * otherwise. It also records that choice in drawAmbient for the complication slots.
     */
    private void drawBackground(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                drawAmbient=true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient=false;
                backgroundNonAmbient(canvas);
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                drawAmbient=true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient=false;
                backgroundNonAmbient(canvas);
            }
        } else {
            drawAmbient=false;
            backgroundNonAmbient(canvas);
        }
    }

    /**
     * Ambient outline background: a black disc, a white ring at 0.735 of the half width (147
     * pixels on a 400-pixel face) and the twelve ticks. No numbers are drawn.
     */
    private void backgroundAmbient(Canvas canvas) {
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 1, backgroundPaint);
        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        // Overwrites the paint color on every ambient frame; the ring is always white, and only
        // the color filter from AMBIENT_COLOR can tint it.
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 0.735f, ambientColorTintPaint);

        drawTicks(canvas);
    }

    /**
     * Turns the overlay counterclockwise by animationSpeed degrees and wraps at -360. With speed 2
     * it reaches -360 after 180 frames and restarts at 0.
     */
    private void setBackgroundRotateDegree(int animationSpeed) {
        backgroundRotateDegree-=animationSpeed;
        if (backgroundRotateDegree <= -360) {
            backgroundRotateDegree = 0;
        }
    }

    /**
     * Same wrap rule for the inner layer. With the default speed its step is 12 degrees, so it
     * wraps every 30 frames.
     */
    private void setBackgroundCenterRotateDegree(int animationSpeed){
        backgroundCenterRotateDegree-=animationSpeed;
        if (backgroundCenterRotateDegree <= -360) {
            backgroundCenterRotateDegree = 0;
        }
    }

    /**
     * Draws two rotating background layers with an optional color tint circle between them, then
     * the numbers. The angles advance only when animation is on and the face is neither ambient,
     * always-ambient nor a widget. Otherwise both layers are drawn at their last angles.
     */
    private void backgroundNonAmbient(Canvas canvas) {
        if (!sharedPrefs.getBoolean("inAmbientMode", false) && sharedPrefs.getBoolean("isAnimated", false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            // The inner layer turns animationSpeed + 10 degrees per frame and the overlay turns
            // animationSpeed degrees, both counterclockwise.
            setBackgroundCenterRotateDegree(sharedPrefs.getInt("animationSpeed", 2) + 10);
            // rotate background image
            canvas.save();
            canvas.rotate(backgroundCenterRotateDegree, mCenterX, mCenterY);
            canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundBitmapPaint);
            canvas.restore();

            // The tint circle has 0.735 of the half width as radius and alpha 40 from
            // setupOptions, so it washes the inner layer faintly in the background color.
            if (sharedPrefs.getBoolean("isBackgroundSwitch", false))
                canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 0.735f, backgroundColorTintPaint);

            // rotate background animate image
            setBackgroundRotateDegree(sharedPrefs.getInt("animationSpeed", 2));
            canvas.save();
            canvas.rotate(backgroundRotateDegree, mCenterX, mCenterY);
            canvas.drawBitmap(backgroundAnimateBitmap, 0, 0, backgroundBitmapPaint);
            canvas.restore();
        } else {
            // rotate background image
            canvas.save();
            canvas.rotate(backgroundCenterRotateDegree, mCenterX, mCenterY);
            canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundBitmapPaint);
            canvas.restore();
            if (sharedPrefs.getBoolean("isBackgroundSwitch", false))
                canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 0.735f, backgroundColorTintPaint);

            // rotate background animate image
            canvas.save();
            canvas.rotate(backgroundRotateDegree, mCenterX, mCenterY);
            canvas.drawBitmap(backgroundAnimateBitmap, 0, 0, backgroundBitmapPaint);
            canvas.restore();
        }

        // Numbers go over both background layers and under complications and hands.
        drawNumbers(canvas);
    }

    /**
     * Battery icons and the mask, decoded and scaled in scaleAllImages. The mask is drawn through
     * canvasMaskPaint in onDraw.
     */
    private Bitmap phoneIconBitmap;
    private Bitmap watchIconBitmap;
    private Bitmap canvasMaskBitmap;

    /**
     * Loads a complication icon PNG from an icons folder in the app's data directory. The file
     * name is the pref-name prefix, then the slot name, then "_icon.png". A missing or undecodable
     * file gives null, since decodeFile returns null. An id outside the six slots leaves file
     * null, and the resulting exception is caught, so null is returned as well.
     */
    private Bitmap getIcon(int data) {
        File fileDir = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/icons/");
        String[] prefName = SHARED_PREF_NAME.split("_");
        File file = null;

        switch(data) {
            case COMPLICATION_DIGITAL:
                file = new File(fileDir + "/" + prefName[0] + "_COMPLICATION_DIGITAL_icon.png");
                break;
            case COMPLICATION_DATE:
                file = new File(fileDir+ "/" + prefName[0] + "_COMPLICATION_DATE_icon.png");
                break;
            case COMPLICATION_WATCH:
                file = new File(fileDir+ "/" + prefName[0] + "_COMPLICATION_WATCH_icon.png");
                break;
            case COMPLICATION_PHONE:
                file = new File(fileDir+ "/" + prefName[0] + "_COMPLICATION_PHONE_icon.png");
                break;
            case COMPLICATION_WEATHER:
                file = new File(fileDir+ "/" + prefName[0] + "_COMPLICATION_WEATHER_icon.png");
                break;
            case COMPLICATION_STEP:
                file = new File(fileDir + "/" + prefName[0] + "_COMPLICATION_STEP_icon.png");
                break;
        }

        Bitmap bitmap = null;
        try {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Fits the bitmap inside a size by size square while keeping its aspect ratio. A 200 by 100
     * image with size 50 uses factor 0.25 and becomes 50 by 25. A null input is caught and
     * returned as null. The local scale hides the field of the same name.
     */
    public Bitmap scaleBitmap(Bitmap bm, float size, boolean filtered) {
        try {
            float scale = Math.min(size / bm.getWidth(), size / bm.getHeight());
            int width = Math.round(bm.getWidth() * scale);
            int height = Math.round(bm.getHeight() * scale);

            Bitmap newbmp = Bitmap.createScaledBitmap(bm, width, height, filtered);
            return newbmp;
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bm;
    }


    /**
     * Returns a window of at most maxCustomNumber characters starting at customNumber, or the
     * whole text if it already fits. With "Hello World", start 3 and width 6 it returns "lo Wor".
     * With start 8 the window is cut at the end, giving "rld". A start beyond the text makes
     * substring throw; the catch returns the whole text.
     */
    private String getTickerText(String rawText, int customNumber, int maxCustomNumber) {
        if (maxCustomNumber < rawText.length()) {
            String tickerText = "";
            try {
                int lastChars;
                int setNumber = customNumber + maxCustomNumber;
                int textLength = rawText.length();
                if (setNumber < textLength)
                    lastChars = setNumber;
                else
                    lastChars = textLength;

                tickerText = rawText.substring(customNumber, lastChars);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                tickerText = rawText;
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                tickerText = rawText;
            } catch (Exception e) {
                e.printStackTrace();
                tickerText = rawText;
            }
            return tickerText;
        } else return rawText;
    }

    /**
     * Moves the ticker start one character forward only on frames where the refresh counter is 0,
     * and wraps to 0 after the last index. For an 11-character text the start runs 0, 1, …, 10 and
     * then returns to 0.
     */
    private int setStartCharacter(String rawText, int textCustomNumber, int amountOfLongTextRefresh) {
        if (amountOfLongTextRefresh == 0) {
            if (textCustomNumber < rawText.length() - 1) {
                return textCustomNumber + 1;
            } else return 0;
        } else return textCustomNumber;
    }

    /**
     * Shrinks the paint one text-size unit at a time until the text measures no wider than
     * maxWidth, and leaves the paint at that size. Calling it on several lines in a row leaves a
     * size that fits every one of them, because each call starts from the size the previous call
     * left. Empty text measures 0 and never shrinks.
     */
    private float resizePaintTextSize(String rawText, float maxWidth, Paint currentPaint) {
        float currentTextSize = currentPaint.getTextSize();
        boolean r = false;
        while (r == false) {
            if (currentPaint.measureText(rawText) > maxWidth) {
                currentTextSize-=1;
                currentPaint.setTextSize(currentTextSize);
            } else r = true;
        }
        return currentTextSize;
    }

    // returns the smaller of the two lengths
    private int smaller(int lengthX, int lengthY) {
        if (lengthX > lengthY)
            return lengthY;
        else
            return lengthX;
    }

    /**
     * Counts 0, 1, 2, 3, 4 and back to 0. Together with setStartCharacter the ticker advances one
     * character every fifth frame, which at the default 30 ms delay is roughly every 150 ms plus
     * drawing time.
     */
    private int updateLongTextRefresh(int longTextRefresh) {
        if (longTextRefresh <= 3) {
            return longTextRefresh += 1;
        } else return 0;
    }


    /**
     * Draws one slot. Each slot has a built-in mode (digital time, date, batteries, weather,
     * steps) chosen by its switches, or a third-party mode when the matching isThirdPartyComp
     * preference is true. In third-party mode the content comes from a stored underscore-separated
     * record and is laid out as a small image, an icon, long text, a ranged arc or short text.
     * Null displayType and data are turned into empty strings first.
     */
    private void drawComplications(int compNumber, Bitmap origBitmap, String displayType, String data, Canvas canvas) {
        if (displayType == null)
            displayType = "";

        if (data == null)
            data = "";

        Bitmap bitmap = null;
        boolean isLongText = false;
        // Size for TYPE-SMALL-IMAGE shortcuts: about 87.6 pixels on a 400-pixel face.
        float shortcutsSize = screenWidth * 0.21905476f;
        boolean showIcon = false;
        String[] allText;

        // -1 marks "no value". A record that leaves rangedValue at -1 skips the arc layout.
        float rangedValue = -1;
        float minValue = -1;
        float maxValue = -1;

        switch (compNumber) {
            case COMPLICATION_DIGITAL:
                if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
                    if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {
                        // In outline mode the slot plate becomes a circle drawn with the ambient
                        // paint, with radius 0.24 of the half width (48 pixels on a 400-pixel
                        // face), at 0.29609376 of the height.
                        if (drawAmbient)
                            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() * 0.29609376f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                        else
                            canvas.drawBitmap(plateBitmap, (canvas.getWidth() / 2) - (plateBitmap.getWidth() / 2), (canvas.getHeight() * 0.29609376f) - (plateBitmap.getHeight() / 2), backgroundBitmapPaint);


                        long currentTime = System.currentTimeMillis();

                        digitalCalendar.setTimeInMillis(currentTime);
                        date.setTime(currentTime);

                        // digitalCalendar may follow a zone picked by the user, so the digital
                        // time can differ from the analog hands, which use analogCalendar.
                        String seconds = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));

                        // On a 400-pixel face the time baseline sits at (200, 120). Seconds are
                        // drawn at (180, 141.6) and AM/PM at (214, 141.6).
                        digital_time_yOffset = (float) (canvas.getHeight() * 0.3);
                        digital_time_xOffset = (float) (canvas.getWidth() / 2);

                        String hours;
                        if (sharedPrefs.getBoolean("isArmyTimeSwitch", false))
                            hours = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                        else {
                            // Calendar.HOUR runs 0 to 11, so midnight and noon show as 12. For
                            // 13:05 this gives "1:05" followed by "PM". The 24-hour mode pads the
                            // hour, as in "09:05".
                            int hourOfDay = digitalCalendar.get(Calendar.HOUR);
                            if (hourOfDay == 0)
                                hourOfDay = 12;
                            hours = String.valueOf(hourOfDay);
                        }

                        canvas.drawText(hours + ":" + formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE)), digital_time_xOffset, digital_time_yOffset, digitalHourPaint);

                        // Seconds are hidden in ambient mode and on widgets, which only redraw on
                        // demand.
                        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget)
                            canvas.drawText(seconds, digital_time_xOffset * 0.90f, digital_time_yOffset * 1.18f, digitalSecondsPaint);

                        if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            String amPm = getAmPmString(digitalCalendar.get(Calendar.AM_PM));
                            canvas.drawText(amPm, digital_time_xOffset * 1.07f, digital_time_yOffset * 1.18f, digitalAmPmPaint);
                        }
                    }
                } else {
                    // Third-party layout for the top slot. Sizes come from the canvas height: on
                    // 400 pixels compMaxWidth is 80 and compIconSize 32.
                    digitalCenterX = canvas.getWidth() / 2;
                    digitalCenterY = canvas.getHeight() * 0.29609376f;
                    float compMaxWidth = canvas.getHeight() * 0.2f;
                    float compIconSize = canvas.getHeight() * 0.08f;
                    String compData = sharedPrefs.getString("COMPLICATION_DIGITAL_DATA", "");
                    allText = compData.split("_");
                    // The record holds, in order: show-icon flag, display text (or type marker),
                    // data text, ranged value, min, max and long-text flag. With fewer than seven
                    // fields the defaults stay: no icon, empty texts, -1 sentinels and short text.
                    // parseBoolean treats anything but "true" as false, and text containing an
                    // underscore would shift the later fields.
                    if (allText.length >= 7) {
                        showIcon = Boolean.parseBoolean(allText[0]);
                        isLongText = Boolean.parseBoolean(allText[6]);
                        displayType = allText[1];
                        data = allText[2];
                        rangedValue = Float.parseFloat(allText[3]);
                        minValue = Float.parseFloat(allText[4]);
                        maxValue = Float.parseFloat(allText[5]);
                        // Shifts the range so that min becomes 0. With min -20, max 80 and value
                        // 30, everything moves up by 20, giving max 100 and value 50. With min 10,
                        // max 110 and value 60 the shift is down by 10 and gives the same result.
                        // A min of exactly -1 is read as unset and skips the shift.
                        if (minValue != -1) {
                            if (minValue < 0) {
                                float negToPos = -1f * minValue;
                                maxValue += negToPos;
                                rangedValue += negToPos;
                            } else {
                                maxValue -= minValue;
                                rangedValue -= minValue;
                            }
                            // A value below min ends at 0, so the arc is drawn empty.
                            if (rangedValue < 0) {
                                float negToPos = -1f * rangedValue;
                                rangedValue += negToPos;
                            }
                        }
                    }

                    // drawDigital passes null for origBitmap, so an icon appears only when the
                    // record's flag asks for one and the file exists.
                    if (showIcon)
                        bitmap = getIcon(compNumber);
                    else
                        bitmap = origBitmap;

                    // The displayType field doubles as a type marker. "TYPE-SMALL-IMAGE" and
                    // "TYPE-ICON" choose image layouts only when an icon loaded; otherwise the
                    // marker text falls through to the text layouts.
                    if (displayType.equals("TYPE-SMALL-IMAGE") && bitmap != null) {
                        if (drawAmbient)
                            canvas.drawCircle(digitalCenterX, digitalCenterY, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                        else
                            canvas.drawBitmap(plateBitmap, digitalCenterX - (plateBitmap.getWidth() / 2), digitalCenterY - (plateBitmap.getHeight() / 2),
                                    backgroundBitmapPaint);

                        if (bitmap != null) {
                            float iconSize = shortcutsSize;
                            Bitmap scaledBitmap = bitmap;
                            // A data value of "1" shows the image at the full shortcut size; any
                            // other value shows it at three quarters.
                            if (data.equals("1"))
                                scaledBitmap = scaleBitmap(bitmap, iconSize, true);
                            else
                                scaledBitmap = scaleBitmap(bitmap, iconSize * 0.75f, true);

                            // Ambient images go through the zero-saturation paint, so they show in
                            // gray.
                            if (drawAmbient)
                                canvas.drawBitmap(scaledBitmap, digitalCenterX - (scaledBitmap.getWidth() / 2), digitalCenterY - (scaledBitmap.getHeight() / 2), shortcutBWPaint);
                            else {
                                canvas.drawBitmap(scaledBitmap, digitalCenterX - (scaledBitmap.getWidth() / 2), digitalCenterY - (scaledBitmap.getHeight() / 2), shortcutPaint);
                            }
                        }
                    } else if (displayType.equals("TYPE-ICON") && bitmap != null) {
                        if (drawAmbient)
                            canvas.drawCircle(digitalCenterX, digitalCenterY, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                        else
                            canvas.drawBitmap(plateBitmap, digitalCenterX - (plateBitmap.getWidth() / 2), digitalCenterY - (plateBitmap.getHeight() / 2),
                                    backgroundBitmapPaint);

                        if (bitmap != null) {
                            // Icons are fitted to 1.75 times compIconSize (56 pixels on a
                            // 400-pixel face) and recolored through the weather icon paint's
                            // SRC_ATOP filter.
                            Bitmap scaledBitmap = scaleBitmap(bitmap, compIconSize * 1.75f, true);
                            canvas.drawBitmap(scaledBitmap, digitalCenterX - (scaledBitmap.getWidth() / 2), digitalCenterY - (scaledBitmap.getHeight() / 2), weatherBitmapPaint);
                        }
                    } else {
                        // Long text requires non-empty displayType, which also guarantees
                        // setLongText returns three entries for the get calls below.
                        if (isLongText) {
                            if (displayType.length() >= 1) {
                                if (drawAmbient)
                                    canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() * 0.29609376f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                                else
                                    canvas.drawBitmap(plateBitmap, (canvas.getWidth() / 2) - (plateBitmap.getWidth() / 2), (canvas.getHeight() * 0.29609376f) - (plateBitmap.getHeight() / 2), backgroundBitmapPaint);

                                // Splits the text into up to three lines of about nine characters.
                                // Words that do not fit on three lines are not shown.
                                ArrayList<String> complicationText = setLongText(displayType, 9);
                                // The long-text paint is shared with the step slot, which sets
                                // LEFT alignment, so each use sets its alignment first.
                                complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);
                                // With an icon, the icon sits above center by 1.4 times its height
                                // and at most two lines fit under it. A third line is not drawn.
                                if (bitmap != null) {
                                    bitmap = scaleBitmap(bitmap, compIconSize * 0.80f, true);
                                    canvas.drawBitmap(bitmap, digitalCenterX - (bitmap.getWidth() / 2), digitalCenterY - (bitmap.getHeight() * 1.4f), weatherBitmapPaint);

                                    if (complicationText.get(1) != "") {
                                        // Each frame starts again from the base size and then
                                        // shrinks until every line drawn fits compMaxWidth.
                                        resetTextPaint(complicationLongTextPaint, 65, 14);
                                        resizePaintTextSize(complicationText.get(0), compMaxWidth, complicationLongTextPaint);
                                        resizePaintTextSize(complicationText.get(1), compMaxWidth, complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(0), digitalCenterX, digitalCenterY + (complicationLongTextPaint.getTextSize() * 0.4f), complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(1), digitalCenterX, digitalCenterY + (complicationLongTextPaint.getTextSize() * 1.4f), complicationLongTextPaint);
                                    } else {

                                        resetTextPaint(complicationLongTextPaint, 65, 14);
                                        resizePaintTextSize(complicationText.get(0), compMaxWidth, complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(0), digitalCenterX, digitalCenterY + (complicationLongTextPaint.getTextSize() * 0.6f), complicationLongTextPaint);
                                    }
                                } else {
                                    if (complicationText.get(2) != "") {
                                        resetTextPaint(complicationLongTextPaint, 65, 14);
                                        resizePaintTextSize(complicationText.get(0), compMaxWidth, complicationLongTextPaint);
                                        resizePaintTextSize(complicationText.get(1), compMaxWidth, complicationLongTextPaint);
                                        resizePaintTextSize(complicationText.get(2), compMaxWidth, complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(0), digitalCenterX, digitalCenterY - (complicationLongTextPaint.getTextSize() * 0.6f), complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(1), digitalCenterX, digitalCenterY + (complicationLongTextPaint.getTextSize() * 0.35f), complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(2), digitalCenterX, digitalCenterY + (complicationLongTextPaint.getTextSize() * 1.4f), complicationLongTextPaint);
                                    } else if (complicationText.get(1) != "") {
                                        resetTextPaint(complicationLongTextPaint, 65, 14);
                                        resizePaintTextSize(complicationText.get(0), compMaxWidth, complicationLongTextPaint);
                                        resizePaintTextSize(complicationText.get(1), compMaxWidth, complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(0), digitalCenterX, digitalCenterY - (complicationLongTextPaint.getTextSize() * 0.3f), complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(1), digitalCenterX, digitalCenterY + (complicationLongTextPaint.getTextSize() * 0.9f), complicationLongTextPaint);
                                    } else {
                                        resetTextPaint(complicationLongTextPaint, 65, 14);
                                        resizePaintTextSize(complicationText.get(0), compMaxWidth, complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(0), digitalCenterX, digitalCenterY + (complicationLongTextPaint.getTextSize() * 0.35f), complicationLongTextPaint);
                                    }
                                }
                            }
                        } else if (rangedValue != -1) {
                            // Ranged layout: a 340-degree track with a filled arc for the value.
                            // An icon and the title go inside it, or the title and data text when
                            // there is no icon.
                            if (drawAmbient)
                                canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() * 0.29609376f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                            else
                                canvas.drawBitmap(plateBitmap, (canvas.getWidth() / 2) - (plateBitmap.getWidth() / 2), (canvas.getHeight() * 0.29609376f) - (plateBitmap.getHeight() / 2), backgroundBitmapPaint);

                            // Canvas.drawArc with four float bounds was added in API 21, so older
                            // systems show the ranged text without an arc.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                                // Sweep is proportional to the normalized value over the
                                // 340-degree track. Max 100 with value 50 gives 170 degrees.
                                // Android angles grow clockwise from 3 o'clock, so a start at -80
                                // leaves a 20-degree gap centered on 12 o'clock.
                                final float degrees = (360.0f - 20.0f) / maxValue * rangedValue;
                                // The arcs fit a square with sides of 0.9 times compMaxWidth (72
                                // pixels on a 400-pixel face). The grey track is left out in
                                // ambient mode, leaving only the value arc.
                                if (!drawAmbient)
                                    canvas.drawArc(digitalCenterX - (compMaxWidth * 0.45f),
                                            digitalCenterY - (compMaxWidth * 0.45f),
                                            digitalCenterX + (compMaxWidth * 0.45f),
                                            digitalCenterY + (compMaxWidth * 0.45f),
                                            -80.0f, (360.0f - 20.0f), false, compRangedValue1Paint);
                                canvas.drawArc(digitalCenterX - (compMaxWidth * 0.45f),
                                        digitalCenterY - (compMaxWidth * 0.45f),
                                        digitalCenterX + (compMaxWidth * 0.45f),
                                        digitalCenterY + (compMaxWidth * 0.45f),
                                        -80.0f, degrees, false, compRangedValue2Paint);
                            }

                            // Loads the icon file again when the flag is set; otherwise the icon
                            // chosen above is kept.
                            if (showIcon)
                                bitmap = getIcon(compNumber);

                            if (bitmap != null) {
                                bitmap = scaleBitmap(bitmap, compIconSize * 0.80f, true);
                                canvas.drawBitmap(bitmap, digitalCenterX - (bitmap.getWidth() / 2), digitalCenterY - (bitmap.getHeight() * 1.1f), weatherBitmapPaint);
                                // The title is fitted to half of compMaxWidth so it stays inside
                                // the arc.
                                resetTextPaint(complicationTextPaint, 70, 16);
                                resizePaintTextSize(displayType, compMaxWidth * 0.5f, complicationTextPaint);
                                canvas.drawText(displayType, digitalCenterX, digitalCenterY + (complicationTextPaint.getTextSize() * 1.0f), complicationTextPaint);

                            } else {
                                resetTextPaint(complicationTextPaint, 70, 16);
                                resizePaintTextSize(displayType, compMaxWidth * 0.5f, complicationTextPaint);
                                canvas.drawText(displayType, digitalCenterX, digitalCenterY - (complicationTextPaint.getTextSize() * 0.3f), complicationTextPaint);

                                resetTextPaint(complicationTextPaint, 70, 16);
                                resizePaintTextSize(data, compMaxWidth * 0.5f, complicationTextPaint);
                                canvas.drawText(data, digitalCenterX, digitalCenterY + (complicationTextPaint.getTextSize() * 0.9f), complicationTextPaint);
                            }
                        } else {
                            // Short text layout, used only when displayType is not empty. With an
                            // icon, the icon sits above center and the title below. Without one,
                            // the title goes above and the data text below.
                            if (displayType.length() >= 1) {
                                if (drawAmbient)
                                    canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() * 0.29609376f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                                else
                                    canvas.drawBitmap(plateBitmap, (canvas.getWidth() / 2) - (plateBitmap.getWidth() / 2), (canvas.getHeight() * 0.29609376f) - (plateBitmap.getHeight() / 2),
                                            backgroundBitmapPaint);

                                if (bitmap != null) {
                                    bitmap = scaleBitmap(bitmap, compIconSize, true);
                                    // Starts from fontSize 20 and shrinks to the full
                                    // compMaxWidth.
                                    resetTextPaint(complicationTextPaint, 90, 20);
                                    resizePaintTextSize(displayType, compMaxWidth, complicationTextPaint);
                                    canvas.drawText(displayType, digitalCenterX, digitalCenterY + (complicationTextPaint.getTextSize() * 1.0f), complicationTextPaint);
                                    canvas.drawBitmap(bitmap, digitalCenterX - (bitmap.getWidth() / 2), digitalCenterY - (bitmap.getHeight() * 1.2f), watchBitmapPaint);
                                } else {
                                    resetTextPaint(complicationTextPaint, 90, 20);
                                    resizePaintTextSize(displayType, compMaxWidth, complicationTextPaint);
                                    canvas.drawText(displayType, digitalCenterX, digitalCenterY - (complicationTextPaint.getTextSize() * 0.3f), complicationTextPaint);
                                    resetTextPaint(complicationTextPaint, 90, 20);
                                    resizePaintTextSize(data, compMaxWidth, complicationTextPaint);
                                    canvas.drawText(data, digitalCenterX, digitalCenterY + (complicationTextPaint.getTextSize() * 0.8f), complicationTextPaint);
                                }
                            }
                        }
                    }
                }
                break;
            case COMPLICATION_DATE:
                // Built-in date: a plate and the day-of-month, both rotated -45 degrees about the
                // same point. On a 400-pixel face that point is (284.4, 124).
                if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
                    if (sharedPrefs.getBoolean("isDateSwitch", true)) {
                        if (drawAmbient) {
                            canvas.save();
                            // The rotation is about the plate's own center, so the plate turns in
                            // place and the text stays centered on it.
                            canvas.rotate(-45f, canvas.getWidth() * 0.7109375f, canvas.getHeight() * 0.31f);
                            canvas.drawBitmap(dateAmbientPlateBitmap, (canvas.getWidth() * 0.7109375f) - (dateAmbientPlateBitmap.getWidth() / 2), (canvas.getHeight() * 0.31f) - (dateAmbientPlateBitmap.getHeight() / 2), ambientColorTintPaint);
                            canvas.restore();
                        } else {
                            canvas.save();
                            canvas.rotate(-45f, canvas.getWidth() * 0.7109375f, canvas.getHeight() * 0.31f);
                            canvas.drawBitmap(datePlateBitmap, (canvas.getWidth() * 0.7109375f) - (datePlateBitmap.getWidth() / 2), (canvas.getHeight() * 0.31f) - (datePlateBitmap.getHeight() / 2), backgroundBitmapPaint);
                            canvas.restore();
                        }

                        date.setTime(System.currentTimeMillis());
                        // The text baseline sits 0.015 of the height below the pivot, which with
                        // center alignment places the digits on the plate.
                        date_yOffset = (float) (canvas.getHeight() * 0.325);
                        date_xOffset = (float) (canvas.getWidth() * 0.7109);
                        canvas.save();
                        canvas.rotate(-45f, canvas.getWidth() * 0.7109375f, canvas.getHeight() * 0.31f);
                        // The "d" pattern gives the day of the month without a leading zero, such
                        // as "7", read through digitalCalendar's zone.
                        canvas.drawText(dateFormat.format(date), date_xOffset, date_yOffset, datePaint);
                        canvas.restore();
                    }
                }
                break;
            case COMPLICATION_WATCH:
                if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
                    // The left slot shows battery levels when either switch is on. Both values are
                    // strings read from prefs, defaulting to "100%".
                    if (sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isWatchSwitch", false)) {

                        if (drawAmbient)
                            canvas.drawCircle(canvas.getWidth() * 0.2984375f, canvas.getHeight() * 0.5140625f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                        else
                            canvas.drawBitmap(plateBitmap, (canvas.getWidth() * 0.2984375f) - (plateBitmap.getWidth() / 2), (canvas.getHeight() * 0.5140625f) - (plateBitmap.getHeight() / 2), backgroundBitmapPaint);

                        // With both switches on, two rows are drawn: watch above, phone below. On
                        // a 400-pixel face the icons are centered at y 188 and 222 at x 96, and
                        // the text at x 131.
                        if (sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                            watchBatteryIcon_yOffset = (float) (canvas.getHeight() * 0.4703125);
                            phoneBatteryIcon_yOffset = (float) (canvas.getHeight() * 0.5546875);
                            watchBatteryText_yOffset = (float) (canvas.getWidth() * 0.49);
                            phoneBatteryText_yOffset = (float) (canvas.getWidth() * 0.573);
                            batteryIcon_xOffset = (float) (canvas.getWidth() * 0.24);
                            batteryText_xOffset = (float) (canvas.getWidth() * 0.328);

                            canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), batteryText_xOffset, watchBatteryText_yOffset, watchBatteryTextPaint);
                            canvas.drawBitmap(watchIconBitmap, batteryIcon_xOffset - (watchIconBitmap.getWidth() / 2), watchBatteryIcon_yOffset - (watchIconBitmap.getHeight() / 2), watchBitmapPaint);

                            String phoneBattery = sharedPrefs.getString("phoneBattery", "100%");
                            canvas.drawText(phoneBattery, batteryText_xOffset, phoneBatteryText_yOffset, phoneBatteryTextPaint);
                            canvas.drawBitmap(phoneIconBitmap, batteryIcon_xOffset - (phoneIconBitmap.getWidth() / 2), phoneBatteryIcon_yOffset - (phoneIconBitmap.getHeight() / 2), phoneBitmapPaint);
                        } else if (sharedPrefs.getBoolean("isWatchSwitch", false) && !sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                            // Watch only: a single row centered vertically on the slot.
                            watchBatteryIcon_yOffset = (float) (canvas.getHeight() * 0.5140625);
                            watchBatteryText_yOffset = (float) (canvas.getWidth() * 0.53375);
                            batteryIcon_xOffset = (float) (canvas.getWidth() * 0.23);
                            batteryText_xOffset = (float) (canvas.getWidth() * 0.328);

                            canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), batteryText_xOffset, watchBatteryText_yOffset, watchBatteryTextPaint);
                            canvas.drawBitmap(watchIconBitmap, batteryIcon_xOffset - (watchIconBitmap.getWidth() / 2), watchBatteryIcon_yOffset - (watchIconBitmap.getHeight() / 2), watchBitmapPaint);
                        } else if (!sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                            // Phone only: the same single-row position, filled with the phone
                            // value and icon.
                            watchBatteryIcon_yOffset = (float) (canvas.getHeight() * 0.5140625);
                            watchBatteryText_yOffset = (float) (canvas.getWidth() * 0.53375);
                            batteryIcon_xOffset = (float) (canvas.getWidth() * 0.23);
                            batteryText_xOffset = (float) (canvas.getWidth() * 0.328);

                            String phoneBattery = sharedPrefs.getString("phoneBattery", "100%");
                            canvas.drawText(phoneBattery, batteryText_xOffset, watchBatteryText_yOffset, phoneBatteryTextPaint);
                            canvas.drawBitmap(phoneIconBitmap, batteryIcon_xOffset - (phoneIconBitmap.getWidth() / 2), watchBatteryIcon_yOffset - (phoneIconBitmap.getHeight() / 2), phoneBitmapPaint);
                        }
                    }
                } else {
                    // Third-party mode for the left slot: the same record parsing and layouts as
                    // the top slot, centered on the left plate.
                    watchCenterX = canvas.getWidth() * 0.2984375f;
                    watchCenterY = canvas.getHeight() * 0.5140625f;
                    float compMaxWidth = canvas.getHeight() * 0.2f;
                    float compIconSize = canvas.getHeight() * 0.08f;
                    String compData = sharedPrefs.getString("COMPLICATION_WATCH_DATA", "");
                    allText = compData.split("_");
                    if (allText.length >= 7) {
                        showIcon = Boolean.parseBoolean(allText[0]);
                        isLongText = Boolean.parseBoolean(allText[6]);
                        displayType = allText[1];
                        data = allText[2];
                        rangedValue = Float.parseFloat(allText[3]);
                        minValue = Float.parseFloat(allText[4]);
                        maxValue = Float.parseFloat(allText[5]);
                        if (minValue != -1) {
                            if (minValue < 0) {
                                float negToPos = -1f * minValue;
                                maxValue += negToPos;
                                rangedValue += negToPos;
                            } else {
                                maxValue -= minValue;
                                rangedValue -= minValue;
                            }
                            if (rangedValue < 0) {
                                float negToPos = -1f * rangedValue;
                                rangedValue += negToPos;
                            }
                        }
                    }

                    if (showIcon)
                        bitmap = getIcon(compNumber);
                    else
                        bitmap = origBitmap;

                    if (displayType.equals("TYPE-SMALL-IMAGE") && bitmap != null) {
                        if (drawAmbient)
                            canvas.drawCircle(watchCenterX, watchCenterY, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                        else
                            canvas.drawBitmap(plateBitmap, watchCenterX - (plateBitmap.getWidth() / 2), watchCenterY - (plateBitmap.getHeight() / 2),
                                    backgroundBitmapPaint);
                        if (bitmap != null) {
                            float iconSize = shortcutsSize;
                            Bitmap scaledBitmap = bitmap;
                            if (data.equals("1"))
                                scaledBitmap = scaleBitmap(bitmap, iconSize, true);
                            else
                                scaledBitmap = scaleBitmap(bitmap, iconSize * 0.75f, true);

                            if (drawAmbient)
                                canvas.drawBitmap(scaledBitmap, watchCenterX - (scaledBitmap.getWidth() / 2), watchCenterY - (scaledBitmap.getHeight() / 2), shortcutBWPaint);
                            else
                                canvas.drawBitmap(scaledBitmap, watchCenterX - (scaledBitmap.getWidth() / 2), watchCenterY - (scaledBitmap.getHeight() / 2), shortcutPaint);
                        }
                    } else if (displayType.equals("TYPE-ICON") && bitmap != null) {
                        if (drawAmbient)
                            canvas.drawCircle(watchCenterX, watchCenterY, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                        else
                            canvas.drawBitmap(plateBitmap, watchCenterX - (plateBitmap.getWidth() / 2), watchCenterY - (plateBitmap.getHeight() / 2),
                                    backgroundBitmapPaint);

                        if (bitmap != null) {
                            Bitmap scaledBitmap = scaleBitmap(bitmap, compIconSize * 1.75f, true);
                            canvas.drawBitmap(scaledBitmap, watchCenterX - (scaledBitmap.getWidth() / 2), watchCenterY - (scaledBitmap.getHeight() / 2), weatherBitmapPaint);
                        }
                    } else {
                        if (isLongText) {
                            if (displayType.length() >= 1) {
                                if (drawAmbient)
                                    canvas.drawCircle(canvas.getWidth() * 0.2984375f, canvas.getHeight() * 0.5140625f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                                else
                                    canvas.drawBitmap(plateBitmap, (canvas.getWidth() * 0.2984375f) - (plateBitmap.getWidth() / 2), (canvas.getHeight() * 0.5140625f) - (plateBitmap.getHeight() / 2), backgroundBitmapPaint);

                                ArrayList<String> complicationText = setLongText(displayType, 9);
                                complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);
                                if (bitmap != null) {
                                    bitmap = scaleBitmap(bitmap, compIconSize * 0.80f, true);
                                    canvas.drawBitmap(bitmap, watchCenterX - (bitmap.getWidth() / 2), watchCenterY - (bitmap.getHeight() * 1.4f), weatherBitmapPaint);
                                    if (complicationText.get(1) != "") {
                                        resetTextPaint(complicationLongTextPaint, 65, 14);
                                        resizePaintTextSize(complicationText.get(0), compMaxWidth, complicationLongTextPaint);
                                        resizePaintTextSize(complicationText.get(1), compMaxWidth, complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(0), watchCenterX, watchCenterY + (complicationLongTextPaint.getTextSize() * 0.4f), complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(1), watchCenterX, watchCenterY + (complicationLongTextPaint.getTextSize() * 1.4f), complicationLongTextPaint);

                                    } else {
                                        resetTextPaint(complicationLongTextPaint, 65, 14);
                                        resizePaintTextSize(complicationText.get(0), compMaxWidth, complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(0), watchCenterX, watchCenterY + (complicationLongTextPaint.getTextSize() * 0.6f), complicationLongTextPaint);
                                    }
                                } else {

                                    if (complicationText.get(2) != "") {
                                        resetTextPaint(complicationLongTextPaint, 65, 14);
                                        resizePaintTextSize(complicationText.get(0), compMaxWidth, complicationLongTextPaint);
                                        resizePaintTextSize(complicationText.get(1), compMaxWidth, complicationLongTextPaint);
                                        resizePaintTextSize(complicationText.get(2), compMaxWidth, complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(0), watchCenterX, watchCenterY - (complicationLongTextPaint.getTextSize() * 0.6f), complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(1), watchCenterX, watchCenterY + (complicationLongTextPaint.getTextSize() * 0.35f), complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(2), watchCenterX, watchCenterY + (complicationLongTextPaint.getTextSize() * 1.4f), complicationLongTextPaint);
                                    } else if (complicationText.get(1) != "") {
                                        resetTextPaint(complicationLongTextPaint, 65, 14);
                                        resizePaintTextSize(complicationText.get(0), compMaxWidth, complicationLongTextPaint);
                                        resizePaintTextSize(complicationText.get(1), compMaxWidth, complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(0), watchCenterX, watchCenterY - (complicationLongTextPaint.getTextSize() * 0.3f), complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(1), watchCenterX, watchCenterY + (complicationLongTextPaint.getTextSize() * 0.9f), complicationLongTextPaint);
                                    } else {
                                        resetTextPaint(complicationLongTextPaint, 65, 14);
                                        resizePaintTextSize(complicationText.get(0), compMaxWidth, complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(0), watchCenterX, watchCenterY + (complicationLongTextPaint.getTextSize() * 0.35f), complicationLongTextPaint);
                                    }
                                }
                            }
                        } else if (rangedValue != -1) {
                            if (drawAmbient)
                                canvas.drawCircle(canvas.getWidth() * 0.2984375f, canvas.getHeight() * 0.5140625f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                            else
                                canvas.drawBitmap(plateBitmap, (canvas.getWidth() * 0.2984375f) - (plateBitmap.getWidth() / 2), (canvas.getHeight() * 0.5140625f) - (plateBitmap.getHeight() / 2), backgroundBitmapPaint);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                final float degrees = (360.0f - 20.0f) / maxValue * rangedValue;
                                if (!drawAmbient)
                                    canvas.drawArc(watchCenterX - (compMaxWidth * 0.45f),
                                            watchCenterY - (compMaxWidth * 0.45f),
                                            watchCenterX + (compMaxWidth * 0.45f),
                                            watchCenterY + (compMaxWidth * 0.45f),
                                            -80.0f, (360.0f - 20.0f), false, compRangedValue1Paint);
                                canvas.drawArc(watchCenterX - (compMaxWidth * 0.45f),
                                        watchCenterY - (compMaxWidth * 0.45f),
                                        watchCenterX + (compMaxWidth * 0.45f),
                                        watchCenterY + (compMaxWidth * 0.45f),
                                        -80.0f, degrees, false, compRangedValue2Paint);
                            }

                            if (showIcon)
                                bitmap = getIcon(compNumber);

                            if (bitmap != null) {
                                bitmap = scaleBitmap(bitmap, compIconSize * 0.80f, true);
                                canvas.drawBitmap(bitmap, watchCenterX - (bitmap.getWidth() / 2), watchCenterY - (bitmap.getHeight() * 1.1f), weatherBitmapPaint);

                                resetTextPaint(complicationTextPaint, 70, 16);
                                resizePaintTextSize(displayType, compMaxWidth * 0.5f, complicationTextPaint);
                                canvas.drawText(displayType, watchCenterX, watchCenterY + (complicationTextPaint.getTextSize() * 1.0f), complicationTextPaint);
                            } else {
                                resetTextPaint(complicationTextPaint, 70, 16);
                                resizePaintTextSize(displayType, compMaxWidth * 0.5f, complicationTextPaint);
                                canvas.drawText(displayType, watchCenterX, watchCenterY - (complicationTextPaint.getTextSize() * 0.3f), complicationTextPaint);

                                resetTextPaint(complicationTextPaint, 70, 16);
                                resizePaintTextSize(data, compMaxWidth * 0.5f, complicationTextPaint);
                                canvas.drawText(data, watchCenterX, watchCenterY + (complicationTextPaint.getTextSize() * 0.9f), complicationTextPaint);
                            }
                        } else {
                            if (displayType.length() >= 1) {
                                if (drawAmbient)
                                    canvas.drawCircle(canvas.getWidth() * 0.2984375f, canvas.getHeight() * 0.5140625f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                                else
                                    canvas.drawBitmap(plateBitmap, (canvas.getWidth() * 0.2984375f) - (plateBitmap.getWidth() / 2), (canvas.getHeight() * 0.5140625f) - (plateBitmap.getHeight() / 2),
                                            backgroundBitmapPaint);

                                if (bitmap != null) {
                                    bitmap = scaleBitmap(bitmap, compIconSize, true);
                                    resetTextPaint(complicationTextPaint, 90, 20);
                                    resizePaintTextSize(displayType, compMaxWidth, complicationTextPaint);
                                    canvas.drawText(displayType, watchCenterX, watchCenterY + (complicationTextPaint.getTextSize() * 1.0f), complicationTextPaint);
                                    canvas.drawBitmap(bitmap, watchCenterX - (bitmap.getWidth() / 2), watchCenterY - (bitmap.getHeight() * 1.2f), watchBitmapPaint);
                                } else {
                                    resetTextPaint(complicationTextPaint, 90, 20);
                                    resizePaintTextSize(displayType, compMaxWidth, complicationTextPaint);
                                    canvas.drawText(displayType, watchCenterX, watchCenterY - (complicationTextPaint.getTextSize() * 0.3f), complicationTextPaint);
                                    resetTextPaint(complicationTextPaint, 90, 20);
                                    resizePaintTextSize(data, compMaxWidth, complicationTextPaint);
                                    canvas.drawText(data, watchCenterX, watchCenterY + (complicationTextPaint.getTextSize() * 0.8f), complicationTextPaint);
                                }
                            }
                        }
                    }
                }
                break;
            case COMPLICATION_WEATHER:
                // Built-in weather: the plate, the condition icon centered at 0.46 of the height
                // and the temperature text with its baseline at 0.585 of the height. That is 184
                // and 234 pixels on a 400-pixel face.
                if (!sharedPrefs.getBoolean("isThirdPartyCompWeather", false)) {
                    if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {

                        if (drawAmbient)
                            canvas.drawCircle(canvas.getWidth() * 0.70390624f, canvas.getHeight() * 0.5140625f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                        else
                            canvas.drawBitmap(plateBitmap, (canvas.getWidth() * 0.70390624f) - (plateBitmap.getWidth() / 2), (canvas.getHeight() * 0.5140625f) - (plateBitmap.getHeight() / 2), backgroundBitmapPaint);

                        // weatherIconBitmap comes from setWeather; these offsets turn its size
                        // into a top-left corner.
                        mYOffset_weatherIcon = (float) (canvas.getHeight() * 0.46) - (weatherIconBitmap.getHeight() / 2);
                        mYOffset_weatherText = (float) (canvas.getHeight() * 0.585);
                        mXOffset_weatherIcon = (float) (canvas.getWidth() * 0.70390625) - (weatherIconBitmap.getWidth() / 2);
                        mXOffset_weatherText = (float) (canvas.getWidth() * 0.70390625);
                        canvas.drawText(currentTemp, mXOffset_weatherText, mYOffset_weatherText, weatherTextPaint);
                        canvas.drawBitmap(weatherIconBitmap, mXOffset_weatherIcon, mYOffset_weatherIcon, weatherBitmapPaint);
                    }
                } else {

                    // Third-party mode for the right slot: the same record parsing and layouts as
                    // the top slot, centered on the right plate.
                    weatherCenterX = canvas.getWidth() * 0.70390624f;
                    weatherCenterY = canvas.getHeight() * 0.5140625f;
                    float compMaxWidth = canvas.getHeight() * 0.2f;
                    float compIconSize = canvas.getHeight() * 0.08f;
                    String compData = sharedPrefs.getString("COMPLICATION_WEATHER_DATA", "");
                    allText = compData.split("_");
                    if (allText.length >= 7) {
                        showIcon = Boolean.parseBoolean(allText[0]);
                        isLongText = Boolean.parseBoolean(allText[6]);
                        displayType = allText[1];
                        data = allText[2];
                        rangedValue = Float.parseFloat(allText[3]);
                        minValue = Float.parseFloat(allText[4]);
                        maxValue = Float.parseFloat(allText[5]);
                        if (minValue != -1) {
                            if (minValue < 0) {
                                float negToPos = -1f * minValue;
                                maxValue += negToPos;
                                rangedValue += negToPos;
                            } else {
                                maxValue -= minValue;
                                rangedValue -= minValue;
                            }
                            if (rangedValue < 0) {
                                float negToPos = -1f * rangedValue;
                                rangedValue += negToPos;
                            }
                        }
                    }

                    if (showIcon)
                        bitmap = getIcon(compNumber);
                    else
                        bitmap = origBitmap;

                    if (displayType.equals("TYPE-SMALL-IMAGE") && bitmap != null) {
                        if (drawAmbient)
                            canvas.drawCircle(weatherCenterX, weatherCenterY, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                        else
                            canvas.drawBitmap(plateBitmap, weatherCenterX - (plateBitmap.getWidth() / 2), weatherCenterY - (plateBitmap.getHeight() / 2),
                                    backgroundBitmapPaint);
                        if (bitmap != null) {
                            float iconSize = shortcutsSize;
                            Bitmap scaledBitmap = bitmap;
                            if (data.equals("1"))
                                scaledBitmap = scaleBitmap(bitmap, iconSize, true);
                            else
                                scaledBitmap = scaleBitmap(bitmap, iconSize * 0.75f, true);

                            if (drawAmbient)
                                canvas.drawBitmap(scaledBitmap, weatherCenterX - (scaledBitmap.getWidth() / 2), weatherCenterY - (scaledBitmap.getHeight() / 2), shortcutBWPaint);
                            else
                                canvas.drawBitmap(scaledBitmap, weatherCenterX - (scaledBitmap.getWidth() / 2), weatherCenterY - (scaledBitmap.getHeight() / 2), shortcutPaint);
                        }
                    } else if (displayType.equals("TYPE-ICON") && bitmap != null) {
                        if (drawAmbient)
                            canvas.drawCircle(weatherCenterX, weatherCenterY, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                        else
                            canvas.drawBitmap(plateBitmap, weatherCenterX - (plateBitmap.getWidth() / 2), weatherCenterY - (plateBitmap.getHeight() / 2),
                                    backgroundBitmapPaint);

                        if (bitmap != null) {
                            Bitmap scaledBitmap = scaleBitmap(bitmap, compIconSize * 1.75f, true);
                            canvas.drawBitmap(scaledBitmap, weatherCenterX - (scaledBitmap.getWidth() / 2), weatherCenterY - (scaledBitmap.getHeight() / 2), weatherBitmapPaint);
                        }
                    } else {
                        if (isLongText) {
                            if (displayType.length() >= 1) {
                                if (drawAmbient)
                                    canvas.drawCircle(canvas.getWidth() * 0.70390624f, canvas.getHeight() * 0.5140625f, canvas.getWidth() / 2 * 0.24f,
                                            ambientColorTintPaint);
                                else
                                    canvas.drawBitmap(plateBitmap, (canvas.getWidth() * 0.70390624f) - (plateBitmap.getWidth() / 2), (canvas.getHeight() * 0.5140625f) - (plateBitmap.getHeight() / 2),
                                            backgroundBitmapPaint);

                                ArrayList<String> complicationText = setLongText(displayType, 9);
                                complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);
                                if (bitmap != null) {
                                    bitmap = scaleBitmap(bitmap, compIconSize * 0.80f, true);
                                    canvas.drawBitmap(bitmap, weatherCenterX - (bitmap.getWidth() / 2), weatherCenterY - (bitmap.getHeight() * 1.4f), weatherBitmapPaint);
                                    if (complicationText.get(1) != "") {
                                        resetTextPaint(complicationLongTextPaint, 65, 14);
                                        resizePaintTextSize(complicationText.get(0), compMaxWidth, complicationLongTextPaint);
                                        resizePaintTextSize(complicationText.get(1), compMaxWidth, complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(0), weatherCenterX, weatherCenterY + (complicationLongTextPaint.getTextSize() * 0.4f), complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(1), weatherCenterX, weatherCenterY + (complicationLongTextPaint.getTextSize() * 1.4f), complicationLongTextPaint);

                                    } else {
                                        resetTextPaint(complicationLongTextPaint, 65, 14);
                                        resizePaintTextSize(complicationText.get(0), compMaxWidth, complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(0), weatherCenterX, weatherCenterY + (complicationLongTextPaint.getTextSize() * 0.6f), complicationLongTextPaint);
                                    }
                                } else {

                                    if (complicationText.get(2) != "") {
                                        resetTextPaint(complicationLongTextPaint, 65, 14);
                                        resizePaintTextSize(complicationText.get(0), compMaxWidth, complicationLongTextPaint);
                                        resizePaintTextSize(complicationText.get(1), compMaxWidth, complicationLongTextPaint);
                                        resizePaintTextSize(complicationText.get(2), compMaxWidth, complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(0), weatherCenterX, weatherCenterY - (complicationLongTextPaint.getTextSize() * 0.6f), complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(1), weatherCenterX, weatherCenterY + (complicationLongTextPaint.getTextSize() * 0.35f), complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(2), weatherCenterX, weatherCenterY + (complicationLongTextPaint.getTextSize() * 1.4f), complicationLongTextPaint);
                                    } else if (complicationText.get(1) != "") {
                                        resetTextPaint(complicationLongTextPaint, 65, 14);
                                        resizePaintTextSize(complicationText.get(0), compMaxWidth, complicationLongTextPaint);
                                        resizePaintTextSize(complicationText.get(1), compMaxWidth, complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(0), weatherCenterX, weatherCenterY - (complicationLongTextPaint.getTextSize() * 0.3f), complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(1), weatherCenterX, weatherCenterY + (complicationLongTextPaint.getTextSize() * 0.9f), complicationLongTextPaint);
                                    } else {
                                        resetTextPaint(complicationLongTextPaint, 65, 14);
                                        resizePaintTextSize(complicationText.get(0), compMaxWidth, complicationLongTextPaint);
                                        canvas.drawText(complicationText.get(0), weatherCenterX, weatherCenterY + (complicationLongTextPaint.getTextSize() * 0.35f), complicationLongTextPaint);
                                    }
                                }
                            }
                        } else if (rangedValue != -1) {
                            if (drawAmbient)
                                canvas.drawCircle(canvas.getWidth() * 0.70390624f, canvas.getHeight() * 0.5140625f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                            else
                                canvas.drawBitmap(plateBitmap, (canvas.getWidth() * 0.70390624f) - (plateBitmap.getWidth() / 2), (canvas.getHeight() * 0.5140625f) - (plateBitmap.getHeight() / 2), backgroundBitmapPaint);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                final float degrees = (360.0f - 20.0f) / maxValue * rangedValue;
                                if (!drawAmbient)
                                    canvas.drawArc(weatherCenterX - (compMaxWidth * 0.45f),
                                            weatherCenterY - (compMaxWidth * 0.45f),
                                            weatherCenterX + (compMaxWidth * 0.45f),
                                            weatherCenterY + (compMaxWidth * 0.45f),
                                            -80.0f, (360.0f - 20.0f), false, compRangedValue1Paint);
                                canvas.drawArc(weatherCenterX - (compMaxWidth * 0.45f),
                                        weatherCenterY - (compMaxWidth * 0.45f),
                                        weatherCenterX + (compMaxWidth * 0.45f),
                                        weatherCenterY + (compMaxWidth * 0.45f),
                                        -80.0f, degrees, false, compRangedValue2Paint);
                            }

                            if (showIcon)
                                bitmap = getIcon(compNumber);

                            if (bitmap != null) {
                                bitmap = scaleBitmap(bitmap, compIconSize * 0.80f, true);
                                canvas.drawBitmap(bitmap, weatherCenterX - (bitmap.getWidth() / 2), weatherCenterY - (bitmap.getHeight() * 1.1f), weatherBitmapPaint);
                                resetTextPaint(complicationTextPaint, 70, 16);
                                resizePaintTextSize(displayType, compMaxWidth * 0.5f, complicationTextPaint);
                                canvas.drawText(displayType, weatherCenterX, weatherCenterY + (complicationTextPaint.getTextSize() * 1.0f), complicationTextPaint);
                            } else {
                                resetTextPaint(complicationTextPaint, 70, 16);
                                resizePaintTextSize(displayType, compMaxWidth * 0.5f, complicationTextPaint);
                                canvas.drawText(displayType, weatherCenterX, weatherCenterY - (complicationTextPaint.getTextSize() * 0.3f), complicationTextPaint);

                                resetTextPaint(complicationTextPaint, 70, 16);
                                resizePaintTextSize(data, compMaxWidth * 0.5f, complicationTextPaint);
                                canvas.drawText(data, weatherCenterX, weatherCenterY + (complicationTextPaint.getTextSize() * 0.9f), complicationTextPaint);
                            }
                        } else {
                            if (displayType.length() >= 1) {

                                if (drawAmbient)
                                    canvas.drawCircle(canvas.getWidth() * 0.70390624f, canvas.getHeight() * 0.5140625f, canvas.getWidth() / 2 * 0.24f, ambientColorTintPaint);
                                else
                                    canvas.drawBitmap(plateBitmap, (canvas.getWidth() * 0.70390624f) - (plateBitmap.getWidth() / 2), (canvas.getHeight() * 0.5140625f) - (plateBitmap.getHeight() / 2),
                                            backgroundBitmapPaint);

                                if (bitmap != null) {
                                    bitmap = scaleBitmap(bitmap, compIconSize, true);
                                    resetTextPaint(complicationTextPaint, 90, 20);
                                    resizePaintTextSize(displayType, compMaxWidth, complicationTextPaint);
                                    canvas.drawText(displayType, weatherCenterX, weatherCenterY + (complicationTextPaint.getTextSize() * 1.0f), complicationTextPaint);
                                    canvas.drawBitmap(bitmap, weatherCenterX - (bitmap.getWidth() / 2), weatherCenterY - (bitmap.getHeight() * 1.2f), watchBitmapPaint);
                                } else {
                                    resetTextPaint(complicationTextPaint, 90, 20);
                                    resizePaintTextSize(displayType, compMaxWidth, complicationTextPaint);
                                    canvas.drawText(displayType, weatherCenterX, weatherCenterY - (complicationTextPaint.getTextSize() * 0.3f), complicationTextPaint);
                                    resetTextPaint(complicationTextPaint, 90, 20);
                                    resizePaintTextSize(data, compMaxWidth, complicationTextPaint);
                                    canvas.drawText(data, weatherCenterX, weatherCenterY + (complicationTextPaint.getTextSize() * 0.8f), complicationTextPaint);
                                }
                            }
                        }
                    }
                }
                break;
            case COMPLICATION_STEP:
                // Built-in steps: a wide plate near the bottom, with the step icon on the left and
                // the count to its right.
                if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
                    if (sharedPrefs.getBoolean("isStepSwitch", false)) {
                        if (drawAmbient) {
                            canvas.drawBitmap(stepAmbientPlateBitmap, (canvas.getWidth() / 2) - (stepAmbientPlateBitmap.getWidth() / 2), (canvas.getHeight() * 0.71875f) - (stepAmbientPlateBitmap.getHeight() / 2), ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(stepPlateBitmap, (canvas.getWidth() / 2) - (stepPlateBitmap.getWidth() / 2), (canvas.getHeight() * 0.71875f) - (stepPlateBitmap.getHeight() / 2), backgroundBitmapPaint);
                        }

                        // The weather offset fields are reused here for the step icon and text
                        // positions; they are recomputed on each draw of a slot, so the two slots
                        // do not affect each other.
                        mYOffset_weatherIcon = (float) (canvas.getHeight() * 0.7171875) - (stepCounterBitmap.getHeight() / 2);
                        mYOffset_weatherText = (float) (canvas.getHeight() * 0.738);
                        mXOffset_weatherIcon = (float) (canvas.getWidth() * 0.40) - (stepCounterBitmap.getWidth() / 2);
                        mXOffset_weatherText = (float) (canvas.getWidth() * 0.525);
                        stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                        // Formats with locale grouping, for example 12345 becomes "12,345" under
                        // an English locale.
                        String stepsFormat = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);
                        float stepCompMaxWidth = canvas.getHeight() * 0.184375f;
                        // The fit is redone only when the string changes. In between,
                        // stepTextPaint keeps its shrunken size from the last fit.
                        if(!stepsFormat.equals(tempSteps)) {
                            resetTextPaint(stepTextPaint, 70, 16);
                            resizePaintTextSize(stepsFormat, stepCompMaxWidth, stepTextPaint);
                            tempSteps = stepsFormat;
                        }
                        canvas.drawText(stepsFormat, mXOffset_weatherText, mYOffset_weatherText, stepTextPaint);
                        canvas.drawBitmap(stepCounterBitmap, mXOffset_weatherIcon, mYOffset_weatherIcon, weatherBitmapPaint);
                    }
                } else {
                    // Third-party mode for the bottom slot. Only the flags and the two texts are
                    // read, so this slot has no ranged layout. On a 400-pixel face compMaxWidth is
                    // about 93 pixels and compIconSize 18.
                    stepCenterX = canvas.getWidth() / 2;
                    stepCenterY = canvas.getHeight() * 0.71875f;
                    float compMaxWidth = canvas.getHeight() * 0.2328125f;
                    float compIconSize = canvas.getHeight() * 0.045f;
                    String compData = sharedPrefs.getString("COMPLICATION_STEP_DATA", "");
                    allText = compData.split("_");
                    if (allText.length >= 7) {
                        showIcon = Boolean.parseBoolean(allText[0]);
                        isLongText = Boolean.parseBoolean(allText[6]);
                        displayType = allText[1];
                        data = allText[2];
                    }

                    if (showIcon)
                        bitmap = getIcon(compNumber);
                    else
                        bitmap = origBitmap;

                    // Long text scrolls as a ticker rather than wrapping into lines, because this
                    // plate is one row high.
                    if (isLongText) {
                        if (drawAmbient) {
                            canvas.drawBitmap(stepAmbientPlateBitmap, (canvas.getWidth() / 2) - (stepAmbientPlateBitmap.getWidth() / 2), (canvas.getHeight() * 0.71875f) - (stepAmbientPlateBitmap.getHeight() / 2), ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(stepPlateBitmap, (canvas.getWidth() / 2) - (stepPlateBitmap.getWidth() / 2), (canvas.getHeight() * 0.71875f) - (stepPlateBitmap.getHeight() / 2), backgroundBitmapPaint);
                        }


                        // Left alignment lets the ticker window begin at a fixed x position.
                        complicationLongTextPaint.setTextAlign(Paint.Align.LEFT);

                        resetTextPaint(complicationLongTextPaint, 65, 14);
                        if (bitmap != null) {
                            Bitmap bitmap1 = scaleBitmap(bitmap, compIconSize, true);

                            // With an icon, six characters are shown, starting just right of the
                            // icon's width from the plate's left edge.
                            canvas.drawText(getTickerText(displayType, stepStartValue, 6),
                                    stepCenterX - (compMaxWidth / 2) + (bitmap1.getWidth() * 0.95f), stepCenterY + (complicationLongTextPaint.getTextSize() * 0.36f),
                                    complicationLongTextPaint);
                            // The start moves after drawing, so this frame shows the old window.
                            // Widgets never scroll, since they are not redrawn on a timer.
                            if (displayType.length() > 6 && !isWidget) {
                                stepStartValue = setStartCharacter(displayType, stepStartValue, stepLongTextRefresh);
                                stepLongTextRefresh = updateLongTextRefresh(stepLongTextRefresh);
                            }

                            canvas.drawBitmap(bitmap1, stepCenterX - (compMaxWidth * 0.45f) - (bitmap1.getWidth() / 2), stepCenterY - (bitmap1.getHeight() / 2), weatherBitmapPaint);
                        } else {
                            // Without an icon there is room for eight characters.
                            canvas.drawText(getTickerText(displayType, stepStartValue, 8),
                                    stepCenterX - (compMaxWidth / 2), stepCenterY + (complicationLongTextPaint.getTextSize() * 0.36f),
                                    complicationLongTextPaint);
                            // Unlike the icon case, this ticker also holds still while
                            // inAmbientMode is set.
                            if (displayType.length() > 8 && !isWidget && !sharedPrefs.getBoolean("inAmbientMode", false)) {
                                stepStartValue = setStartCharacter(displayType, stepStartValue, stepLongTextRefresh);
                                stepLongTextRefresh = updateLongTextRefresh(stepLongTextRefresh);
                            }
                        }
                    } else {
                        if (displayType.length() >= 1) {
                            if (drawAmbient) {
                                canvas.drawBitmap(stepAmbientPlateBitmap, (canvas.getWidth() / 2) - (stepAmbientPlateBitmap.getWidth() / 2), (canvas.getHeight() * 0.71875f) - (stepAmbientPlateBitmap.getHeight() / 2), ambientColorTintPaint);
                            } else {
                                canvas.drawBitmap(stepPlateBitmap, (canvas.getWidth() / 2) - (stepPlateBitmap.getWidth() / 2), (canvas.getHeight() * 0.71875f) - (stepPlateBitmap.getHeight() / 2), backgroundBitmapPaint);
                            }


                            // The text is fitted to compMaxWidth minus the icon's width. The icon
                            // is then placed left of center by 0.55 of the measured text width, so
                            // icon and text sit side by side around the center.
                            if (bitmap != null) {
                                Bitmap bitmap1 = scaleBitmap(bitmap, compIconSize, true);
                                resetTextPaint(complicationTextPaint, 90, 20);
                                resizePaintTextSize(displayType, compMaxWidth - bitmap1.getWidth(), complicationTextPaint);
                                canvas.drawText(displayType, stepCenterX + (bitmap1.getWidth()* 0.60f), stepCenterY + (complicationTextPaint.getTextSize() * 0.4f), complicationTextPaint);
                                canvas.drawBitmap(bitmap1, stepCenterX - (complicationTextPaint.measureText(displayType)* 0.55f) - (bitmap1.getWidth() / 2), stepCenterY - (bitmap1.getHeight() / 2), watchBitmapPaint);
                            } else {
                                resetTextPaint(complicationTextPaint, 90, 20);
                                // Without an icon, title and data share one centered line joined
                                // by a space.
                                resizePaintTextSize(displayType + " " + data, compMaxWidth, complicationTextPaint);
                                canvas.drawText(displayType + " " + data, stepCenterX, stepCenterY + (complicationTextPaint.getTextSize() * 0.4f), complicationTextPaint);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Greedily packs space-separated words into exactly three lines, padding with empty strings,
     * or returns an empty list for empty input. Each line takes the first remaining word, then
     * adds the next words while the line length plus the word length is at most longestStringSize;
     * the joining space is not counted. "Partly cloudy today" gives "Partly", "cloudy", "today",
     * and "Hi to all" fits on one line of nine.
     */
    private ArrayList<String> setLongText(String test, int longestStringSize) {
        ArrayList<String> finalText = new ArrayList<String>(Arrays.asList(test.split(" ")));
        ArrayList<String> finalMessage = new ArrayList<String>();
        boolean doStringbuilder = false;
        if (test.length() >= 1)
            doStringbuilder = true;
        if (doStringbuilder) {
            for (int a = 0; a < 3; a++) {
                StringBuilder sb = new StringBuilder();
                boolean addString = true;
                ArrayList<Integer> toRemove = new ArrayList<Integer>();
                if (finalText.size() >= 1) {
                    for (int b = 0; b < finalText.size(); b++) {
                        // The first remaining word is always taken, even if it is longer than the
                        // limit. After one word does not fit, no later word is added to that line,
                        // so word order is kept.
                        if (sb.length() == 0) {
                            sb.append(finalText.get(b));
                            toRemove.add(b);
                        } else if (sb.length() + finalText.get(b).length() <= longestStringSize && addString) {
                            sb.append(" ").append(finalText.get(b));
                            toRemove.add(b);
                        } else addString = false;
                    }
                    // Indices are removed from highest to lowest so earlier removals do not shift
                    // the ones still to remove.
                    if (toRemove.size() >= 1) {
                        Collections.reverse(toRemove);
                        for (Integer i : toRemove) {
                            finalText.remove(i.intValue());
                        }
                    }
                }
                // An empty line is still added, so callers can read entries 0 to 2.
                if (sb.length() >= 1) {
                    finalMessage.add(sb.toString());
                } else {
                    finalMessage.add("");
                }
            }
        }
        return finalMessage;
    }

    /**
     * Complications are drawn outside ambient mode, and in ambient mode only while
     * isDrawCompsSwitch is on (the default).
     */
    private boolean drawComps() {
        return !sharedPrefs.getBoolean("inAmbientMode", false) || (sharedPrefs.getBoolean("isDrawCompsSwitch", true));
    }

    /**
     * Draws the five slots that have a case in drawComplications, in order: top, date, left,
     * right, bottom. The phone battery is drawn inside the left slot. All content comes from
     * prefs, so the null arguments are replaced with empty strings inside.
     */
    private void drawDigital(Canvas canvas, long now) {
        drawComplications(COMPLICATION_DIGITAL, null, null, null, canvas);
        drawComplications(COMPLICATION_DATE, null, null, null, canvas);
        drawComplications(COMPLICATION_WATCH, null, null, null, canvas);

        drawComplications(COMPLICATION_WEATHER, null, null, null, canvas);
        drawComplications(COMPLICATION_STEP, null, null, null, canvas);
    }

    /**
     * Turns the current time into hand angles and picks ambient or normal hands with the same mode
     * rule as drawBackground. The isAnalogSwitch preference (default on) can hide the hands
     * entirely.
     */
    private void drawAnalog(Canvas canvas, Time time) {
        long now = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(now);

        // Fractional seconds make the hand sweep when isSmoothSwitch is on. At 15.5 seconds the
        // smooth angle is 93 degrees and the stepped one 90.
        float seconds = analogCalendar.get(Calendar.SECOND) + analogCalendar.get(Calendar.MILLISECOND) / 1000f;
        // clock animation - seconds
        float secondsRotation = (sharedPrefs.getBoolean("isSmoothSwitch", false) ? seconds : analogCalendar.get(Calendar.SECOND)) * 6f;

        // minutes
        float minutesRotation = analogCalendar.get(Calendar.MINUTE);

        if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
            // The hour hand moves half a degree per minute, truncated to whole degrees. At 3:40 it
            // points at 90 + 20 = 110 degrees and the minute hand at 240. The minute hand jumps
            // once per minute.
            int hourRotation = (analogCalendar.get(Calendar.HOUR) * 30) + (int) (minutesRotation * 0.5f);
            int minuteRotation = analogCalendar.get(Calendar.MINUTE) * 6;

            if (sharedPrefs.getBoolean("inAmbientMode", false)) {
                if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                    analogAmbient(canvas, hourRotation, minuteRotation);
                } else {
                    analogNonAmbient(canvas, hourRotation, minuteRotation, secondsRotation);
                }
            } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                    analogAmbient(canvas, hourRotation, minuteRotation);
                } else {
                    analogNonAmbient(canvas, hourRotation, minuteRotation, secondsRotation);
                }
            } else {
                analogNonAmbient(canvas, hourRotation, minuteRotation, secondsRotation);
            }
        }
    }

    /**
     * Draws outline hands with a center dot. The pivot comes from the regular hand bitmaps, so the
     * ambient art has to share their dimensions to rotate about the face center.
     */
    private void analogAmbient(Canvas canvas, int hours, int minutes) {
        handHourMatrix.reset();
        handHourMatrix.setRotate(hours, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 1);
        handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - (hourHandBitmap.getHeight() * 1));
        canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);

        handMinuteMatrix.reset();
        handMinuteMatrix.setRotate(minutes, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 1);
        handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - (minuteHandBitmap.getHeight() * 1));
        canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);
        // The center dot is a black disc with a white ring, radius 0.045 of the half width (9
        // pixels on a 400-pixel face), so it covers where the hands meet.
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.black));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 0.045f, ambientCircleCenterPaint);
        ambientCircleCenterPaint.setStyle(Paint.Style.STROKE);
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 0.045f, ambientCircleCenterPaint);
    }

    /**
     * Each hand rotates about the bottom-center of its bitmap, and the translation then moves that
     * point onto the face center. A hand bitmap's base therefore has to be at its bottom edge. For
     * each hand the shadow is drawn first, offset by its shadow distance, then the hand, then a
     * color overlay through its tint paint.
     */
    private void analogNonAmbient(Canvas canvas, int hours, int minutes, float seconds) {
        //
        // Draw Shadow
        //
        // hour shadow
        handHourMatrixShadow.reset();
        handHourMatrix.reset();
        handHourMatrixShadow.setRotate(hours, hourHandShadowBitmap.getWidth() / 2, hourHandShadowBitmap.getHeight() * 1);
        handHourMatrix.setRotate(hours, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 1);
        handHourMatrixShadow.postTranslate(mCenterX - hourHandShadowBitmap.getWidth() / 2 + hourShadowX, mCenterY - (hourHandShadowBitmap.getHeight() * 1) + hourShadowY);
        handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - (hourHandBitmap.getHeight() * 1));
        // The order is shadow, base hand, then tinted color layer, all with the same matrix except
        // the shadow's, so the color layer lines up exactly on the hand.
        canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(hourHandBitmap, handHourMatrix, clockHandBitmapPaint);
        canvas.drawBitmap(hourHandColorBitmap, handHourMatrix, colorHoursTintBitmapPaint);

        // minute shadow
        handMinuteMatrixShadow.reset();
        handMinuteMatrix.reset();
        handMinuteMatrixShadow.setRotate(minutes, minuteHandShadowBitmap.getWidth() / 2, minuteHandShadowBitmap.getHeight() * 1);
        handMinuteMatrix.setRotate(minutes, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 1);
        handMinuteMatrixShadow.postTranslate(mCenterX - minuteHandShadowBitmap.getWidth() / 2 + minuteShadowX, mCenterY - (minuteHandShadowBitmap.getHeight() * 1) + minuteShadowY);
        handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - (minuteHandBitmap.getHeight() * 1));
        canvas.drawBitmap(minuteHandShadowBitmap, handMinuteMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, clockHandBitmapPaint);
        canvas.drawBitmap(minuteHandColorBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);

        // second shadow
        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
            // The second hand is drawn only outside ambient mode and never on widgets.
            handSecondMatrixShadow.reset();
            handSecondMatrix.reset();
            handSecondMatrixShadow.setRotate(seconds, secondHandShadowBitmap.getWidth() / 2, secondHandShadowBitmap.getHeight() * 1);
            handSecondMatrix.setRotate(seconds, secondHandBitmap.getWidth() / 2, secondHandBitmap.getHeight() * 1);
            handSecondMatrixShadow.postTranslate(mCenterX - secondHandShadowBitmap.getWidth() / 2 + secondShadowX, mCenterY - (secondHandBitmap.getHeight() * 1) + secondShadowY);
            handSecondMatrix.postTranslate(mCenterX - secondHandShadowBitmap.getWidth() / 2, mCenterY - (secondHandBitmap.getHeight() * 1));
            canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, clockHandBitmapPaint);
            canvas.drawBitmap(secondHandBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
        }

        // draw center bitmap
        canvas.drawBitmap(centerBitmap, mCenterX - centerBitmap.getWidth() / 2, mCenterY - centerBitmap.getHeight() / 2, backgroundPaint);
    }

    /**
     * The Roman and Arabic choices draw the same centered numbersBitmap, since setNumbers already
     * picked the art. In effect the numbers show when isNumbersSwitch is on and the face is not in
     * ambient outline mode.
     */
    private void drawNumbers(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", 0) != OUTLINE_MODE) {
                if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                    if (!sharedPrefs.getBoolean("isRomanRadio", true)) {
                        canvas.drawBitmap(numbersBitmap, (canvas.getWidth() / 2) - (numbersBitmap.getWidth() / 2), (canvas.getHeight() / 2) - (numbersBitmap.getHeight() / 2), numbersBitmapPaint);
                    } else {
                        canvas.drawBitmap(numbersBitmap, (canvas.getWidth() / 2) - (numbersBitmap.getWidth() / 2), (canvas.getHeight() / 2) - (numbersBitmap.getHeight() / 2), numbersBitmapPaint);
                    }
                }
            }
        } else {
            if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                if (!sharedPrefs.getBoolean("isRomanRadio", true)) {
                    canvas.drawBitmap(numbersBitmap, (canvas.getWidth() / 2) - (numbersBitmap.getWidth() / 2), (canvas.getHeight() / 2) - (numbersBitmap.getHeight() / 2), numbersBitmapPaint);
                } else {
                    canvas.drawBitmap(numbersBitmap, (canvas.getWidth() / 2) - (numbersBitmap.getWidth() / 2), (canvas.getHeight() / 2) - (numbersBitmap.getHeight() / 2), numbersBitmapPaint);
                }
            }
        }
    }

    /**
     * Registers the time-zone receiver once; later calls return early until unregisterReceiver
     * clears the flag.
     */
    public void registerReceiver() {
        if (registeredTimeZoneReceiver)
            return;
        registeredTimeZoneReceiver = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
        context.registerReceiver(digitalTimeReceiver, filter);
    }

    /**
     * Unregisters only if registerReceiver ran, since unregistering an unknown receiver throws.
     */
    public void unregisterReceiver() {
        if (!registeredTimeZoneReceiver)
            return;
        registeredTimeZoneReceiver = false;
        context.unregisterReceiver(digitalTimeReceiver);
    }

    /**
     * The receiver is managed only for non-widget faces. On showing, analogCalendar is reset to
     * the system zone and the formats are rebuilt, so callers that keep a user-chosen zone call
     * setTimeZones afterwards. isWatchfaceReady becomes true on both show and hide.
     */
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            if (!isWidget)
                registerReceiver();

            // Update time zone in case it changed while we weren't visible.
            analogCalendar.setTimeZone(TimeZone.getDefault());
            initFormats();
        } else {
            if (!isWidget)
                unregisterReceiver();
        }
        isWatchfaceReady = true;
    }

    /**
     * Both formats use the default locale and digitalCalendar, so the date follows the digital
     * zone, not the analog one.
     */
    private void initFormats() {
        dayOfWeekFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        dayOfWeekFormat.setCalendar(digitalCalendar);
        dateFormat = new SimpleDateFormat("d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }


    /**
     * Connection callbacks for the Google API client. Connecting resets stepsRequested; suspension
     * and failure are only logged.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "connected GoogleAPI");
        stepsRequested=false;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "suspended GoogleAPI");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "connectionFailed GoogleAPI");
    }

    public boolean isWatchfaceReady() {
        return isWatchfaceReady;
    }

    /**
     * Uses the Celsius value unless isCelciusRadio is false, which is also the default case. For
     * example, a Celsius value of 13 shows as "13°".
     */
    public void setTemp() {
        if (sharedPrefs.getBoolean("isCelciusRadio", true))
            currentTemp = tempInCelcius + "°";
        else
            currentTemp = tempInFahrenheit + "°";
    }

    /**
     * Reads the stored temperature, keeping it as the Fahrenheit value and ConverterUtil's
     * conversion as the Celsius value, then rebuilds currentTemp. The icon comes from WeatherIcons
     * for the stored condition (-1 when unset) and is scaled by scale. drawClock is held false
     * while the icon is replaced.
     */
    public void setWeather() {
        drawClock = false;
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
        setTemp();
        weatherIconBitmap = WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context);
        weatherIconBitmap = scaleImage(weatherIconBitmap, screenWidth, false);
        drawClock = true;
    }

    /**
     * Queues MSG_UPDATE_TIME after updateTime ms. Nothing is sent before onPostExecute has created
     * mHandler.
     */
    public void updateSeconds() {
        if(mHandler!=null){
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime", 30));
        }
    }

    /**
     * Each calendar follows its stored zone id, or the system zone while the id is "default".
     * TimeZone.getTimeZone returns GMT for an id it does not recognise.
     */
    public void setTimeZones() {
        /**
         * Time Zones
         */
        if (!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default"))
            analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));
        else
            analogCalendar.setTimeZone(TimeZone.getDefault());


        if (!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default"))
            digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));
        else
            digitalCalendar.setTimeZone(TimeZone.getDefault());
    }

    /**
     * removeCallbacks drops every pending post of the runnable, which stops the self-rescheduling
     * loop until start posts it again.
     */
    public void endWatchRefresh(){
        if(mHandler!=null)
            mHandler.removeCallbacks(refreshWatchRunnable);
    }

    public boolean isWidget() {
        return isWidget;
    }

    /**
     * Switches onDraw between composing widgetBitmap and handing the bitmap to the ImageView.
     * resetEverything turns it on around a rebuild and off again.
     */
    public void setWidget(boolean widget) {
        isWidget = widget;
    }

    public boolean isLiveWallpaper() {
        return isLiveWallpaper;
    }

    /**
     * When true, onDraw stops updating the ImageView and setLiveWallpaper(Canvas, float) draws the
     * face instead.
     */
    public void setLiveWallpaper(boolean liveWallpaper) {
        isLiveWallpaper = liveWallpaper;
    }

    /**
     * Null-tolerant recycle. A recycled bitmap throws if it is drawn, so a rebuild has to follow
     * before the next onDraw.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Frees the decoded face, plate, hand, shadow, frame and icon bitmaps. resetEverything and the
     * wallpaper out-of-memory path call createWatchWidget right after to decode them again.
     */
    public void recycleAllBitmaps() {
        Log.d(TAG, "recycleAllBitmaps()");
        recycleBitmap(backgroundBitmap);
        recycleBitmap(plateBitmap);
        recycleBitmap(stepPlateBitmap);
        recycleBitmap(datePlateBitmap);
        recycleBitmap(stepAmbientPlateBitmap);
        recycleBitmap(dateAmbientPlateBitmap);
        recycleBitmap(centerBitmap);
        recycleBitmap(hourHandBitmap);
        recycleBitmap(minuteHandBitmap);
        recycleBitmap(hourHandColorBitmap);
        recycleBitmap(minuteHandColorBitmap);
        recycleBitmap(secondHandBitmap);
        recycleBitmap(hourHandAmbientBitmap);
        recycleBitmap(minuteHandAmbientBitmap);
        recycleBitmap(hourHandShadowBitmap);
        recycleBitmap(minuteHandShadowBitmap);
        recycleBitmap(secondHandShadowBitmap);
        recycleBitmap(emptyWatch);
        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(stepCounterBitmap);
    }
}
