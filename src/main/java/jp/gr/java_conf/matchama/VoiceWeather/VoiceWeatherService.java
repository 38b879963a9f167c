package jp.gr.java_conf.matchama.VoiceWeather;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 天気情報サービス
 * 天気サーバ(OpenWeatherMap 2.5 API の形)から現在の天気・3時間予報・週間予報を取得し、
 * 各タブ(EVENT_*_UPDATED)とウィジェットに配信する。更新アラームもここで設定する。
 * (読み上げは後で追加する)
 */
public class VoiceWeatherService extends Service {
    private static final String ACTION_PREFIX = "jp.gr.java_conf.matchama.VoiceWeather.";

    // データ種別。配列の添字として使う
    private static final int DATA_CURRENTWEATHER = 0;
    private static final int DATA_WEATHERFORECAST3H = 1;
    private static final int DATA_DAILYFORECAST = 2;
    private static final String[] UPDATED_ACTIONS = {
            ACTION_PREFIX + "EVENT_CURRENTWEATHER_UPDATED",
            ACTION_PREFIX + "EVENT_WEATHERFORECAST_UPDATED",
            ACTION_PREFIX + "EVENT_DAILYFORECAST_UPDATED"};
    private static final String[] REQUEST_ACTIONS = {
            ACTION_PREFIX + "EVENT_CURRENTWEATHER_REQUEST",
            ACTION_PREFIX + "EVENT_WEATHERFORECAST_REQUEST",
            ACTION_PREFIX + "EVENT_DAILYFORECAST_REQUEST"};
    // {base}weather / {base}forecast / {base}forecast/daily
    private static final String[] API_NAMES = {"weather?", "forecast?", "forecast/daily?cnt=7&"};

    // ウィジェット種別(PARAM_APPWIDGET_TYPE)
    private static final int APPWIDGET_CURRENTWEATHER = 1;
    private static final int APPWIDGET_WEATHERFORECAST3H = 10;
    private static final int APPWIDGET_DAILYFORECAST = 20;
    private static final int[] WIDGET_IMAGE_IDS = {R.id.VoiceWeatherImage_1st, R.id.VoiceWeatherImage_2nd,
            R.id.VoiceWeatherImage_3rd, R.id.VoiceWeatherImage_4th, R.id.VoiceWeatherImage_5th,
            R.id.VoiceWeatherImage_6th, R.id.VoiceWeatherImage_7th};
    private static final int[] WIDGET_TEMP_IDS = {R.id.widget_txt_temp_1st, R.id.widget_txt_temp_2nd,
            R.id.widget_txt_temp_3rd, R.id.widget_txt_temp_4th, R.id.widget_txt_temp_5th,
            R.id.widget_txt_temp_6th, R.id.widget_txt_temp_7th};

    private static final String NOTIFY_CHANNEL_ID = "VoiceWeather_Service";
    private static final int NOTIFY_ID_FOREGROUND = 1;
    private static final int NOTIFY_ID_UPDATED = 2;
    // 更新アラームの要求コード。既存の 1, 11-14, 21-27, 10001, 10010, 10020, 20000, 30000 と重ならない値
    private static final int REQUESTCODE_UPDATEWEATHERINFO = 40000;

    private Context mContext = null;
    private Handler mHandler = null;
    // 取得処理はこの1本のワーカースレッドで順に行う
    private ExecutorService mExecutor = null;

    /** 取得結果1件分(メインデータと天気データ列)。差し替えのみで、中身は変更しない */
    private static class WeatherResult {
        VoiceWeatherLib.WeatherMainClass mMain = new VoiceWeatherLib.WeatherMainClass();
        List<VoiceWeatherLib.WeatherDataClass> mTable = new ArrayList<VoiceWeatherLib.WeatherDataClass>();
    }

    // 最後の取得結果(DATA_* 毎)。mResults で同期する
    private final WeatherResult[] mResults = new WeatherResult[3];

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mHandler = new Handler(Looper.getMainLooper());
        mExecutor = Executors.newSingleThreadExecutor();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFY_CHANNEL_ID,
                    getString(R.string.txt_Service_NotifyChannel_Name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        IntentFilter filter = new IntentFilter();
        for (String action : REQUEST_ACTIONS) {
            filter.addAction(action);
        }
        filter.addAction(ACTION_PREFIX + "EVENT_LOCATION_CHANGED");
        filter.addAction(ACTION_PREFIX + "EVENT_SETTING_CHANGED");
        VoiceWeatherLib.MyRegisterReceiver(mContext, VoiceWeatherEventReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(VoiceWeatherEventReceiver);
        mExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService で起動されるので、すぐにフォアグラウンドにする
        startForeground(NOTIFY_ID_FOREGROUND, MakeNotification(getString(R.string.txt_Service_Notify_Running)));

        // intent なしは START_STICKY による再起動
        int trigger = (intent == null) ? 0 : intent.getIntExtra("PARAM_SERVICE_TRIGGER", -1);
        switch (trigger) {
            case 0:     // 再起動
            case 1:     // メイン画面の起動
            case 2:     // 更新アラーム
            case 4:     // 端末の起動など
                SetUpdateWeatherInfoAlarm();
                mExecutor.execute(() -> RefreshWeather(true));
                break;
            case 3:     // ウィジェットからの要求
                final int widgetType = intent.getIntExtra("PARAM_APPWIDGET_TYPE", 0);
                mExecutor.execute(() -> {
                    if (IsWeatherFresh(DATA_CURRENTWEATHER) && IsWeatherFresh(DATA_WEATHERFORECAST3H)
                            && IsWeatherFresh(DATA_DAILYFORECAST)) {
                        mHandler.post(() -> UpdateAppWidget(widgetType));
                    } else {
                        RefreshWeather(false);
                    }
                });
                break;
            default:
                break;
        }
        return START_STICKY;
    }

    private final BroadcastReceiver VoiceWeatherEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            for (int kind = DATA_CURRENTWEATHER; kind <= DATA_DAILYFORECAST; kind++) {
                // 各タブからのデータ要求: 新しいデータがあればそれを、なければ取得して返す
                if (action.equals(REQUEST_ACTIONS[kind])) {
                    final int fkind = kind;
                    mExecutor.execute(() -> {
                        if (!IsWeatherFresh(fkind)) {
                            FetchWeather(fkind);
                        }
                        SendWeatherUpdated(fkind);
                    });
                    return;
                }
            }
            if (action.equals(ACTION_PREFIX + "EVENT_LOCATION_CHANGED")) {
                // 地点の変更: 保存して取得し直す。名前は Present からだけ届く
                int cityId = intent.getIntExtra("PARAM_CITY_ID", 0);
                if (cityId <= 0) {
                    return;
                }
                String cityName = intent.getStringExtra("PARAM_CITY_NAME");
                if (cityName == null) {
                    cityName = VoiceWeatherLib.getLocationNameFromCityId(mContext, cityId, true);
                }
                SaveCity(cityId, cityName);
                mExecutor.execute(() -> RefreshWeather(false));
            } else if (action.equals(ACTION_PREFIX + "EVENT_SETTING_CHANGED")) {
                String name = intent.getStringExtra("PARAM_SETTING_NAME");
                if (name == null) {
                    return;
                }
                // 更新設定は使うときにプリファレンスから読むので、アラームだけ設定し直す
                if (name.startsWith("Pref_Weather_Udate_")) {
                    SetUpdateWeatherInfoAlarm();
                } else if (name.equals("Pref_Temperature_Unit")) {
                    UpdateAllAppWidgets();
                }
            }
        }
    };

    private SharedPreferences GetPref() {
        return mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
    }

    /** 選択中の地点ID。未選択なら東京の一覧の先頭 */
    private int GetCityId() {
        String[] values = getResources().getStringArray(R.array.pref_List_Location_Tokyo_Values);
        return GetPref().getInt("Pref_Location_CityId", Integer.parseInt(values[0]));
    }

    private String GetCityName() {
        String[] entries = getResources().getStringArray(R.array.pref_List_Location_Tokyo_Entries);
        return GetPref().getString("Pref_Location_CityName", entries[0]);
    }

    private void SaveCity(int cityId, String cityName) {
        GetPref().edit().putInt("Pref_Location_CityId", cityId).putString("Pref_Location_CityName", cityName).commit();
    }

    /**
     * 全データの再取得(ワーカースレッド)。取得後、各タブとウィジェットに配信し、設定があれば通知する。
     * @param bAutoLocation true: Pref_Weather_Udate_AutoLocation なら現在地の近くの都市に切り替えてから取得
     */
    private void RefreshWeather(boolean bAutoLocation) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceWeather:ServiceWakeLock");
        wakelock.acquire(60 * 1000L);
        try {
            SharedPreferences settings = GetPref();
            if (bAutoLocation && settings.getBoolean("Pref_Weather_Udate_AutoLocation", false)) {
                ChangeCityByLastLocation();
            }
            boolean bUpdated = false;
            for (int kind = DATA_CURRENTWEATHER; kind <= DATA_DAILYFORECAST; kind++) {
                bUpdated |= FetchWeather(kind);
                SendWeatherUpdated(kind);
            }
            UpdateAllAppWidgets();

            if (bUpdated && settings.getBoolean("Pref_Weather_Udate_NotifyUpdate", false)) {
                int seconds = settings.getInt("Pref_Weather_Udate_NotifyTime", 10);
                NotificationCompat.Builder builder = MakeNotificationBuilder(getString(R.string.txt_Service_Notify_Updated, GetCityName()));
                builder.setTimeoutAfter(seconds * 1000L).setAutoCancel(true);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFY_ID_UPDATED, builder.build());
            }
        } finally {
            if (wakelock.isHeld()) {
                wakelock.release();
            }
        }
    }

    /** 端末の最後の位置から最も近い都市を選ぶ(FindNearByCity)。位置が取れなければ地点はそのまま */
    private void ChangeCityByLastLocation() {
        if (!PermissionsLib.IsGrantPermisson_AccessFineLocation(mContext)) {
            return;
        }
        try {
            Location location = Tasks.await(LocationServices.getFusedLocationProviderClient(mContext).getLastLocation(),
                    10, TimeUnit.SECONDS);
            if (location == null) {
                return;
            }
            VoiceWeatherLib.CityDataClass city = new VoiceWeatherLib.CityDataClass();
            // true: FindNearByCity が Pref_Temp_Last_Loc_CityId を保存する
            if (VoiceWeatherLib.FindNearByCity(mContext, location, city, true) != 1) {
                return;
            }
            String cityName = city.mCityName;
            //日本の都市名は地点IDから引いた名称を優先
            if ("JP".equalsIgnoreCase(city.mCountryCode)) {
                String name = VoiceWeatherLib.getLocationNameFromCityId(mContext, city.mCityId, false);
                if (!name.isEmpty()) {
                    cityName = name;
                }
            }
            SaveCity(city.mCityId, cityName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 選択中の地点の kind のデータが、更新周期より新しく手元にあれば true */
    private boolean IsWeatherFresh(int kind) {
        WeatherResult result;
        synchronized (mResults) {
            result = mResults[kind];
        }
        int interval = GetPref().getInt("Pref_Weather_Udate_Interval", 60);
        return (result != null) && (result.mMain.mCityId == GetCityId()) && (result.mMain.mGetDate > 0)
                && (System.currentTimeMillis() - result.mMain.mGetDate < Math.max(interval, 1) * 60 * 1000L);
    }

    private boolean IsWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if ((cm == null) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            return (cm != null) && (cm.getActiveNetworkInfo() != null)
                    && (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI);
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return (caps != null) && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * 天気サーバから kind のデータを取得して手元の結果を差し替える(ワーカースレッド)。
     * 失敗したときは空の結果(件数0、取得日時0)になる。Wi-Fi限定でWi-Fiでなければ取得しない。
     * @return 取得できたら true
     */
    private boolean FetchWeather(int kind) {
        SharedPreferences settings = GetPref();
        if (settings.getBoolean("Pref_Weather_Udate_OnlyWifi", false) && !IsWifiConnected()) {
            return false;
        }
        WeatherResult result = new WeatherResult();
        result.mMain.mCityId = GetCityId();
        result.mMain.mCityName = GetCityName();
        try {
            String baseUrl = settings.getString("Pref_Weather_Api_BaseUrl", getString(R.string.txt_Weather_Api_BaseUrl));
            String url = baseUrl + API_NAMES[kind] + "id=" + result.mMain.mCityId + "&units=metric&appid="
                    + URLEncoder.encode(getString(R.string.txt_Weather_Api_Key), "UTF-8");
            JSONObject json = new JSONObject(HttpGet(url));
            if (kind == DATA_CURRENTWEATHER) {
                result.mTable.add(ParseWeatherData(json));
            } else {
                JSONArray list = json.getJSONArray("list");
                for (int i = 0; i < list.length(); i++) {
                    result.mTable.add(ParseWeatherData(list.getJSONObject(i)));
                }
            }
            result.mMain.mGetDate = System.currentTimeMillis();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result.mTable.clear();
        }
        synchronized (mResults) {
            mResults[kind] = result;
        }
        return result.mMain.mGetDate > 0;
    }

    private static String HttpGet(String strUrl) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + strUrl);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /** mm を 1/100 mm の整数に */
    private static int ToHundredthMm(double mm) {
        return (int) Math.round(mm * 100);
    }

    /**
     * 天気1件の解析。現在の天気と3時間予報は main/wind/clouds/rain/snow のオブジェクトを持ち、
     * 週間予報は temp{day,min,max}, pressure, humidity, speed, deg, clouds, rain, snow を直に持つ。
     */
    private static VoiceWeatherLib.WeatherDataClass ParseWeatherData(JSONObject item) throws JSONException {
        VoiceWeatherLib.WeatherDataClass data = new VoiceWeatherLib.WeatherDataClass();
        data.mDate = item.getLong("dt");
        JSONObject weather = item.getJSONArray("weather").getJSONObject(0);
        data.mWeatherId = weather.optInt("id");
        data.mWeatherDesc = weather.optString("description");
        data.mIconId = weather.optString("icon");

        JSONObject main = item.optJSONObject("main");
        if (main != null) {
            data.mTemperature = main.getDouble("temp");
            data.mTemperatureMax = main.optDouble("temp_max", data.mTemperature);
            data.mTemperatureMin = main.optDouble("temp_min", data.mTemperature);
            data.mPressure = main.optInt("pressure");
            data.mHumidity = main.optInt("humidity");
            JSONObject wind = item.optJSONObject("wind");
            if (wind != null) {
                data.mWindSpeed = wind.optDouble("speed", 0);
                data.mWindDegree = wind.optInt("deg");
            }
            JSONObject clouds = item.optJSONObject("clouds");
            if (clouds != null) {
                data.mClouds = clouds.optInt("all");
            }
            JSONObject rain = item.optJSONObject("rain");
            if (rain != null) {
                data.mRain1h = ToHundredthMm(rain.optDouble("1h", 0));
                data.mRain3h = ToHundredthMm(rain.optDouble("3h", 0));
            }
            JSONObject snow = item.optJSONObject("snow");
            if (snow != null) {
                data.mSnow1h = ToHundredthMm(snow.optDouble("1h", 0));
                data.mSnow3h = ToHundredthMm(snow.optDouble("3h", 0));
            }
            JSONObject sys = item.optJSONObject("sys");
            if (sys != null) {
                data.mSunrise = sys.optLong("sunrise");
                data.mSunset = sys.optLong("sunset");
            }
        } else {
            JSONObject temp = item.getJSONObject("temp");
            data.mTemperature = temp.getDouble("day");
            data.mTemperatureMax = temp.optDouble("max", data.mTemperature);
            data.mTemperatureMin = temp.optDouble("min", data.mTemperature);
            data.mPressure = item.optInt("pressure");
            data.mHumidity = item.optInt("humidity");
            data.mWindSpeed = item.optDouble("speed", 0);
            data.mWindDegree = item.optInt("deg");
            data.mClouds = item.optInt("clouds");
            // 1日の量は3時間の欄に入れる
            data.mRain3h = ToHundredthMm(item.optDouble("rain", 0));
            data.mSnow3h = ToHundredthMm(item.optDouble("snow", 0));
            data.mSunrise = item.optLong("sunrise");
            data.mSunset = item.optLong("sunset");
        }
        return data;
    }

    /**
     * 手元の結果を取り出す。なければ選択中の地点の空の結果。
     * 地点の変更直後は前の地点の結果のこともあるが、変更で積んだ取得が後から新しい地点の結果を配信する。
     */
    private WeatherResult GetWeatherResult(int kind) {
        WeatherResult result;
        synchronized (mResults) {
            result = mResults[kind];
        }
        if (result == null) {
            result = new WeatherResult();
            result.mMain.mCityId = GetCityId();
            result.mMain.mCityName = GetCityName();
        }
        return result;
    }

    /** 手元の結果を EVENT_*_UPDATED で各タブに送る。データがなければ件数0 */
    private void SendWeatherUpdated(int kind) {
        WeatherResult result = GetWeatherResult(kind);
        Intent intent = new Intent(UPDATED_ACTIONS[kind]);
        intent.setPackage(getPackageName());
        intent.putExtra("PARAM_WEATHERMAIN_DATA", result.mMain);
        intent.putExtra("PARAM_WEATHERDATA_COUNT", result.mTable.size());
        for (int i = 0; i < result.mTable.size(); i++) {
            intent.putExtra("PARAM_WEATHERDATA_DATA_" + i, result.mTable.get(i));
        }
        sendBroadcast(intent);
    }

    /** 天気情報更新アラーム: Pref_Weather_Udate_Interval 分後に TimerAlarmBroadcastReceiver へ */
    private void SetUpdateWeatherInfoAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(mContext, TimerAlarmBroadcastReceiver.class);
        intent.setAction(ACTION_PREFIX + "EVENT_TIMER_UPDATEWEATHERINFO");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, REQUESTCODE_UPDATEWEATHERINFO, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        int interval = GetPref().getInt("Pref_Weather_Udate_Interval", 60);
        if (interval <= 0) {
            alarmManager.cancel(pendingIntent);
            return;
        }
        long triggerAt = System.currentTimeMillis() + interval * 60 * 1000L;
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }

    private NotificationCompat.Builder MakeNotificationBuilder(String text) {
        return new NotificationCompat.Builder(mContext, NOTIFY_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_weather_01d)
                .setContentTitle(getString(R.string.txt_Service_Notify_Title))
                .setContentText(text);
    }

    private android.app.Notification MakeNotification(String text) {
        return MakeNotificationBuilder(text).setOngoing(true).build();
    }

    private void UpdateAllAppWidgets() {
        mHandler.post(() -> {
            UpdateAppWidget(APPWIDGET_CURRENTWEATHER);
            UpdateAppWidget(APPWIDGET_WEATHERFORECAST3H);
            UpdateAppWidget(APPWIDGET_DAILYFORECAST);
        });
    }

    /**
     * ウィジェットの表示を手元のデータで作り直す(メインスレッド)。クリックの PendingIntent は各プロバイダで付け直す。
     * ACTION_APPWIDGET_UPDATE は送らない(プロバイダがサービスを起動し直すため)。
     * @param widgetType 1:現在の天気 10:3時間予報(4枠) 20:週間予報(7枠)
     */
    private void UpdateAppWidget(int widgetType) {
        int unit = GetPref().getInt("Pref_Temperature_Unit", 0);
        String unitText = VoiceWeatherLib.GetTemperatureUnitText(mContext, unit);
        RemoteViews views;
        Class<?> provider;
        WeatherResult result;
        if (widgetType == APPWIDGET_CURRENTWEATHER) {
            views = new RemoteViews(getPackageName(), R.layout.layout_appwidgetcurrentweather);
            result = GetWeatherResult(DATA_CURRENTWEATHER);
            VoiceWeatherLib.WeatherDataClass data = result.mTable.isEmpty() ? null : result.mTable.get(0);
            views.setImageViewResource(R.id.VoiceWeatherImage, (data == null) ? R.drawable.ic_weather_unknown
                    : VoiceWeatherLib.getWeatherIconResouceId(data.mIconId));
            views.setTextViewText(R.id.widget_txt_temp, (data == null) ? getString(R.string.txt_Table_Data_None)
                    : VoiceWeatherLib.getTemeratureText(mContext, data.mTemperature, unit) + unitText);
            AppWidgetCurrentWeather.RegisterAppWidgetClickPendingIntent(mContext, views);
            provider = AppWidgetCurrentWeather.class;
        } else if ((widgetType == APPWIDGET_WEATHERFORECAST3H) || (widgetType == APPWIDGET_DAILYFORECAST)) {
            boolean bDaily = (widgetType == APPWIDGET_DAILYFORECAST);
            views = new RemoteViews(getPackageName(), bDaily ? R.layout.layout_appwidgetdailyforecast
                    : R.layout.layout_appwidgetweatherforecast3h);
            result = GetWeatherResult(bDaily ? DATA_DAILYFORECAST : DATA_WEATHERFORECAST3H);
            // タブと同じく、1時間より前のデータは飛ばす
            long starttime = System.currentTimeMillis() / 1000 - 60 * 60;
            int slot = 0;
            int slots = bDaily ? 7 : 4;
            for (VoiceWeatherLib.WeatherDataClass data : result.mTable) {
                if ((slot < slots) && (data.mDate > starttime)) {
                    views.setImageViewResource(WIDGET_IMAGE_IDS[slot], VoiceWeatherLib.getWeatherIconResouceId(data.mIconId));
                    views.setTextViewText(WIDGET_TEMP_IDS[slot], bDaily
                            ? VoiceWeatherLib.getTemeratureText(mContext, data.mTemperatureMax, unit) + "/"
                            + VoiceWeatherLib.getTemeratureText(mContext, data.mTemperatureMin, unit) + unitText
                            : VoiceWeatherLib.getTemeratureText(mContext, data.mTemperature, unit) + unitText);
                    slot++;
                }
            }
            for (; slot < slots; slot++) {
                views.setImageViewResource(WIDGET_IMAGE_IDS[slot], R.drawable.ic_weather_unknown);
                views.setTextViewText(WIDGET_TEMP_IDS[slot], getString(R.string.txt_Table_Data_None));
            }
            if (bDaily) {
                AppWidgetDailyForecast.RegisterAppWidgetClickPendingIntent(mContext, views);
                provider = AppWidgetDailyForecast.class;
            } else {
                AppWidgetWeatherForecast3h.RegisterAppWidgetClickPendingIntent(mContext, views);
                provider = AppWidgetWeatherForecast3h.class;
            }
        } else {
            return;
        }
        views.setTextViewText(R.id.widget_txt_cityname, result.mMain.mCityName);

        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
        int[] ids = manager.getAppWidgetIds(new ComponentName(mContext, provider));
        if ((ids != null) && (ids.length > 0)) {
            manager.updateAppWidget(ids, views);
        }
    }
}
