package com.peltera.watchface.classicblack.watchface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.peltera.watchface.classicblack.R;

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
        assertEquals(1, ConverterUtil.convertFahrenheitToCelsius(33));
    }

    @Test
    public void weatherIconFallsBackToNotAvailable() {
        assertEquals(R.drawable.weather_32, iconOf(32));
        assertEquals(R.drawable.weather_na, iconOf(-1));
        assertEquals(R.drawable.weather_na, iconOf(3200));
    }

    private int iconOf(int condition) {
        return shadowOf(WeatherIcons.getWeatherIcon(condition, context)).getCreatedFromResId();
    }
}
