/*
 * Converts whole Fahrenheit degrees to Celsius, rounded to the nearest degree.
 */
package com.peltera.watchface.classicblack.watchface;

public class ConverterUtil {

    public static int convertFahrenheitToCelsius(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9.0f);
    }
}
