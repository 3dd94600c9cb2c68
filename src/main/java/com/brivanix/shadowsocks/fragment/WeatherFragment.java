/*
 * Displays a weather forecast parsed from a JSON string cached in PrefsStore, and listens for
 * broadcasts saying a weather request succeeded, refreshed or failed. onViewCreated registers the
 * receiver, may start one request through WeatherManager, then renders the cache. Each success or
 * refresh broadcast reparses the cache through loadWeatherData, which fills the current, daily and
 * hourly views, the city name and the ad slot. The receiver is unregistered in onDestroyView, so
 * it follows the view lifecycle rather than the fragment's. Swipe refresh starts a new request,
 * and any of the three broadcasts stops the spinner.
 */
package com.brivanix.shadowsocks.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.shadowsocks.Analytics;
import com.brivanix.shadowsocks.ShadowsocksApplication;
import com.brivanix.shadowsocks.WeatherManager;
import com.brivanix.shadowsocks.util.NetworkUtil;
import com.brivanix.shadowsocks.util.PrefsStore;
import com.brivanix.shadowsocks.util.TimeFormatter;
import com.brivanix.shadowsocks.entity.WeatherDataBean;
import com.brivanix.shadowsocks.view.TempGraphView;
import com.brivanix.shadowsocks.view.WindPath;
import com.brivanix.vpn4.R;
import com.bestgo.adsplugin.ads.AdHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

public class WeatherFragment extends Fragment implements View.OnClickListener {
    TextView tempText;
    TextView statesText;
    TextView minText;
    TextView maxText;
    TextView sunriseText;
    TextView sunsetText;
    TextView humidityText;
    TextView pressureText;
    TextView visibilityText;
    TextView windSpeedText; //wind_speed
    TextView windSpeedText2; //wind_speed2
    TextView dataSourceText;
    TextView feelsLikeText;
    TextView refreshTimeText;
    TextView timeText;
    TextView cityText;
    SwipeRefreshLayout refreshLayout;
    WindPath windPath;
    ImageView iconView;
    TempGraphView hourChart;
    TempGraphView dayChart;
    RelativeLayout todayTopLayout;
    LinearLayout dataLayout;
    NestedScrollView scrollView;
    private WeatherDataBean.CurrentlyBean currentlyData;
    private List<WeatherDataBean.HourlyBean.DataBean> hourlyData;
    private List<WeatherDataBean.DailyBean.DataBean> dailyData;
    private WeatherDataBean weatherData;
    private IntentFilter intentFilter;
    private String iconCode;
    /**
     * Number of forecast days passed to every weather request this fragment makes.
     */
    private int forecastDays = 5;
    private boolean adLoading = false;
    private boolean pendingRefresh = false;
    private int retryCount = 0;

    /**
     * Success and refresh both reparse the cache and stop the spinner, and refresh also shows a
     * toast. Failure only shows a toast and stops the spinner, leaving the data on screen
     * unchanged.
     */
    private BroadcastReceiver weatherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("weather_success_action")) {
                loadWeatherData();
                stopRefreshing();
            } else if (intent.getAction().equals("weather_refresh_action")) {
                Toast.makeText(getContext(), R.string.refresh_uccess,
                        Toast.LENGTH_LONG).show();
                loadWeatherData();
                stopRefreshing();
            } else if (intent.getAction().equals("weather_fail_action")) {
                Toast.makeText(getContext(), R.string.fail,
                        Toast.LENGTH_LONG).show();
                stopRefreshing();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view field used by the show methods is assigned here, so none of them may run
        // before onCreateView.
        View rootView = inflater.inflate(R.layout.fragment_weather, container, false);
        todayTopLayout = (RelativeLayout) rootView.findViewById(R.id.today_top_layout);
        tempText = (TextView) rootView.findViewById(R.id.today_weather_temp);
        statesText = (TextView) rootView.findViewById(R.id.today_weather_states);
        minText = (TextView) rootView.findViewById(R.id.today_weather_min);
        maxText = (TextView) rootView.findViewById(R.id.today_weather_max);
        sunriseText = (TextView) rootView.findViewById(R.id.tv_sunrise_content);
        sunsetText = (TextView) rootView.findViewById(R.id.tv_sunset_content);
        humidityText = (TextView) rootView.findViewById(R.id.humidity_text);
        pressureText = (TextView) rootView.findViewById(R.id.pressure_text);
        visibilityText = (TextView) rootView.findViewById(R.id.visibility_text);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        iconView = (ImageView) rootView.findViewById(R.id.today_weather_icon);
        scrollView = (NestedScrollView) rootView.findViewById(R.id.scrollview);
        timeText = (TextView) rootView.findViewById(R.id.time);
        hourChart = (TempGraphView) rootView.findViewById(R.id.hourChartView);
        dayChart = (TempGraphView) rootView.findViewById(R.id.dayChartView);
        windSpeedText = (TextView) rootView.findViewById(R.id.wind_speed);
        windSpeedText2 = (TextView) rootView.findViewById(R.id.wind_speed2);
        feelsLikeText = (TextView) rootView.findViewById(R.id.today_weather_feelslike);
        refreshTimeText = (TextView) rootView.findViewById(R.id.refresh_time);
        dataLayout = (LinearLayout) rootView.findViewById(R.id.data_layout);
        dataSourceText = (TextView) rootView.findViewById(R.id.data_source);
        windPath = (WindPath) rootView.findViewById(R.id.windPath);
        cityText = (TextView) rootView.findViewById(R.id.city);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Context context = getContext();
        intentFilter = new IntentFilter();
        intentFilter.addAction("weather_fail_action");
        intentFilter.addAction("weather_refresh_action");
        intentFilter.addAction("weather_success_action");
        // Registered on the context rather than the fragment, so it must be removed in
        // onDestroyView. Until then, a broadcast can touch these views.
        context.registerReceiver(weatherReceiver, intentFilter);
        // A request starts only when the stored request time is zero and no request is marked in
        // progress, and only if the age and permission checks below also pass.
        if (PrefsStore.getWeatherRequestTime(context) == 0 && !PrefsStore.isWeatherRequesting(context)) {
            long currentTime = System.currentTimeMillis();
            // request again only if the last refresh is more than 10 minutes old
            if (currentTime - PrefsStore.getWeatherRefreshTime(context) > 600000L &&
                    PrefsStore.canRequestWeather(context)) {
                // The flag is cleared before requesting, so later passes through here start no
                // further request while it stays false.
                PrefsStore.setCanRequestWeather(context, false);
                WeatherManager.requestWeather(context, forecastDays);
            }
        }
        // Cached data is shown at once, whether or not a request was started.
        loadWeatherData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getContext().unregisterReceiver(weatherReceiver);
    }

    private void loadWeatherData() {
        // An empty string means nothing is cached, so parsing is skipped. weatherData then keeps
        // its earlier value, which is null on the first load and leads to the spinner below.
        final String json = PrefsStore.getWeatherJson(getContext());
        Log.e("newsjson", json);
        Gson gson = new Gson();
        if (!"".equals(json)) {
            dataLayout.setVisibility(View.VISIBLE);
            // The spinner stops for any non-empty cache, and the checks below can turn it back on
            // when the parsed data is incomplete.
            stopRefreshing();
            try {
                weatherData = gson.fromJson(json, WeatherDataBean.class);
            } catch (JsonSyntaxException e) {
                // On a parse error, weatherData keeps its previous value, so the last good
                // forecast stays on screen; on the first load it stays null.
                ShadowsocksApplication.handleException(e);
            }
        }

        if (weatherData == null) {
            dataLayout.setVisibility(View.INVISIBLE);
            refreshLayout.setRefreshing(true);
        } else {
            currentlyData = weatherData.getCurrently();
            // All three sections are required. A missing one hides the data, shows the spinner and
            // returns before anything is drawn, so the screen is never half filled.
            if (currentlyData == null) {
                dataLayout.setVisibility(View.INVISIBLE);
                refreshLayout.setRefreshing(true);
                return;
            }
            WeatherDataBean.DailyBean dailyBean = weatherData.getDaily();
            if (dailyBean == null) {
                dataLayout.setVisibility(View.INVISIBLE);
                refreshLayout.setRefreshing(true);
                return;
            } else {
                dailyData = dailyBean.getData();
            }
            WeatherDataBean.HourlyBean hourlyBean = weatherData.getHourly();
            if (hourlyBean == null) {
                dataLayout.setVisibility(View.INVISIBLE);
                refreshLayout.setRefreshing(true);
                return;
            } else {
                hourlyData = hourlyBean.getData();
            }
            showCurrently(currentlyData);
            showDaily(dailyData);
            showHourly(hourlyData);
            dataSourceText.setOnClickListener(this);
            // The swipe and data-source listeners are set only after a complete forecast is shown,
            // so pull-to-refresh does nothing until then. Each swipe marks the refresh as
            // user-started before requesting.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    WeatherManager.getInstance().setUserRefresh(true);
                    WeatherManager.getInstance().requestWeather(getContext(), forecastDays);
                }
            });
            // An ad load is tried on every full render, including after each success or refresh
            // broadcast.
            loadAd();
            String cityName = PrefsStore.getCityName(getContext());
            cityText.setText(cityName);
        }
    }

    public void loadAd() {
        View rootView = getView();
        // The method returns when the view is gone, which happens if it is called after
        // onDestroyView.
        if (rootView == null) {
            return;
        }
        Context context = getContext();
        FrameLayout adLayout = (FrameLayout) rootView.findViewById(R.id.adView);
        // Slot 1 is used throughout. A ready ad is shown at once; otherwise a load is started, and
        // nothing appears until a later call to loadAd finds the ad ready.
        if (AdHelper.getInstance(context).isNativeReady(1)) {
            View view = AdHelper.getInstance(context).getNativeView(1);
            if (view != null) {
                adLoading = false;
                // The new ad replaces the one shown before.
                adLayout.removeAllViews();
                adLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                adLayout.setTag(view);
            }
            // This event is sent whenever the slot reports ready, even if getNativeView returned
            // null and nothing was added.
            Analytics.getInstance(context).sendEvent("广告", "加载成功", "native广告位1");
        } else {
            Analytics.getInstance(context).sendEvent("广告", "没有加载成功", "native广告位1");
            AdHelper.getInstance(context).loadNative(1);
        }
    }

    private void showCurrently(WeatherDataBean.CurrentlyBean currentlyBean) {
        if (currentlyBean != null) {
            iconCode = currentlyBean.getIcon();
            // The int cast truncates toward zero, so 21.8 becomes 21 and -3.7 becomes -3; the
            // feels-like and daily temperatures are cut the same way.
            SpannableString temperature = NetworkUtil.formatTemperature((int) currentlyBean.getTemperature(), getContext(), 90, 60);
            tempText.setText(temperature);
            statesText.setText(currentlyBean.getSummary());
            statesText.setSelected(true);

            // Times are in seconds; the long multiply gives milliseconds without int overflow,
            // e.g. 1500000000 becomes 1500000000000. Without a first day they are not shown.
            if (dailyData != null && dailyData.size() >= 1) {
                sunriseText.setText(TimeFormatter.formatTime(dailyData.get(0).getSunriseTime() * 1000L));
                sunsetText.setText(TimeFormatter.formatTime(dailyData.get(0).getSunsetTime() * 1000L));
            }

            feelsLikeText.setText(NetworkUtil.formatTemperature((int) currentlyBean.getApparentTemperature(),getContext(),16,15));
            // Humidity is a fraction: 0.657 times 100 is 65.7, which the int cast shows as 65%.
            double humidity = (currentlyBean.getHumidity()) * 100;
            humidityText.setText((int) humidity + "%");
            pressureText.setText(currentlyBean.getPressure()+"KPa");
            // A visibility of exactly 0 is shown as None rather than 0km.
            if (currentlyBean.getVisibility() != 0) {
                visibilityText.setText(currentlyBean.getVisibility() +"km");
            } else visibilityText.setText("None");
            iconView.setImageBitmap(NetworkUtil.getWeatherIcon(getContext(), currentlyBean.getIcon()));
            windSpeedText.setText(currentlyBean.getWindSpeed()+"m/s");
            windSpeedText2.setText(currentlyBean.getWindSpeed()+"m/s");
            // The refresh time comes from PrefsStore, not from the parsed JSON.
            refreshTimeText.setText(String.format(getString(R.string.refresh_time2),TimeFormatter.formatRefreshTime(PrefsStore.getWeatherRefreshTime(getContext()))));
        }
    }

    public void showDaily(List<WeatherDataBean.DailyBean.DataBean> dailyBeen) {
        // Only the first day supplies today's min and max, while the chart gets the whole list
        // even when it is null or empty.
        if (dailyBeen != null && dailyBeen.size() >= 1) {
            int minTemp = (int) dailyBeen.get(0).getTemperatureMin();
            int maxTemp = (int) dailyBeen.get(0).getTemperatureMax();
            showTemperatureRange(minTemp, maxTemp);
        }
        dayChart.setWeatherDayData(dailyBeen);

    }

    public void showTemperatureRange(int minTemp, int maxTemp) {
        SpannableString minTempString = NetworkUtil.formatTemperature(minTemp, getContext(), 16, 15);
        SpannableString maxTempString = NetworkUtil.formatTemperature(maxTemp, getContext(), 16, 15);
        minText.setText(minTempString);
        maxText.setText(maxTempString);
    }

    private void showHourly(List<WeatherDataBean.HourlyBean.DataBean> hourlyBeen) {
        hourChart.setWeatherHourData(hourlyBeen);
    }


    @Override
    public void onClick(View v) {

    }

    private void stopRefreshing() {
        // The null check is needed because refreshLayout is null before onCreateView runs.
        if (refreshLayout != null) refreshLayout.setRefreshing(false);
    }

}
