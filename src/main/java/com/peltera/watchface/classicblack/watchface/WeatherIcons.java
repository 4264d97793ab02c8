/*
 * Looks up the drawable weather_<code> by name at run time, so a code has its own icon only if
 * that drawable is packaged. Otherwise getIdentifier returns 0, and a code such as 999 with no
 * weather_999 gets weather_na. Each call decodes a new bitmap.
 */
package com.peltera.watchface.classicblack.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.classicblack.R;

/*
 * Weather icons by the codes of ConvertCondition: drawable weather_<code>, else weather_na.
 */
public class WeatherIcons {

    public static Bitmap getWeatherIcon(int condition, Context context) {
        int id = context.getResources().getIdentifier("weather_" + condition, "drawable", context.getPackageName());
        if (id == 0)
            id = R.drawable.weather_na;
        return BitmapFactory.decodeResource(context.getResources(), id);
    }
}
