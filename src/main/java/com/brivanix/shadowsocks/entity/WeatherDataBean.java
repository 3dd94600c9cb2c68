/*
 * Read-only model of the cached forecast JSON with three sections: currently for present
 * conditions, hourly data for temperatures, and daily data for highs, lows, sunrise and sunset.
 * Gson builds it from the string that WeatherManager caches. SplashActivity reads the current
 * temperature, and TempGraphView plots the hourly and daily lists. A missing section is null and a
 * missing number is 0.
 */
package com.brivanix.shadowsocks.entity;

import java.util.List;

/**
 * The forecast JSON; fields are named as its keys so Gson fills them.
 */
public class WeatherDataBean {
    private CurrentlyBean currently;
    private HourlyBean hourly;
    /**
     * Its data list holds at most as many days as the weather request asked for, because
     * WeatherManager removes the later entries before caching.
     */
    private DailyBean daily;

    public CurrentlyBean getCurrently() {
        return currently;
    }

    public HourlyBean getHourly() {
        return hourly;
    }

    public DailyBean getDaily() {
        return daily;
    }

    public static class CurrentlyBean {
        private String summary;
        private String icon;
        /**
         * In whatever unit the request asked for; WeatherManager asks for si units.
         */
        private double temperature;
        private double apparentTemperature;
        private double humidity;
        private double pressure;
        private double windSpeed;
        private double visibility;

        public String getSummary() {
            return summary;
        }

        public String getIcon() {
            // A code with dashes, which NetworkUtil.getWeatherIcon turns into a drawable name.
            return icon;
        }

        public double getTemperature() {
            return temperature;
        }

        public double getApparentTemperature() {
            return apparentTemperature;
        }

        public double getHumidity() {
            return humidity;
        }

        public double getPressure() {
            return pressure;
        }

        public double getWindSpeed() {
            return windSpeed;
        }

        public double getVisibility() {
            return visibility;
        }
    }

    public static class HourlyBean {
        private List<DataBean> data;

        public List<DataBean> getData() {
            return data;
        }

        public static class DataBean {
            /**
             * Only each hour's temperature is kept; Gson ignores the other keys of the hourly
             * entries.
             */
            private double temperature;

            public double getTemperature() {
                return temperature;
            }
        }
    }

    public static class DailyBean {
        private List<DataBean> data;

        public List<DataBean> getData() {
            return data;
        }

        public static class DataBean {
            private long sunriseTime;
            private long sunsetTime;
            private double temperatureMin;
            private double temperatureMax;

            public long getSunriseTime() {
                return sunriseTime;
            }

            public long getSunsetTime() {
                return sunsetTime;
            }

            public double getTemperatureMin() {
                return temperatureMin;
            }

            public double getTemperatureMax() {
                return temperatureMax;
            }
        }
    }
}
