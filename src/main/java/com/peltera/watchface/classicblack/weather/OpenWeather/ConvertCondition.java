package com.peltera.watchface.classicblack.weather.OpenWeather;

public class ConvertCondition {
    public static int ConvertConditionResult(int conditionCode) {
        if (conditionCode >= 200 && conditionCode <= 232) {
            return 4; // weatherIcon: thunder
        } else if (conditionCode >= 300 && conditionCode <= 321) {
            return 9; // weatherIcon: rain
        } else if (conditionCode >= 500 && conditionCode <= 501) {
            return 11; // weatherIcon: rain with sun
        } else if (conditionCode >= 502 && conditionCode <= 504) {
            return 12; // weatherIcon: heavy rain
        } else if (conditionCode == 511) {
            return 10; // weatherIcon: sleet
        } else if (conditionCode >= 520 && conditionCode <= 521) {
            return 11; // weatherIcon: rain with sun
        } else if (conditionCode >= 522 && conditionCode <= 531) {
            return 12; // weatherIcon: heavy rain
        } else if (conditionCode == 600) {
            return 14; // weatherIcon: snow
        } else if (conditionCode == 601) {
            return 16; // weatherIcon: heavy snow
        } else if (conditionCode == 602) {
            return 41; // weatherIcon: heavy freezing snow
        } else if (conditionCode >= 611 && conditionCode <= 612) {
            return 8; // weatherIcon: hail
        } else if (conditionCode >= 615 && conditionCode <= 620) {
            return 5; // weatherIcon: rain and snow
        } else if (conditionCode >= 621 && conditionCode <= 622) {
            return 10; // weatherIcon: sleet
        } else if (conditionCode >= 701 && conditionCode <= 771) {
            return 15; // weatherIcon: Fog
        } else if (conditionCode == 781) {
            return 2; // weatherIcon: tornado
        } else if (conditionCode == 800) {
            return 32; // weatherIcon: sunny
        } else if (conditionCode >= 801 && conditionCode <= 804) { // weatherIcon: clouds
            return 44; // weatherIcon: party cloudy
        } else if (conditionCode >= 900 && conditionCode <= 902) {
            return 2; // weatherIcon: tornado
        } else if (conditionCode == 903) {
            return 25; // weatherIcon: cold
        } else if (conditionCode == 904) {
            return 36; // weatherIcon: hot
        } else if (conditionCode == 905) {
            return 24; // weatherIcon: windy
        } else if (conditionCode == 906) {
            return 17; // weatherIcon: hail
        } else if (conditionCode == 951) {
            return 44; // weatherIcon: party cloudy
        } else if (conditionCode >= 952 && conditionCode <= 955) {
            return 20; // weatherIcon: mist
        } else if (conditionCode ==956) {
            return 24; // weatherIcon: windy
        } else if (conditionCode >= 957 && conditionCode <= 959) {
            return 24; //weatherIcon: windy
        } else if (conditionCode == 960) {
            return 37; // weatherIcon: isolated thunderstorms
        } else if (conditionCode == 961 || conditionCode == 962) {
            return 2; // weatherIcon: tornado
        } else {
            return 3200; // When no condition is matched
        }

    }
}
