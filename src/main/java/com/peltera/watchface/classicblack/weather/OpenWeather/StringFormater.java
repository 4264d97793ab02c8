/*
 * Turns a space-separated phrase into title case by upper-casing each word's first letter and
 * lower-casing the rest, so "light RAIN" becomes "Light Rain".
 */
package com.peltera.watchface.classicblack.weather.OpenWeather;

public class StringFormater {

    public static String capitalize(String line) {
        String line2[] = line.split(" ");
        StringBuilder capitalizedLine = new StringBuilder();
        // An empty first word, which comes from an empty string or a leading space, leaves the
        // result empty.
        if (line2[0].length() > 0) {
            capitalizedLine.append(Character.toUpperCase(line2[0].charAt(0)));
            capitalizedLine.append(line2[0].subSequence(1, line2[0].length()).toString().toLowerCase());
            for (int i = 1; i < line2.length; i++) {
                capitalizedLine.append(" ");
                capitalizedLine.append(Character.toUpperCase(line2[i].charAt(0)));
                capitalizedLine.append(line2[i].subSequence(1, line2[i].length()).toString().toLowerCase());
            }
        }
        return capitalizedLine.toString();
    }
}
