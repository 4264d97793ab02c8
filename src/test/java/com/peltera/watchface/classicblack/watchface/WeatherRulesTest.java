/*
 * Checks the weather rules on their own: Fahrenheit-to-Celsius rounding, the icon lookup with its
 * not-available fallback, and the mapping from OpenWeather condition codes to icon codes.
 */
package com.peltera.watchface.classicblack.watchface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.peltera.watchface.classicblack.R;
import com.peltera.watchface.classicblack.weather.OpenWeather.ConvertCondition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class WeatherRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fahrenheitToCelsiusRounds() {
        assertEquals(0, ConverterUtil.convertFahrenheitToCelsius(32));
        assertEquals(100, ConverterUtil.convertFahrenheitToCelsius(212));
        assertEquals(-40, ConverterUtil.convertFahrenheitToCelsius(-40));
        // 33 °F is 5/9 ≈ 0.56 °C, which rounds up to 1; -40 is where both scales meet.
        assertEquals(1, ConverterUtil.convertFahrenheitToCelsius(33));
    }

    @Test
    public void weatherIconFallsBackToNotAvailable() {
        assertEquals(R.drawable.weather_32, iconOf(32));
        assertEquals(R.drawable.weather_na, iconOf(-1));
        // Icon code 3200, which unknown conditions map to below, ends on the not-available
        // drawable, as -1 does.
        assertEquals(R.drawable.weather_na, iconOf(3200));
    }

    @Test
    public void openWeatherConditionsGroupIntoIconCodes() {
        // Pairs of condition and expected icon code, taking both ends of several ranges and codes
        // just outside them (233, 505, 963), which must give 3200.
        int[][] conditionToIcon = {{200, 4}, {232, 4}, {300, 9}, {321, 9}, {500, 11}, {502, 12}, {511, 10}, {521, 11},
                {522, 12}, {531, 12}, {600, 14}, {601, 16}, {602, 41}, {612, 8}, {615, 5}, {620, 5}, {622, 10}, {701, 15},
                {771, 15}, {781, 2}, {800, 32}, {801, 44}, {804, 44}, {902, 2}, {903, 25}, {904, 36}, {905, 24}, {906, 17},
                {951, 44}, {955, 20}, {956, 24}, {959, 24}, {960, 37}, {962, 2}, {233, 3200}, {505, 3200}, {963, 3200}};
        for (int[] pair : conditionToIcon)
            assertEquals("condition " + pair[0], pair[1], ConvertCondition.ConvertConditionResult(pair[0]));
    }

    private int iconOf(int condition) {
        // The shadow reports the resource id the drawable was loaded from, so it can be compared
        // with R.drawable ids.
        return shadowOf(WeatherIcons.getWeatherIcon(condition, context)).getCreatedFromResId();
    }
}
