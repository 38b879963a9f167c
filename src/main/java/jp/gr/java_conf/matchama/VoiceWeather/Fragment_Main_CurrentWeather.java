/*
 * Shows the current weather for one city and keeps it in step with app broadcasts. onCreate loads
 * the display settings from the "VoiceWeather_Pref" preferences and registers
 * VoiceWeatherEventReceiver for three actions: data updated, setting changed and finish spinner.
 * An update broadcast starts a daemon worker thread. That thread copies the intent's main record
 * and data list into mCurrentWeatherMain and mCurrentWeatherTable, then formats the first entry
 * into the layout's views and switches between the data, updating and no-data panels. A
 * setting-change broadcast compares the stored preference with the cached field under
 * mParameterLockObject and redraws only the views that depend on that setting. Touching the
 * weather row broadcasts the first entry to be read aloud, and toasts go through a main-looper
 * Handler; onCreateView must have run before any method that looks up views in mMainView.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Fragment_Main_CurrentWeather extends Fragment {

    /**
     * The hosting activity, captured in onCreate and used for preferences, broadcasts, toasts and
     * unregistering the receiver.
     */
    private Context mContext = null;
    private View mMainView = null;
    /**
     * Bound to the main looper in onCreate. Every VoiceWeatherLib view setter below is given this
     * handler, because the same render code is reached from the update worker thread as well as
     * from onCreateView.
     */
    private Handler mHandler = null;

    /**
     * Holds the last toast shown so that the next message can cancel it before a new one appears.
     */
    private Toast mToast = null;
    /**
     * Written by ShowMessage before the message is posted and read only when the handler runs. If
     * a second ShowMessage call comes before the first is handled, both toasts use the second
     * length.
     */
    private int miToastLength = 0;
    /**
     * Guards the four cached display settings below. They are read by MakeCurrentWeatherView on
     * the worker thread and written by the setting-change branch of the receiver.
     */
    private Object mParameterLockObject = new Object();
    /**
     * Guards mUpdateThread. The receiver starts a worker only while that field is null, and the
     * worker sets it back to null when it finishes.
     */
    private Object mThreadLockObject = new Object();
    private Thread mUpdateThread = null;

    /**
     * Cached copies of the display preferences. These defaults (12, 0, 0, 0) match the defaults
     * passed to getInt in onCreate and in the receiver, so a missing key gives the same value in
     * every place.
     */
    private int mTimeFormat = 12;
    private int mTemperatureUnit = 0;
    private int mWindspeedUnit = 0;
    private int mPrecipitationAmountUnit = 0;

    /**
     * Main record of the last update. Its mCityId is compared with the city id shown on screen,
     * and the whole object is replaced on each update.
     */
    VoiceWeatherLib.WeatherMainClass mCurrentWeatherMain = new VoiceWeatherLib.WeatherMainClass();
    /**
     * Filled only by UpdatedCurrentWeatherReceived. Only index 0 is ever displayed or sent for
     * speaking, and an empty list leads to the no-data panel.
     */
    List<VoiceWeatherLib.WeatherDataClass> mCurrentWeatherTable = new ArrayList<VoiceWeatherLib.WeatherDataClass>();

    //モードレスダイアログ処理
    private ProgressFragment mWaitProgressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mContext is the activity itself, not the application context, so registering and
        // unregistering the receiver below are tied to that activity.
        mContext = getActivity();
        mHandler = new Handler(Looper.getMainLooper());

        //設定項目ロード
        SharedPreferences settings = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
        // Each key and default here must match the ones read again in the setting-change branch of
        // the receiver. Otherwise the first change event would compare against a different
        // baseline.
        mTimeFormat = settings.getInt("Pref_TimeFormat", 12);
        mTemperatureUnit = settings.getInt("Pref_Temperature_Unit", 0);
        mWindspeedUnit = settings.getInt("Pref_WindSpeed_Unit", 0);
        mPrecipitationAmountUnit = settings.getInt("Pref_PrecipitationAmount_Unit", 0);

        //event: current weather update notification
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_CURRENTWEATHER_UPDATED");
        filter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SETTING_CHANGED");
        filter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        // Each of the three actions maps to one branch of VoiceWeatherEventReceiver. Registration
        // happens in onCreate, before any view exists.
        VoiceWeatherLib.MyRegisterReceiver(mContext, VoiceWeatherEventReceiver, filter);

        //処理待ちスピナーダイアログ生成
        mWaitProgressDialog = VoiceWeatherLib.MakeWaitSpinnerDialog(mContext);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, using the same receiver instance and the same
        // activity context.
        mContext.unregisterReceiver(VoiceWeatherEventReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // スピナーダイアログ表示中は少し待つ
        if (mWaitProgressDialog != null) {
            // Leaving the screen while the spinner is showing first waits a little, through
            // WaitForAWhileForWaitDialog.
            if (mWaitProgressDialog.isShowing()) {
                VoiceWeatherLib.WaitForAWhileForWaitDialog();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false, so the fragment system adds the returned view itself. Every later
        // findViewById call in this class goes through this instance.
        mMainView = inflater.inflate(R.layout.layout_fragment_main_currentweather, container, false);

        //collapsed valuesのcityIdと、待ち受けた都市データのcityIdが同じであれば、
        //現在のcurrent weather情報をそのまま再表示する。
        if (DisplayCityEqualsData(mContext) == true) {
            // DisplayCityEqualsData reads the id text from mMainView, which at this point is the
            // view just inflated above. Only when that text matches the cached city id and the
            // table holds data is it redrawn without a new request.
            if (mCurrentWeatherTable.size() > 0) {
                //load済みデータがあれば表示する。
                DisplayCurrentWeatherData(mContext);
                // Data is already loaded, so no request is sent and the spinner can be closed at
                // once.
                VoiceWeatherLib.DismissSpinnerDialog(mWaitProgressDialog);
            }
        } else {
            //表示するデータがないので、ロード中メッセージを表示&要求発出
            ChangeMainCurrentWeatherView(mContext, 1);
            // The updating panel stays up until an EVENT_CURRENTWEATHER_UPDATED broadcast reaches
            // the receiver. That broadcast fills the table and replaces this panel.
            VoiceWeatherLib.SendRequestCurrentWeather(mContext);
        }

        //スピナーダイアログを止めるためのイベントを発行する
        SendFinishWaitSpinnerIntent();

        // Every path posts the finish-spinner broadcast before returning. That includes the path
        // where data was redrawn and the spinner was already dismissed directly.
        return mMainView;
    }

    /**
     * Returns true only when the city id text on screen parses to an integer equal to
     * mCurrentWeatherMain.mCityId. Text of "123" with mCityId 123 gives true. Empty text or the
     * no-data string skips parsing and gives false. Text such as "abc" throws
     * NumberFormatException, which is caught, so the result is also false.
     */
    boolean DisplayCityEqualsData(Context context) {
        boolean ret = false;
        int collapsedCityId = 0;

        //取得したcityIdを取り出し、都市IDを現在表示中の画面と比較
        TextView txtview_CityId = (TextView) mMainView.findViewById(R.id.tv_CurrentWeather_CityId);
        collapsedCityId = mCurrentWeatherMain.mCityId;

        String NO_DATA = getString(R.string.txt_Table_Data_None);


        //指定IDがすでに表示されていたら表示しない。
        String strDisplayCityId = txtview_CityId.getText().toString().trim();
        // The blank and no-data checks come before parsing, so the usual placeholder texts do not
        // reach the exception path.
        if ((strDisplayCityId.equalsIgnoreCase("") == false)
                && (strDisplayCityId.equalsIgnoreCase(NO_DATA) == false)) {
            //Stringを数値に変換
            try {
                int displayCityId = Integer.parseInt(strDisplayCityId);
                if (displayCityId == collapsedCityId) {
                    ret = true;
                }
            } catch (Exception e) {
                // A parse failure is only logged, and ret stays false.
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * The timestamp from the main record is saved first and then turned into display text. A value
     * of zero or below becomes the no-data string, and any other value goes through
     * getUpdateDateString. The saved value is not filtered, so zero or negative values are saved
     * as well.
     */
    private void DisplayDataGetDateTime(Context context) {
        //'最新のupdate日時を取得し、表示
        long timeUTC = mCurrentWeatherMain.mGetDate;
        VoiceWeatherLib.SaveDisplayCurrentWeatherDateTime(context, timeUTC);

        String strUpdate = "";
        if (timeUTC <= 0) {
            strUpdate = context.getString(R.string.txt_Table_Data_None);
        } else {
            strUpdate = VoiceWeatherLib.getUpdateDateString(context, timeUTC);
        }
        // The update time is not written to a view here. Its text is handed to
        // SendUpdateDateTimeRequest, which receives the no-data string when there is no timestamp.
        VoiceWeatherLib.SendUpdateDateTimeRequest(context, strUpdate);
    }

    //Current Weatherデータの有効性チェック
    private synchronized void DisplayCurrentWeatherData(Context context) {
        //日時表示は、データが1つもなくても行う。
        DisplayDataGetDateTime(context);

        // Runs on the update worker thread or on the main thread from onCreateView. It is
        // synchronized on the fragment, so it cannot interleave with an incoming update or a
        // redisplay. An empty table gives the no-data panel and a long toast. Otherwise the views
        // are filled first and the data panel is shown afterwards.
        if (mCurrentWeatherTable.size() <= 0) {
            //受信データ数が0件
            ChangeMainCurrentWeatherView(context, -1);
            //エラーメッセージ表示
            ShowMessage(getString(R.string.msg_CannotGetWeatherForecast), Toast.LENGTH_LONG);
        } else {
            MakeCurrentWeatherView(context);
            ChangeMainCurrentWeatherView(context, 0);
        }
    }

    /**
     * Formats only entry 0 of the table. Every value starts as the no-data text, black text, icon
     * resource 0 or an empty unit, and is replaced only when the table has data. Each value is
     * pushed to its view through mHandler, and the method ends by attaching the touch listener
     * that requests speech.
     */
    private synchronized void MakeCurrentWeatherView(Context context) {


        //CityID
        String NO_DATA = context.getString(R.string.txt_Table_Data_None);
        TextView txtview_CityId = (TextView) mMainView.findViewById(R.id.tv_CurrentWeather_CityId);
        int cityId = mCurrentWeatherMain.mCityId;
        String strText = Integer.toString(cityId);
        // This id text is what DisplayCityEqualsData and the ReDisplay methods later read to
        // decide whether data is on screen. It is set even when the table is empty.
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_CityId, strText);

        //時刻フォーマット
        int timeFormat = 24;
        int temperatureUnit = 0;
        int windspeedUnit = 0;
        int precipitationAmountUnit = 0;

        // All four settings are copied in one locked block, so a setting change in the middle of a
        // render cannot mix an old unit with a new one.
        synchronized (mParameterLockObject) {
            timeFormat = mTimeFormat;
            temperatureUnit = mTemperatureUnit;
            windspeedUnit = mWindspeedUnit;
            precipitationAmountUnit = mPrecipitationAmountUnit;
        }

        // When dataSize is 0, each view below gets the no-data text, black colour, empty unit text
        // and icon resource 0.
        int dataSize = mCurrentWeatherTable.size();
        String strDate = NO_DATA;
        String strDayOfWeek = NO_DATA;
        String strTime = NO_DATA;
        String strRain = NO_DATA;
        String strCloudness = NO_DATA;
        String strPressure = NO_DATA;
        String strTemperature = NO_DATA;
        String strTemeratureUnit = "";
        String strHumidity = NO_DATA;
        String strWindDirection = NO_DATA;
        String strWindspeed = NO_DATA;
        String strWindspeedUnit = "";
        String strSunrise = NO_DATA;
        String strSunset = NO_DATA;
        String strSnow = NO_DATA;
        String strPrecipitationAmountUnit = "";
        int iTodayWeatherDisplayColor = Color.BLACK;
        String strWeatherDescription = NO_DATA;
        int iWeatherIconResource = 0;
        int iRainDisplayColor = Color.BLACK;
        int iSnowDisplayColor = Color.BLACK;
        // These shadow objects are filled by the colour getters that receive them. They are later
        // applied by SetTextShadowByHandler.
        VoiceWeatherLib.ShadowParameterClass ShadowRain = new VoiceWeatherLib.ShadowParameterClass();
        VoiceWeatherLib.ShadowParameterClass ShadowSnow = new VoiceWeatherLib.ShadowParameterClass();
        int iTemperatureDisplayColor = Color.BLACK;
        VoiceWeatherLib.ShadowParameterClass ShadowTemperature = new VoiceWeatherLib.ShadowParameterClass();
        int iHumidityDisplayColor = Color.BLACK;
        VoiceWeatherLib.ShadowParameterClass ShadowHumidity = new VoiceWeatherLib.ShadowParameterClass();
        int iWindSpeedDisplayColor = Color.BLACK;
        VoiceWeatherLib.ShadowParameterClass ShadowWindSpeed = new VoiceWeatherLib.ShadowParameterClass();
        if (dataSize > 0) {
            // Only the first entry is shown. Any further entries from the update intent are kept
            // in the table but never displayed here.
            VoiceWeatherLib.WeatherDataClass currentWeatherData = mCurrentWeatherTable.get(0);

            //日付時刻
            VoiceWeatherLib.DateTimeTextStruct dateTimestruct = new VoiceWeatherLib.DateTimeTextStruct();
            //時刻に、時刻フォーマットを適用する
            VoiceWeatherLib.convDateTimeToStringFormatStructure(context, currentWeatherData.mDate, timeFormat, false, dateTimestruct);
            // The date, weekday and time text all come from one conversion of mDate, with the
            // cached time format applied.
            strDate = dateTimestruct.mDateText;
            strDayOfWeek = dateTimestruct.mDayOfWeekText;
            strTime = dateTimestruct.mTimeText;
            {
                //日付からカレンダーを生成
                Calendar cal = Calendar.getInstance();
                // mDate is in seconds, and the 1000L makes the product a long. A value of
                // 3,000,000 becomes 3,000,000,000 ms, which is above the int limit of
                // 2,147,483,647.
                cal.setTimeInMillis(currentWeatherData.mDate * 1000L);
                String strDefaultLocale = VoiceWeatherLib.getDefaultLocaleCode();
                SharedPreferences sharedPref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                // The holiday locale comes from preferences and defaults to the device locale
                // code. Only the weekday colour depends on it.
                String strHolidayLoclae = sharedPref.getString("Pref_Holidaylocale", strDefaultLocale);
                //曜日の表示色取得
                iTodayWeatherDisplayColor = VoiceWeatherLib.getDayOfWeekDisplayColor(context, cal, strHolidayLoclae, false);

                // An icon id that no resource matches gives whatever getWeatherIconResouceId
                // returns. That value is passed on to the image view unchanged.
                iWeatherIconResource = VoiceWeatherLib.getWeatherIconResouceId(currentWeatherData.mIconId);

                strWeatherDescription = currentWeatherData.mWeatherDesc;
                //コードから説明を取得できれば、そちらを使う
                String strWeatherDesc = VoiceWeatherLib.getWeatherDescFromCode(context, currentWeatherData.mWeatherId);
                // A non-empty localized description looked up from mWeatherId replaces the text
                // that came with the data. An empty result keeps mWeatherDesc.
                if (strWeatherDesc.equalsIgnoreCase("") == false) {
                    strWeatherDescription = strWeatherDesc;
                }

                // ChoiceRainShowValue picks one value from the 1-hour and 3-hour amounts. That
                // value is formatted in the cached precipitation unit.
                strRain = VoiceWeatherLib.getRainSnowText(context
                        , VoiceWeatherLib.ChoiceRainShowValue(currentWeatherData.mRain1h, currentWeatherData.mRain3h), precipitationAmountUnit);
                // The colour and shadow are chosen from the value after conversion to the chosen
                // unit, not from the raw amount, despite the int-style name.
                double iDisplayRain = VoiceWeatherLib.ConvRainSnowValue(context, VoiceWeatherLib.ChoiceRainShowValue(currentWeatherData.mRain1h, currentWeatherData.mRain3h), precipitationAmountUnit);
                iRainDisplayColor = VoiceWeatherLib.getRain3hDisplayColor(context, iDisplayRain, ShadowRain, false);
                strPrecipitationAmountUnit = VoiceWeatherLib.GetPrecipitationAmountUnitText(context, precipitationAmountUnit);

                strSnow = VoiceWeatherLib.getRainSnowText(context
                        , VoiceWeatherLib.ChoiceRainShowValue(currentWeatherData.mSnow1h, currentWeatherData.mSnow3h), precipitationAmountUnit);
                double iDisplaySnow = VoiceWeatherLib.ConvRainSnowValue(context, VoiceWeatherLib.ChoiceRainShowValue(currentWeatherData.mSnow1h, currentWeatherData.mSnow3h), precipitationAmountUnit);
                // Snow follows the same path as rain: choose between the 1-hour and 3-hour
                // amounts, convert to the unit, then pick the colour from the converted value.
                iSnowDisplayColor = VoiceWeatherLib.getSnow3hDisplayColor(context, iDisplaySnow, ShadowSnow);

                strCloudness = VoiceWeatherLib.getCloudsText(context, currentWeatherData.mClouds);
                strPressure = VoiceWeatherLib.getPressureText(context, currentWeatherData.mPressure);

                strTemperature = VoiceWeatherLib.getTemeratureText(context, currentWeatherData.mTemperature, temperatureUnit);
                // Unlike rain and wind, the temperature colour is taken from the raw mTemperature.
                // The unit affects only the text and the unit label.
                iTemperatureDisplayColor = VoiceWeatherLib.getTemperatureDisplayColor(context, currentWeatherData.mTemperature, ShadowTemperature, false);
                strTemeratureUnit = VoiceWeatherLib.GetTemperatureUnitText(context, temperatureUnit);

                strHumidity = VoiceWeatherLib.getHumidityText(context, currentWeatherData.mHumidity);
                iHumidityDisplayColor = VoiceWeatherLib.getHumidityDisplayColor(context, currentWeatherData.mHumidity, ShadowHumidity);

                strWindDirection = VoiceWeatherLib.getWindDirectionText(context, currentWeatherData.mWindDegree);
                strWindspeed = VoiceWeatherLib.getWindSpeedText(context, currentWeatherData.mWindSpeed, windspeedUnit);
                double iDisplayWindSpeed = VoiceWeatherLib.ConvWindSpeedValue(context, currentWeatherData.mWindSpeed, windspeedUnit);
                // Wind speed is converted to the chosen unit and rounded to the nearest whole
                // number before the colour lookup, which also receives the unit. For example, 3.6
                // in the chosen unit becomes 4.
                iWindSpeedDisplayColor = VoiceWeatherLib.getWindSpeedDisplayColor(context, (int) Math.round(iDisplayWindSpeed), ShadowWindSpeed, windspeedUnit);
                strWindspeedUnit = VoiceWeatherLib.GetWindSpeedUnitText(context, windspeedUnit);
                //sunrise
                VoiceWeatherLib.DateTimeTextStruct dateTimeStruct_sunrise = new VoiceWeatherLib.DateTimeTextStruct();
                VoiceWeatherLib.DateTimeTextStruct dateTimeStruct_sunset = new VoiceWeatherLib.DateTimeTextStruct();
                // Sunrise and sunset pass through the same formatter as the main time. Only their
                // time text is kept.
                VoiceWeatherLib.convDateTimeToStringFormatStructure(context, currentWeatherData.mSunrise, timeFormat, false, dateTimeStruct_sunrise);
                VoiceWeatherLib.convDateTimeToStringFormatStructure(context, currentWeatherData.mSunset, timeFormat, false, dateTimeStruct_sunset);
                strSunrise = dateTimeStruct_sunrise.mTimeText;
                strSunset = dateTimeStruct_sunset.mTimeText;
            }
        }

        //日付
        TextView txtview_date = (TextView) mMainView.findViewById(R.id.txt_currentweather_date);
        // From here on every value, whether default or computed, is written to its view through a
        // helper that is given the main-looper handler.
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_date, strDate);
        //曜日
        TextView txtview_dayofweek = (TextView) mMainView.findViewById(R.id.txt_currentweather_dayofweek);
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_dayofweek, strDayOfWeek);
        VoiceWeatherLib.SetTextColorByHandler(mHandler, txtview_dayofweek, iTodayWeatherDisplayColor);
        //時刻
        TextView txtview_time = (TextView) mMainView.findViewById(R.id.txt_currentweather_time);
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_time, strTime);
        //天候アイコン
        ImageView imgview_weather = (ImageView) mMainView.findViewById(R.id.img_currentweather_weather);
        VoiceWeatherLib.SetImageResourceByHandler(mHandler, imgview_weather, iWeatherIconResource);
        //天候説明
        TextView txtview_weatherdescription = (TextView) mMainView.findViewById(R.id.txt_currentweather_desc);
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_weatherdescription, strWeatherDescription);
        //雨
        TextView txtview_rain = (TextView) mMainView.findViewById(R.id.txt_currentweather_rain);
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_rain, strRain);
        VoiceWeatherLib.SetTextColorByHandler(mHandler, txtview_rain, iRainDisplayColor);
        VoiceWeatherLib.SetTextShadowByHandler(mHandler, txtview_rain, ShadowRain);
        //雨量表示単位
        TextView txtview_rain_unit = (TextView) mMainView.findViewById(R.id.txt_currentweather_rain_unit);
        // Rain and snow share one unit label, because both are formatted with the same
        // precipitation unit.
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_rain_unit, strPrecipitationAmountUnit);
        //雪
        TextView txtview_snow = (TextView) mMainView.findViewById(R.id.txt_currentweather_snow);
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_snow, strSnow);
        VoiceWeatherLib.SetTextColorByHandler(mHandler, txtview_snow, iSnowDisplayColor);
        VoiceWeatherLib.SetTextShadowByHandler(mHandler, txtview_snow, ShadowSnow);
        //雪量表示単位
        TextView txtview_snow_unit = (TextView) mMainView.findViewById(R.id.txt_currentweather_snow_unit);
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_snow_unit, strPrecipitationAmountUnit);
        //雲
        TextView txtview_clouds = (TextView) mMainView.findViewById(R.id.txt_currentweather_clouds);
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_clouds, strCloudness);
        //気圧
        TextView txtview_pressure = (TextView) mMainView.findViewById(R.id.txt_currentweather_pressure);
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_pressure, strPressure);
        //温度
        TextView txtview_temperature = (TextView) mMainView.findViewById(R.id.txt_currentweather_temperature);
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_temperature, strTemperature);
        VoiceWeatherLib.SetTextColorByHandler(mHandler, txtview_temperature, iTemperatureDisplayColor);
        VoiceWeatherLib.SetTextShadowByHandler(mHandler, txtview_temperature, ShadowTemperature);
        //温度表示単位
        TextView txtview_temperature_unit = (TextView) mMainView.findViewById(R.id.txt_currentweather_temperature_unit);
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_temperature_unit, strTemeratureUnit);
        //湿度
        TextView txtview_humidity = (TextView) mMainView.findViewById(R.id.txt_currentweather_humidity);
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_humidity, strHumidity);
        VoiceWeatherLib.SetTextColorByHandler(mHandler, txtview_humidity, iHumidityDisplayColor);
        VoiceWeatherLib.SetTextShadowByHandler(mHandler, txtview_humidity, ShadowHumidity);
        //風向き
        TextView txtview_winddirection = (TextView) mMainView.findViewById(R.id.txt_currentweather_winddirection);
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_winddirection, strWindDirection);
        //風速
        TextView txtview_windspeed = (TextView) mMainView.findViewById(R.id.txt_currentweather_windspeed);
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_windspeed, strWindspeed);
        VoiceWeatherLib.SetTextColorByHandler(mHandler, txtview_windspeed, iWindSpeedDisplayColor);
        VoiceWeatherLib.SetTextShadowByHandler(mHandler, txtview_windspeed, ShadowWindSpeed);
        //風速単位
        TextView txtview_windspeed_unit = (TextView) mMainView.findViewById(R.id.txt_currentweather_windspeed_unit);
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_windspeed_unit, strWindspeedUnit);
        //sunrise
        TextView txtview_sunrise = (TextView) mMainView.findViewById(R.id.txt_currentweather_sunrise);
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_sunrise, strSunrise);
        //sunset
        TextView txtview_sunset = (TextView) mMainView.findViewById(R.id.txt_currentweather_sunset);
        VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_sunset, strSunset);

        //天候の行(なければアイコン)のタッチで、現在の天候を読み上げる
        VoiceWeatherLib.SetClickableByHandler(mHandler, imgview_weather, false);
        TableRow tableRow = (TableRow) mMainView.findViewById(R.id.Row_CurrentWeather_Weather);
        // The speak-on-touch listener goes on the whole weather row when the layout has one.
        // Otherwise it goes on the icon alone.
        if (tableRow != null) {
            tableRow.setOnTouchListener(touchListner);
        } else {
            imgview_weather.setOnTouchListener(touchListner);
        }
    }

    /**
     * ACTION_DOWN highlights the touched view and the icon, and returns true so that the later
     * events of the gesture reach this listener. ACTION_UP requests speech and restores the
     * translucent background. ACTION_CANCEL restores the background without speaking. Any other
     * action returns false.
     */
    private View.OnTouchListener touchListner = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            //ボタンの半透明処理用にImageViewも背景変更してみる
            ImageView ivWeather = (ImageView) mMainView.findViewById(R.id.img_currentweather_weather);

            if (action == MotionEvent.ACTION_DOWN) {
                v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorHighlightEnd)); //半透明のハイライト
                if (ivWeather != null) {
                    ivWeather.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorHighlightEnd));
                }
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                // Speaking is requested before the background is reset. SendSpeakCurrentWeather
                // does nothing while the table is empty.
                SendSpeakCurrentWeather(mContext);

                Drawable customDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.alltranslucent38, null);
                VoiceWeatherLib.SetImageViewBackground(v, customDrawable);
                if (ivWeather != null) {
                    VoiceWeatherLib.SetImageViewBackground(ivWeather, customDrawable);
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                Drawable customDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.alltranslucent38, null);
                VoiceWeatherLib.SetImageViewBackground(v, customDrawable);
                if (ivWeather != null) {
                    VoiceWeatherLib.SetImageViewBackground(ivWeather, customDrawable);
                }
                return true;
            }

            return false;
        }
    };


    /**
     * Passes the text in a Bundle under "errormsg" and the length through miToastLength, then
     * queues the message on ToastMsghandler. It can therefore be called from the worker thread.
     */
    private void ShowMessage(String message, int iToastLength) {
        //メッセージをエンキューする。表示中のメッセージは取り消される。
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("errormsg", message);
        msg.setData(data);
        miToastLength = iToastLength;
        ToastMsghandler.sendMessage(msg);
    }

    //メッセージ表示スレッド用ハンドラ
    private final Handler ToastMsghandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        // Runs on the main looper. A message that arrives while the screen is off is consumed
        // without showing anything.
        @Override
        public boolean handleMessage(Message msg) {
            String strShowMessage;

            //スクリーンがOFFのときは何もしない
            // While the screen is off the message is dropped, not queued for later.
            if (VoiceWeatherLib.IsScreenOn(mContext) == false) {
                return true;
            }


            //現在表示中のメッセージを消す
            if (mToast != null) {
                // The current toast is cancelled before the null checks, so even a message without
                // data clears what is on screen.
                mToast.cancel();
            }

            if (msg == null) {
                return true;
            }
            if (msg.getData() == null) {
                return true;
            }

            try {
                //エラーメッセージ表示
                strShowMessage = msg.getData().getString("errormsg");
                // The length is read here, at handling time, not when ShowMessage was called.
                mToast = Toast.makeText(mContext, strShowMessage, miToastLength);
                mToast.show();
            } catch (Exception e) {
                // A failure to build or show the toast is logged. The message still counts as
                // handled because true is returned.
                e.printStackTrace();
            }
            return true;
        }
    });

    //0:データ表示 1:更新中表示 その他:データなし表示
    private synchronized void ChangeMainCurrentWeatherView(Context context, int showStatus) {
        // The three panels are mutually exclusive. Status 0 shows the table, 1 shows the updating
        // panel, and any other value, such as the -1 used above, shows the no-data panel.
        LinearLayout lnlay_data_none = (LinearLayout) mMainView.findViewById(R.id.ll_data_currentweather_none);
        LinearLayout lnlay_data_updating = (LinearLayout) mMainView.findViewById(R.id.ll_data_currentweather_updating);
        TableLayout tblLayout_Weather = (TableLayout) mMainView.findViewById(R.id.tableLayout_currentweather);

        // In each case the two other panels are hidden before the wanted one is shown.
        switch (showStatus) {
            case 0:
                VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, lnlay_data_none, View.GONE);
                VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, lnlay_data_updating, View.GONE);
                VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, tblLayout_Weather, View.VISIBLE);
                break;
            case 1:
                VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, lnlay_data_none, View.GONE);
                VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, tblLayout_Weather, View.GONE);
                VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, lnlay_data_updating, View.VISIBLE);
                break;
            default:
                VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, tblLayout_Weather, View.GONE);
                VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, lnlay_data_updating, View.GONE);
                VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, lnlay_data_none, View.VISIBLE);
                break;
        }
    }

    /**
     * Sends nothing while the table is empty. Otherwise it sends a count of 1 and entry 0 under
     * "PARAM_WEATHERDATA_DATA_0". That is the same count-and-indexed-key layout that
     * UpdatedCurrentWeatherReceived reads, so the key names must stay in step.
     */
    private synchronized void SendSpeakCurrentWeather(Context context) {
        if (mCurrentWeatherTable == null) {
            return;
        }
        if (mCurrentWeatherTable.size() <= 0) {
            return;
        }

        Intent intent = new Intent();
        // setPackage limits delivery of the broadcast to receivers in this app's own package.
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SPEAK_CURRENTWEATHER_WITHDATA");
        intent.putExtra("PARAM_WEATHERDATA_COUNT", 1);

        String strFieldName = "PARAM_WEATHERDATA_DATA_" + Integer.toString(0);
        // The putExtra overload chosen requires WeatherDataClass to be Serializable or Parcelable.
        intent.putExtra(strFieldName, mCurrentWeatherTable.get(0));
        mContext.sendBroadcast(intent);
    }

    /**
     * Clears the table, replaces the main record, and then reads "PARAM_WEATHERDATA_COUNT" indexed
     * entries. Entries that come back null are skipped. With a count of 3 and entry 1 null, the
     * table holds entries 0 and 2, and entry 0 is displayed. A missing count reads as 0 and leaves
     * the table empty.
     */
    private synchronized void UpdatedCurrentWeatherReceived(Context context, Intent intent) {
        if (mCurrentWeatherTable.size() > 0) {
            mCurrentWeatherTable.clear();
        }

        //mainデータ
        mCurrentWeatherMain = VoiceWeatherLib.GetWeatherMainData(intent);

        //weatherデータ
        int iDataCount = intent.getIntExtra("PARAM_WEATHERDATA_COUNT", 0);
        for (int i = 0; i < iDataCount; i++) {
            String strFieldName = "PARAM_WEATHERDATA_DATA_" + Integer.toString(i);
            VoiceWeatherLib.WeatherDataClass wdc = VoiceWeatherLib.GetWeatherData(intent, strFieldName);
            if (wdc != null) {
                mCurrentWeatherTable.add(wdc);
            }
        }
    }

    /**
     * Broadcasts the same action this fragment listens for. Its own receiver, and any other
     * registered in the package, then dismisses the spinner.
     */
    private void SendFinishWaitSpinnerIntent() {
        Intent intent = new Intent();
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        mContext.sendBroadcast(intent);
    }


    /**
     * Converts the time texts already on screen to the new format instead of formatting again from
     * the data. Nothing happens while the city id text is blank or the no-data string.
     */
    synchronized void ReDisplayAfterTimeFormatChanged(Context context, int timeFormat) {

        String NO_DATA = getString(R.string.txt_Table_Data_None);

        //現在表示データが無い場合は、処理しない
        TextView txtview_CityId = (TextView) mMainView.findViewById(R.id.tv_CurrentWeather_CityId);
        String strDisplayCityId = txtview_CityId.getText().toString().trim();
        if ((strDisplayCityId.equalsIgnoreCase("") == false)
                && (strDisplayCityId.equalsIgnoreCase(NO_DATA) == false)) {

            //時刻
            TextView txtview_time = (TextView) mMainView.findViewById(R.id.txt_currentweather_time);
            String strTimeTmp = txtview_time.getText().toString().trim();
            // The input is whatever text the view holds after trimming. The time, sunrise and
            // sunset views are each converted the same way.
            String strSetText = VoiceWeatherLib.convTimeWithTimeFormat(context, strTimeTmp, timeFormat);
            VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_time, strSetText);

            //Sunrise
            TextView txtview_sunrise = (TextView) mMainView.findViewById(R.id.txt_currentweather_sunrise);
            strTimeTmp = txtview_sunrise.getText().toString().trim();
            strSetText = VoiceWeatherLib.convTimeWithTimeFormat(context, strTimeTmp, timeFormat);
            VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_sunrise, strSetText);

            //Sunset
            TextView txtview_sunset = (TextView) mMainView.findViewById(R.id.txt_currentweather_sunset);
            strTimeTmp = txtview_sunset.getText().toString().trim();
            strSetText = VoiceWeatherLib.convTimeWithTimeFormat(context, strTimeTmp, timeFormat);
            VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_sunset, strSetText);
        }
    }


    /**
     * Recomputes only the temperature text and unit label from entry 0 with the new unit. The
     * colour and shadow stay as set by the last full render.
     */
    synchronized void ReDisplayAfterTempeatureUnitChanged(Context context, int temperatureUnit) {

        String NO_DATA = getString(R.string.txt_Table_Data_None);

        //現在表示データが無い場合は、処理しない
        TextView txtview_CityId = (TextView) mMainView.findViewById(R.id.tv_CurrentWeather_CityId);
        String strDisplayCityId = txtview_CityId.getText().toString().trim();
        if ((strDisplayCityId.equalsIgnoreCase("") == false)
                && (strDisplayCityId.equalsIgnoreCase(NO_DATA) == false)) {
            // The table-size check keeps get(0) from throwing when a city id is shown but no data
            // has been loaded.
            if (mCurrentWeatherTable.size() > 0) {

                VoiceWeatherLib.WeatherDataClass currentWeatherData = mCurrentWeatherTable.get(0);
                String strTemperature = VoiceWeatherLib.getTemeratureText(context, currentWeatherData.mTemperature, temperatureUnit);
                //文字列設定
                TextView txtview_temperature = (TextView) mMainView.findViewById(R.id.txt_currentweather_temperature);
                VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_temperature, strTemperature);

                //単位
                String strTemeratureUnit = VoiceWeatherLib.GetTemperatureUnitText(context, temperatureUnit);
                TextView txtview_temperature_unit = (TextView) mMainView.findViewById(R.id.txt_currentweather_temperature_unit);
                VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_temperature_unit, strTemeratureUnit);
            }
        }
    }

    /**
     * Recomputes only the wind-speed text and unit label. The colour and shadow set by the last
     * full render, which depended on the old unit, are left unchanged.
     */
    synchronized void ReDisplayAfterWindSpeedUnitChanged(Context context, int windspeedUnit) {

        String NO_DATA = getString(R.string.txt_Table_Data_None);

        //現在表示データが無い場合は、処理しない
        TextView txtview_CityId = (TextView) mMainView.findViewById(R.id.tv_CurrentWeather_CityId);
        String strDisplayCityId = txtview_CityId.getText().toString().trim();
        if ((strDisplayCityId.equalsIgnoreCase("") == false)
                && (strDisplayCityId.equalsIgnoreCase(NO_DATA) == false)) {
            if (mCurrentWeatherTable.size() > 0) {

                VoiceWeatherLib.WeatherDataClass currentWeatherData = mCurrentWeatherTable.get(0);
                String strWindSpeed = VoiceWeatherLib.getWindSpeedText(context, currentWeatherData.mWindSpeed, windspeedUnit);
                //文字列設定
                TextView txtview_windspeed = (TextView) mMainView.findViewById(R.id.txt_currentweather_windspeed);
                VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_windspeed, strWindSpeed);
                //単位
                String strWindspeedUnit = VoiceWeatherLib.GetWindSpeedUnitText(context, windspeedUnit);
                TextView txtview_windspeed_unit = (TextView) mMainView.findViewById(R.id.txt_currentweather_windspeed_unit);
                VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_windspeed_unit, strWindspeedUnit);
            }
        }
    }

    /**
     * Recomputes the rain and snow texts and their shared unit label with the new unit. The
     * colours and shadows from the last full render are left unchanged.
     */
    synchronized void ReDisplayAfterPrecipitationAmountUnitChanged(Context context, int precipitationAmountUnit) {

        String NO_DATA = getString(R.string.txt_Table_Data_None);

        //現在表示データが無い場合は、処理しない
        TextView txtview_CityId = (TextView) mMainView.findViewById(R.id.tv_CurrentWeather_CityId);
        String strDisplayCityId = txtview_CityId.getText().toString().trim();
        if ((strDisplayCityId.equalsIgnoreCase("") == false)
                && (strDisplayCityId.equalsIgnoreCase(NO_DATA) == false)) {
            if (mCurrentWeatherTable.size() > 0) {
                VoiceWeatherLib.WeatherDataClass currentWeatherData = mCurrentWeatherTable.get(0);
                //rain
                String strRain = VoiceWeatherLib.getRainSnowText(context
                        , VoiceWeatherLib.ChoiceRainShowValue(currentWeatherData.mRain1h, currentWeatherData.mRain3h), precipitationAmountUnit);
                TextView txtview_rain = (TextView) mMainView.findViewById(R.id.txt_currentweather_rain);
                VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_rain, strRain);
                //Rain Unit
                String strPrecipitationAmountUnit = VoiceWeatherLib.GetPrecipitationAmountUnitText(context, precipitationAmountUnit);
                TextView txtview_rain_unit = (TextView) mMainView.findViewById(R.id.txt_currentweather_rain_unit);
                VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_rain_unit, strPrecipitationAmountUnit);
                //snow
                String strSnow = VoiceWeatherLib.getRainSnowText(context
                        , VoiceWeatherLib.ChoiceRainShowValue(currentWeatherData.mSnow1h, currentWeatherData.mSnow3h), precipitationAmountUnit);
                TextView txtview_snow = (TextView) mMainView.findViewById(R.id.txt_currentweather_snow);
                VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_snow, strSnow);
                //Snow Unit
                TextView txtview_snow_unit = (TextView) mMainView.findViewById(R.id.txt_currentweather_snow_unit);
                VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_snow_unit, strPrecipitationAmountUnit);
            }
        }
    }

    //イベント受信用レシーバ

    private BroadcastReceiver VoiceWeatherEventReceiver = new BroadcastReceiver() {
        // Dispatches on the intent action. An update starts at most one worker thread. A setting
        // change redraws only the views tied to that setting. The finish action closes the
        // spinner.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String intentName = intent.getAction();

            //1.天気情報データが更新されたイベントを受信
            //イベントを受信して、現在の表示内容を更新する
            if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_CURRENTWEATHER_UPDATED".equals(intentName)) {
                //処理待ちスピナーダイアログ表示
                VoiceWeatherLib.ShowSpinnerDialog((AppCompatActivity)getActivity(), mWaitProgressDialog);

                //更新中表示に切り替え
                ChangeMainCurrentWeatherView(context, 1);

                //スレッド処理
                Thread updateThread = null;
                // The worker field is read under the lock. If a worker is still running, this
                // event's data is not applied, although the spinner and the updating panel have
                // already been shown.
                synchronized (mThreadLockObject) {
                    updateThread = mUpdateThread;
                }
                if (updateThread == null) {
                    // The worker captures this event's context and intent. Both are declared final
                    // in onReceive so that the inner Runnable can use them.
                    mUpdateThread = new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    //結果表示
                                    UpdatedCurrentWeatherReceived(context, intent);
                                    // The table is refilled before rendering. Both methods are
                                    // synchronized on the fragment, so a touch-triggered speak or
                                    // a redisplay cannot see a half-filled table.
                                    DisplayCurrentWeatherData(context);
                                    //処理待ちスピナーダイアログ消去
                                    VoiceWeatherLib.DismissSpinnerDialog(mWaitProgressDialog);
                                    //スレッドを終了
                                    synchronized (mThreadLockObject) {
                                        // The field is cleared under the lock so that the next
                                        // update event can start a new worker. The interrupt
                                        // targets the worker's own thread, which is about to end.
                                        if (mUpdateThread != null) {
                                            mUpdateThread.interrupt();
                                            mUpdateThread = null;
                                        }
                                    }
                                }
                            });
                    // As a daemon thread, the worker does not keep the process alive on its own.
                    mUpdateThread.setDaemon(true);
                    mUpdateThread.start();
                }
            }
            //---------------------------------------------------------------------------
            //2.設定値の変更通知を受信
            //表示に関わる設定に変更があれば、現在の天候情報データを再表示
            else if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SETTING_CHANGED".equals(intentName)) {

                // The setting name, matched without regard to case, picks the branch. A null or
                // unrecognized name changes nothing.
                String strName = intent.getStringExtra("PARAM_SETTING_NAME");

                if (strName != null) {
                    if (strName.equalsIgnoreCase("Pref_TimeFormat")) {
                        //時刻表示フォーマットの変更を確認
                        SharedPreferences settings = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                        // The new value is read from preferences, not from the intent, using the
                        // same key and default as onCreate.
                        int currentTimeFormat = settings.getInt("Pref_TimeFormat", 12);

                        //変更があれば、すぐ反映する
                        int timeFormat = 24;
                        boolean changed = false;
                        synchronized (mParameterLockObject) {
                            timeFormat = mTimeFormat;
                        }

                        //変更あり
                        if (timeFormat != currentTimeFormat) {
                            // Redisplay happens only when the stored value differs from the cached
                            // one. With a cached 12 and a stored 24, the field becomes 24 and the
                            // times are redrawn in 24-hour form. A repeated event with 24 does
                            // nothing.
                            changed = true;
                            //パラメータ更新
                            synchronized (mParameterLockObject) {
                                mTimeFormat = currentTimeFormat;
                            }
                        }
                        if (changed) {
                            // The new value is passed in directly. The ReDisplay methods do not
                            // read the cached fields.
                            ReDisplayAfterTimeFormatChanged(context, currentTimeFormat);
                        }
                    } else if (strName.equalsIgnoreCase("Pref_Temperature_Unit")) {
                        //気温の表示単位の変更を確認
                        SharedPreferences settings = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                        // The temperature, wind-speed and precipitation branches repeat the
                        // time-format pattern. Each reads the preference, compares it under the
                        // lock, updates the field, and redraws only on a change.
                        int currentTemperatureUnit = settings.getInt("Pref_Temperature_Unit", 0);

                        //変更があれば、すぐ反映する
                        int temperatureUnit = 0;
                        boolean changed = false;
                        synchronized (mParameterLockObject) {
                            temperatureUnit = mTemperatureUnit;
                        }

                        //変更あり
                        if (temperatureUnit != currentTemperatureUnit) {
                            changed = true;
                            //パラメータ更新
                            synchronized (mParameterLockObject) {
                                mTemperatureUnit = currentTemperatureUnit;
                            }
                        }
                        if (changed) {
                            ReDisplayAfterTempeatureUnitChanged(context, currentTemperatureUnit);
                        }
                    } else if (strName.equalsIgnoreCase("Pref_WindSpeed_Unit")) {
                        //風速の表示単位の変更を確認
                        SharedPreferences settings = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                        int currentWindSpeedUnit = settings.getInt("Pref_WindSpeed_Unit", 0);

                        //変更があれば、すぐ反映する
                        int windspeedUnit = 0;
                        boolean changed = false;
                        synchronized (mParameterLockObject) {
                            windspeedUnit = mWindspeedUnit;
                        }

                        //変更あり
                        if (windspeedUnit != currentWindSpeedUnit) {
                            changed = true;
                            //パラメータ更新
                            synchronized (mParameterLockObject) {
                                mWindspeedUnit = currentWindSpeedUnit;
                            }
                        }
                        if (changed) {
                            ReDisplayAfterWindSpeedUnitChanged(context, currentWindSpeedUnit);
                        }
                    } else if (strName.equalsIgnoreCase("Pref_PrecipitationAmount_Unit")) {
                        //降水量の表示単位の変更を確認
                        SharedPreferences settings = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                        int currentPrecipitationAmountUnit = settings.getInt("Pref_PrecipitationAmount_Unit", 0);

                        //変更があれば、すぐ反映する
                        int precipitationAmountUnit = 0;
                        boolean changed = false;
                        synchronized (mParameterLockObject) {
                            precipitationAmountUnit = mPrecipitationAmountUnit;
                        }

                        //変更あり
                        if (precipitationAmountUnit != currentPrecipitationAmountUnit) {
                            changed = true;
                            //パラメータ更新
                            synchronized (mParameterLockObject) {
                                mPrecipitationAmountUnit = currentPrecipitationAmountUnit;
                            }
                        }
                        if (changed) {
                            ReDisplayAfterPrecipitationAmountUnitChanged(context, currentPrecipitationAmountUnit);
                        }
                    }
                }
            }
            //---------------------------------------------------------------------------
            //処理完了時に発行されるイベントで、スピナーダイアログを閉じる
            else if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER".equals(intentName)) {
                // This is also reached through the broadcast that onCreateView sends, so reopening
                // the view closes a spinner left showing by an earlier update.
                VoiceWeatherLib.DismissSpinnerDialog(mWaitProgressDialog);
            }
        }
    };
}
