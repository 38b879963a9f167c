/*
 * Shows a multi-day weather forecast as a table with one row per forecast record, and keeps that
 * table in step with broadcasts from the rest of the app. When the view is created, it either
 * redraws from records already held or shows an updating panel and broadcasts a request for fresh
 * data. An EVENT_DAILYFORECAST_UPDATED broadcast starts a worker thread, which copies the intent's
 * records into mDailyForecastTable and then posts row building to the main thread. Settings
 * broadcasts rewrite only the affected cells of existing rows, and size broadcasts align the
 * header widths to the first data row. Lifting a touch on a row's weather cell or icon broadcasts
 * that record so it can be spoken.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import static jp.gr.java_conf.matchama.VoiceWeather.VoiceWeatherLib.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Three locks are in use: the fragment's own monitor guards mDailyForecastTable and the
 * synchronized display methods, mParameterLockObject guards the format and unit settings, and
 * mThreadLockObject guards mUpdateThread.
 */
public class Fragment_Main_DailyForecast extends Fragment {
	/**
	 * Holds the host activity, captured in onCreate. Broadcasts, preference reads and toasts all
	 * go through it, so it must be set before onCreateView or the receiver uses it.
	 */
	private Context mContext = null;
	private View mMainView = null;
	/**
	 * Bound to the main looper in onCreate, so work posted from the update worker or passed to the
	 * *ByHandler helpers is handed to the UI thread's queue.
	 */
	private Handler mHandler = null;
	private Toast mToast = null;
	/**
	 * ShowMessage stores the toast duration here rather than in the Message. ToastMsghandler reads
	 * the value when it handles the message, so it uses whatever length was stored last.
	 */
	private int miToastLength = 0;
    /**
     * Guards the four setting fields. The receiver writes them, and the table builder copies them
     * inside this lock before using them.
     */
    private Object mParameterLockObject = new Object();
    private Object mThreadLockObject = new Object();
    /**
     * Holds the worker started by EVENT_DAILYFORECAST_UPDATED, or null when none is running. While
     * it is non-null, further updated-events start no new worker; the worker sets it back to null
     * when it finishes.
     */
    private Thread mUpdateThread = null;

	// 共通設定情報
	private int mTimeFormat = 12;
	/**
	 * Unit codes are stored as read from preferences, with 0 as the default, and are passed
	 * unchanged to the VoiceWeatherLib text, color and unit-label helpers.
	 */
	private int mTemperatureUnit = 0;
	private int mWindspeedUnit = 0;
	private int mPrecipitationAmountUnit = 0;

	// 日間予報メイン情報
	WeatherMainClass mDailyForecastMain = new WeatherMainClass();

	// 天気情報テーブル
	List<WeatherDataClass> mDailyForecastTable = new ArrayList<WeatherDataClass>();

	// 表幅調整用
	private int mTitleRow_Width_Date = 0;
	/**
	 * These hold the header widths last applied. A header cell is resized only when the matching
	 * cell of the first data row reports a positive width that differs from the stored one, so
	 * repeated size events at the same width do nothing.
	 */
	private int mTitleRow_Width_Weather = 0;
	private int mTitleRow_Width_RainShow = 0;
	private int mTitleRow_Width_TempWind = 0;

	// ウェイトダイアログ
	private ProgressFragment mWaitProgressDialog = null;

	@Override
	// Fragment生成時
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getActivity();
		// Main-looper handler used for visibility, text and width changes and for the posted row
		// builder, because several callers run on the update worker thread.
		mHandler = new Handler(Looper.getMainLooper());

		// 設定パラメータをSharedPrederenceから取り出す
		SharedPreferences pref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
		{
			// The defaults match the field initialisers, so missing keys give a time format of 12
			// and unit code 0 for each unit.
			mTimeFormat = pref.getInt("Pref_TimeFormat", 12);
			mTemperatureUnit = pref.getInt("Pref_Temperature_Unit", 0);
			mWindspeedUnit = pref.getInt("Pref_WindSpeed_Unit", 0);
			mPrecipitationAmountUnit = pref.getInt("Pref_PrecipitationAmount_Unit", 0);
		}

		// 通知イベントの登録
		IntentFilter filter = new IntentFilter();
		// The receiver handles these four actions. EVENT_FINISH_WAITSPINNER is also sent by this
		// fragment itself at the end of onCreateView.
		filter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_DAILYFORECAST_UPDATED");
		filter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SETTING_CHANGED");
		filter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
		filter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_CUSTOMLINERLAYOUT_SIZECHANGED");
		// The receiver stays registered from here until onDestroy, which spans the whole time the
		// view can exist.
		MyRegisterReceiver(mContext, VoiceWeatherEventReceiver, filter);

		// ウエイトダイアログの生成
		mWaitProgressDialog = MakeWaitSpinnerDialog(mContext);
	}

	@Override
	// Fragment終了時処理
	public void onDestroy() {
		// Pairs with the registration in onCreate, so no more of the four actions reach this
		// fragment after it is destroyed.
		mContext.unregisterReceiver(VoiceWeatherEventReceiver);
		super.onDestroy();
	}

	@Override
	// Fragmentが前面からはずれたときの処理
	public void onPause() {
		// ウエイトダイアログ表示中なら少し待つ
		if (null != mWaitProgressDialog) {
			if (mWaitProgressDialog.isShowing()) {
				WaitForAWhileForWaitDialog();
			}
		}
		super.onPause();
	}

	@Override
	// Fragmentが復帰したときの処理
	public void onResume() {
		super.onResume();
	}

	@Override
	// Fragment生成時処理
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 画面コンテンツ
		mMainView = inflater.inflate(R.layout.layout_fragment_main_dailyforecast, container, false);

		// 各種の表示をアップデート
		if ((true == DisplayCityEqualsData(mContext)) && (mDailyForecastTable.size() > 0)) {
			// 観測地点が一致しかつデータがある
			ViewGroup tablelayout = mMainView.findViewById(R.id.tableLayout_dailylist);
			// If the table already has rows, only the update time and panel visibility are
			// refreshed. Otherwise the rows are rebuilt from mDailyForecastTable.
			if (tablelayout.getChildCount() > 0) {
				DisplayDataGetDateTime(mContext);

				// 残データをもとに表示します。
				ChangeMainDailyForecastView(mContext, 0);
			} else {
				// DisplayDailyForecastData posts the row building to mHandler, so the rows appear
				// only after this method has returned and the main thread runs the post.
				DisplayDailyForecastData(mContext);
			}

			// スピナーを閉じる
			DismissSpinnerDialog(mWaitProgressDialog);
		} else {
			// 観測地点がマッチングしないかデータがない
			ChangeMainDailyForecastView(mContext, 1);

			// 表示テーブルの更新をリクエスト
			SendRequestDailyForecast(mContext);
		}

		// スピナーが終了したことを通知
		SendFinishWaitSpinnerIntent();

		// The returned view is kept in mMainView; every find in this class looks it up there.
		return mMainView;
	}

	// 天気情報の更新リクエスト
	private void SendRequestDailyForecast(Context context) {
		// setPackage limits delivery to receivers in this app's package. The fresh data comes back
		// as EVENT_DAILYFORECAST_UPDATED, which the receiver below handles.
		Intent request = new Intent();
		request.setPackage(context.getPackageName());
		request.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_DAILYFORECAST_REQUEST");
		context.sendBroadcast(request);
	}

	// 表示されている観測地点と表示データが同じかチェックします。
	boolean DisplayCityEqualsData(Context context) {
		// Compares the city id text shown in the view with mDailyForecastMain.mCityId. Blank text,
		// the no-data string, or text that does not parse as an integer all give false. For
		// example, the text "42" with mCityId 42 gives true, and "abc" is caught and logged, then
		// gives false.
		int iCityId;
		TextView tv = mMainView.findViewById(R.id.tv_DailyForecast_CityId);
		iCityId = mDailyForecastMain.mCityId;
		String sTableNoData = getString(R.string.txt_Table_Data_None);
		String tvstr = tv.getText().toString().trim();
		if ((tvstr.equalsIgnoreCase("") == true) || (tvstr.equalsIgnoreCase(sTableNoData) == true)) return false;
		try {
			if (Integer.parseInt(tvstr) == iCityId)	return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// 更新日時の表示をリクエストします。
	private void DisplayDataGetDateTime(Context context) {
		// mGetDate is saved first in every case. A value of zero or less means no data, so the
		// no-data string is shown in place of a formatted date.
		long displaytime = mDailyForecastMain.mGetDate;

		// 表示日時を保存
		SaveDisplayDailyForecastDateTime(context, displaytime);

		// 更新日時の表示更新
		String updatestr = null;
		if (displaytime <= 0L) updatestr = context.getString(R.string.txt_Table_Data_None);
		else updatestr = getUpdateDateString(context, displaytime);
		SendUpdateDateTimeRequest(context, updatestr);
	}

	// 天気テーブルの内容を表示します
	private synchronized void DisplayDailyForecastData(Context context) {
		// 表示日時の更新
		DisplayDataGetDateTime(context);

		// Runs on the update worker under the fragment's lock. An empty list shows the no-data
		// panel and a long toast; otherwise row building is posted and the list panel is
		// requested.
		if(mDailyForecastTable.size() <= 0) {
			// 表示データなし
			ChangeMainDailyForecastView(context, -1);

			// エラーメッセージを表示
			ShowMessage(getString(R.string.msg_CannotGetWeatherForecast), Toast.LENGTH_LONG);
		} else {
			// データを表にする
			MakeDailyForecastListTable(context);

			// リストを表示する
			ChangeMainDailyForecastView(context, 0);
		}
	}

	// エラーメッセージを表示する
	private void ShowMessage(String message, int toastlength) {
		// Toasts are shown through ToastMsghandler on the main looper, so this method can be
		// called from the worker. The text travels in the message bundle under the key "errormsg".
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("errormsg", message);
		msg.setData(b);
		miToastLength = toastlength;
		ToastMsghandler.sendMessage(msg);
	}

	/**
	 * Switches among three panels. Option 0 shows the title table and the scroll list, option 1
	 * shows the updating panel, and any other value, such as the -1 passed when there is no data,
	 * shows the no-data panel. Each case also hides the panels not chosen.
	 */
	private synchronized void ChangeMainDailyForecastView(Context context, int option) {
		LinearLayout ll_nodata = (LinearLayout) mMainView.findViewById(R.id.ll_data_dailyforecast_none);
		LinearLayout ll_update = (LinearLayout) mMainView.findViewById(R.id.ll_data_dailyforecast_updating);
		TableLayout tl_title = (TableLayout) mMainView.findViewById(R.id.tableLayout_dailylist_title);
		ScrollView sv_list = (ScrollView) mMainView.findViewById(R.id.sv_dailyforecast_list);
		switch (option) {
			case 0:	// リスト表示
				SetViewVisibilityByHandler(mHandler, ll_nodata, View.GONE);
				SetViewVisibilityByHandler(mHandler, ll_update, View.GONE);
				SetViewVisibilityByHandler(mHandler, tl_title, View.VISIBLE);
				SetViewVisibilityByHandler(mHandler, sv_list, View.VISIBLE);
				break;
			case 1:	// 更新中表示
				SetViewVisibilityByHandler(mHandler, ll_nodata, View.GONE);
				SetViewVisibilityByHandler(mHandler, tl_title, View.GONE);
				SetViewVisibilityByHandler(mHandler, sv_list, View.GONE);
				SetViewVisibilityByHandler(mHandler, ll_update, View.VISIBLE);
				break;
			default: // 表示するものがない
				SetViewVisibilityByHandler(mHandler, ll_update, View.GONE);
				SetViewVisibilityByHandler(mHandler, tl_title, View.GONE);
				SetViewVisibilityByHandler(mHandler, sv_list, View.GONE);
				SetViewVisibilityByHandler(mHandler, ll_nodata, View.VISIBLE);
				break;
		}
	}

	// 表のサイズが変更されたことを検知して、表の章の幅をあわせる。
	private void AdjustmentDailyForecastViewTitleWidth(Context context) {
		// 表のタイトル領域を拾う
		LinearLayout tl_rec_date = mMainView.findViewById(R.id.Title_Daily_Row_Date);
		LinearLayout tl_rec_weather = mMainView.findViewById(R.id.Title_Daily_Row_Weather);
		LinearLayout tl_rec_show = mMainView.findViewById(R.id.Title_Daily_Row_RainShowCloudsPressure);
		LinearLayout tl_rec_wind = mMainView.findViewById(R.id.Title_Daily_Row_TenperatureWind);

		// 表のデータ部分が無ければ何もしない
		ViewGroup tablelayout = mMainView.findViewById(R.id.tableLayout_dailylist);
		// Widths come from the first data row, so no header is adjusted until at least one row
		// exists.
		if(tablelayout.getChildCount() <= 0) return;

		// データ行を一列取得
		TableRow row = (TableRow) tablelayout.getChildAt(0);

		// データ行の各幅を取得
		LinearLayout rec_date = row.findViewById(R.id.Row_DailyForecast_Date);
		LinearLayout rec_weather = row.findViewById(R.id.Row_DailyForecast_Weather);
		LinearLayout rec_show = row.findViewById(R.id.Row_DailyForecast_RainSnowCloudsPressure);
		LinearLayout rec_wind = row.findViewById(R.id.Row_DailyForecast_TemperatureHumidityWind);

		// 章の各幅を表の列幅に変更
		if ((null != tl_rec_date) && (null != rec_date)) {
			// getWidth returns 0 before layout, and only positive widths are applied. For example,
			// with a stored width of 0 and a new width of 120, the header is resized; a second
			// event with 120 then does nothing.
			int newwidth = rec_date.getWidth();
			if (mTitleRow_Width_Date != newwidth) {
				if(newwidth > 0) {
					SetLinearLayoutWidthByHandler(mHandler, tl_rec_date, newwidth);
					mTitleRow_Width_Date = newwidth;
				}
			}
		}
		if ((null != tl_rec_weather) && (null != rec_weather)) {
			int newwidth = rec_weather.getWidth();
			if (mTitleRow_Width_Weather != newwidth) {
				if(newwidth > 0) {
					SetLinearLayoutWidthByHandler(mHandler, tl_rec_weather, newwidth);
					mTitleRow_Width_Weather = newwidth;
				}
			}
		}
		if ((null != tl_rec_show) && (null != rec_show)) {
			int newwidth = rec_show.getWidth();
			if (mTitleRow_Width_RainShow != newwidth) {
				if(newwidth > 0) {
					SetLinearLayoutWidthByHandler(mHandler, tl_rec_show, newwidth);
					mTitleRow_Width_RainShow = newwidth;
				}
			}
		}
		if ((null != tl_rec_wind) && (null != rec_wind)) {
			int newwidth = rec_wind.getWidth();
			if (mTitleRow_Width_TempWind != newwidth) {
				if(newwidth > 0) {
					SetLinearLayoutWidthByHandler(mHandler, tl_rec_wind, newwidth);
					mTitleRow_Width_TempWind = newwidth;
				}
			}
		}
	}

	// 大量データ用の表をつくる
	// 表の作成はメインスレッドへ依頼します。
	private synchronized void MakeDailyForecastListTable(Context context) {
		// スレッドセーフな変数の読み込み
		int temperatureUnit, windspeedUnit, precipitationamountUnit;
		// The three units are copied once under the lock, so every row of this table uses the same
		// set even if a settings broadcast changes them during the build.
		synchronized(mParameterLockObject) {
			temperatureUnit = mTemperatureUnit;
			windspeedUnit = mWindspeedUnit;
			precipitationamountUnit = mPrecipitationAmountUnit;
		}
		// Rows are built on the main thread because callers run on the update worker. The
		// synchronized lock covers only this post; the runnable takes it again to copy the list.
		// isAdded() drops the work if the fragment was detached in between.
		mHandler.post( new Runnable() { public void run() {
			if (!isAdded()) return;
			// 観測地点IDを表示
			int cityid = 0;
			// The city id written here is the text that DisplayCityEqualsData and the
			// ReDisplayAfter methods check later.
			TextView tv = mMainView.findViewById(R.id.tv_DailyForecast_CityId);
			cityid = mDailyForecastMain.mCityId;
			String cityidstr = Integer.toString(cityid);
			SetTextStringByHandler(mHandler, tv, cityidstr);

			// ハイライト色
			int highlightendcolor = ContextCompat.getColor(context, R.color.colorHighlightEnd);

			// データ部分があれば初期化
			ViewGroup tablelayout = mMainView.findViewById(R.id.tableLayout_dailylist);
			// Old rows are removed first, so a rebuild never adds to an earlier table.
			if(tablelayout.getChildCount() > 0) tablelayout.removeAllViews();

			// スレッドセーフな変数の読み込みタイムフォーマットの取得
			int timeformat;
			// The time format is read here, when the posted runnable runs, not when the work was
			// posted.
			synchronized(mParameterLockObject) {
				timeformat = mTimeFormat;
			}

			// 表のイメージカラー関連
			int datetimecolor = GetDefaultTextColorCode(context);

			// 現在日時の取得と１時間前の基準時刻
			Date currentdata = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(currentdata);
			// starttime is in seconds and lies one hour before now; mDate is also in seconds, as
			// the multiplication by 1000 below shows. For example, now at 10000 s gives starttime
			// 6400, so a record at 6400 is skipped and one at 6401 is shown.
			long starttime = (calendar.getTimeInMillis() / 1000) - (60 * 60);

			// 表の作成
			int night = 0;
			int record = 0;
			// The rows are built from a copy taken under the fragment's lock, so an update thread
			// that clears and refills the list meanwhile does not change them.
			final List<WeatherDataClass> table;
			synchronized (Fragment_Main_DailyForecast.this) {
				table = new ArrayList<WeatherDataClass>(mDailyForecastTable);
			}
			final int records = table.size();
			// record is the index into the copy and counts skipped records too. If records 0 and 1
			// are in the past, the first row holds record number 2.
			for(record = 0; record < records; record++) {
				WeatherDataClass weatherdata = table.get(record);

				// 表示日確認
				if(starttime >= weatherdata.mDate) continue;

				// 日付
				DateTimeTextStruct datetime = new DateTimeTextStruct();
				{
					convDateTimeToStringFormatStructure(context, weatherdata.mDate, timeformat, true, datetime);
					night = checkDayOrNightFromIconName(night, weatherdata.mIconId);
				}
				Calendar recordCalender = Calendar.getInstance();
				recordCalender.setTimeInMillis(weatherdata.mDate * 1000);
				if(-1 != recordCalender.get(Calendar.DAY_OF_MONTH)) {
					{
						// The holiday locale preference falls back to the default locale code. If
						// this branch is not taken, datetimecolor keeps the previous row's value
						// or, for the first row, the default text color.
						String localecode = getDefaultLocaleCode();
						SharedPreferences pref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
						String holidaylocale = pref.getString("Pref_Holidaylocale", localecode);
						datetimecolor = getDayOfWeekDisplayColor(context, recordCalender, holidaylocale, false);
					}
				}

				// 天気アイコン
				int weathericon = VoiceWeatherLib.getWeatherIconResouceId(weatherdata.mIconId);

				// 天気説明
				String weatherstr = VoiceWeatherLib.getWeatherDescFromCode(context, weatherdata.mWeatherId);	// WeatherIdから取り出し
				/**
				 * The description looked up from the weather id is preferred. An empty result
				 * falls back to the description carried in the record.
				 */
				if(weatherstr.equalsIgnoreCase("") == true) weatherstr = weatherdata.mWeatherDesc;		// WeatherData側の詳細説明を利用

				// 降雨量1時間 & 3時間
				int rainshowvalue = VoiceWeatherLib.ChoiceRainShowValue(weatherdata.mRain1h, weatherdata.mRain3h);
				ShadowParameterClass rainShadowParameter = new ShadowParameterClass();
				String rainstr = VoiceWeatherLib.getRainSnowText(context, rainshowvalue, precipitationamountUnit);
				rainshowvalue = VoiceWeatherLib.ConvRainSnowValue(context, rainshowvalue, precipitationamountUnit);
				/**
				 * rainShadowParameter is passed to the color helper, and its fields are then used
				 * for the rain cell's shadow layer below.
				 */
				int rainvaluecolor = VoiceWeatherLib.getRain3hDisplayColor(context, rainshowvalue, rainShadowParameter, false);

				// 降雪量1時間 & 3時間
				int snowshowvalue = VoiceWeatherLib.ChoiceRainShowValue(weatherdata.mSnow1h, weatherdata.mSnow3h);
				ShadowParameterClass snowShadowParameter = new ShadowParameterClass();
				String snowstr = VoiceWeatherLib.getRainSnowText(context, snowshowvalue, precipitationamountUnit);
				snowshowvalue = VoiceWeatherLib.ConvRainSnowValue(context, snowshowvalue, precipitationamountUnit);
				int snowvaluecolor = VoiceWeatherLib.getSnow3hDisplayColor(context, snowshowvalue, snowShadowParameter);

				// 雲量
				String cloudsstr = VoiceWeatherLib.getCloudsText(context, weatherdata.mClouds);

				// 気圧
				String pressurestr = VoiceWeatherLib.getPressureText(context, weatherdata.mPressure);

				// 最高気温
				String maxtemperaturestr = VoiceWeatherLib.getTemeratureText(context, weatherdata.mTemperatureMax, temperatureUnit);

				// 最低気温
				String mintemperaturestr = VoiceWeatherLib.getTemeratureText(context, weatherdata.mTemperatureMin, temperatureUnit);

				// 湿度
				String humiditystr = VoiceWeatherLib.getHumidityText(context, weatherdata.mHumidity);
				ShadowParameterClass humidityShadowParameter = new ShadowParameterClass();
				int humidityvaluecolor = VoiceWeatherLib.getHumidityDisplayColor(context, weatherdata.mHumidity, humidityShadowParameter);

				// 風向
				String winddirectionstr = VoiceWeatherLib.getWindDirectionText(context, weatherdata.mWindDegree);

				// 風速
				String windspeedstr = VoiceWeatherLib.getWindSpeedText(context, weatherdata.mWindSpeed, windspeedUnit);
				ShadowParameterClass windShadowParamater = new ShadowParameterClass();
				/**
				 * The wind speed is converted to the chosen unit and rounded for the color lookup;
				 * for example, 3.6 rounds to 4 and 3.4 to 3.
				 */
				int windvalue = Math.round(ConvWindSpeedValue(context, weatherdata.mWindSpeed, windspeedUnit));
				int windcolor = VoiceWeatherLib.getWindSpeedDisplayColor(context, windvalue, windShadowParamater, windspeedUnit);

				// データ1行分を取り出して、内容を設定する。
				getLayoutInflater().inflate(R.layout.layout_row_dailyforecast, tablelayout);
				TableRow newrow = (TableRow)tablelayout.getChildAt(tablelayout.getChildCount() - 1);

				// レコード番号
				((TextView)newrow.findViewById(R.id.txt_dailyforecast_record_no)).setText(String.valueOf(record));

				// 日付１
				((TextView)newrow.findViewById(R.id.txt_dailyforecast_date)).setText(datetime.mDateText);
				TextView dayofweek = newrow.findViewById(R.id.txt_dailyforecast_dayofweek);
				dayofweek.setText(datetime.mDayOfWeekText);
				dayofweek.setTextColor(datetimecolor);

				// 日付２
				TextView timeview = newrow.findViewById(R.id.txt_dailyforecast_time);
				/**
				 * Daily rows have no time of day, so the time cell is left empty.
				 */
				timeview.setText("");

				// 天気アイコン
				ImageView wimage = newrow.findViewById(R.id.img_dailyforecast_weather);
				wimage.setImageResource(weathericon);

				// 天気説明
				((TextView)newrow.findViewById(R.id.txt_dailyforecast_desc)).setText(weatherstr);

				// 降雨量１時間
				TextView rainview = newrow.findViewById(R.id.txt_dailyforecast_rain);
				rainview.setText(rainstr);
				rainview.setTextColor(rainvaluecolor);
				rainview.setShadowLayer(
						rainShadowParameter.mfRadius,
						rainShadowParameter.mfDx,
						rainShadowParameter.mfDy,
						rainShadowParameter.mColor);

				// 降雨量１時間 単位
				TextView rainunit = newrow.findViewById(R.id.txt_dailyforecast_rain_unit);
				/**
				 * The same unit text serves both rain and snow. unitstr is then reused for the two
				 * temperature unit cells.
				 */
				String unitstr = GetPrecipitationAmountUnitText(context, precipitationamountUnit);
				rainunit.setText(unitstr);

				// 降雪量１時間
				TextView snowview = newrow.findViewById(R.id.txt_dailyforecast_snow);
				snowview.setText(snowstr);
				snowview.setTextColor(snowvaluecolor);
				snowview.setShadowLayer(
						snowShadowParameter.mfRadius,
						snowShadowParameter.mfDx,
						snowShadowParameter.mfDy,
						snowShadowParameter.mColor);

				// 降雪量１時間 単位
				((TextView)newrow.findViewById(R.id.txt_dailyforecast_snow_unit)).setText(unitstr);

				// 雲量
				((TextView)newrow.findViewById(R.id.txt_dailyforecast_clouds)).setText(cloudsstr);

				// 気圧
				((TextView)newrow.findViewById(R.id.txt_dailyforecast_pressure)).setText(pressurestr);

				// 最高気温
				TextView tempmaxview = newrow.findViewById(R.id.txt_dailyforecast_tempmax);
				tempmaxview.setText(maxtemperaturestr);
				tempmaxview.setTextColor(ContextCompat.getColor(context, R.color.colorTempDailyMax));
				tempmaxview.setShadowLayer(2.0f, 0.0f, 0.0f, VoiceWeather.DEF_SHADOW_TEMP_COLOR);

				// 最高気温単位
				TextView maxunit = newrow.findViewById(R.id.txt_dailyforecast_tempmax_unit);
				unitstr = GetTemperatureUnitText(context, temperatureUnit);
				maxunit.setText(unitstr);

				// 最低気温
				TextView tempminview = newrow.findViewById(R.id.txt_dailyforecast_tempmin);
				tempminview.setText(mintemperaturestr);
				tempminview.setTextColor(ContextCompat.getColor(context, R.color.colorTempDailyMin));
				tempminview.setShadowLayer(2.0f, 0.0f, 0.0f, VoiceWeather.DEF_SHADOW_TEMP_COLOR);

				// 最低気温単位
				((TextView)newrow.findViewById(R.id.txt_dailyforecast_tempmin_unit)).setText(unitstr);

				// 湿度
				TextView humidityview = newrow.findViewById(R.id.txt_dailyforecast_humidity);
				humidityview.setText(humiditystr);
				humidityview.setTextColor(humidityvaluecolor);
				humidityview.setShadowLayer(
						humidityShadowParameter.mfRadius,
						humidityShadowParameter.mfDx,
						humidityShadowParameter.mfDy,
						humidityShadowParameter.mColor);

				// 風向
				((TextView)newrow.findViewById(R.id.txt_dailyforecast_winddirection)).setText(winddirectionstr);

				// 風速単位
				((TextView)newrow.findViewById(R.id.txt_dailyforecast_windspeed_unit)).setText(GetWindSpeedUnitText(context, windspeedUnit));

				// 風速
				TextView windview = newrow.findViewById(R.id.txt_dailyforecast_windspeed);
				windview.setText(windspeedstr);
				windview.setTextColor(windcolor);
				windview.setShadowLayer(
						windShadowParamater.mfRadius,
						windShadowParamater.mfDx,
						windShadowParamater.mfDy,
						windShadowParamater.mColor);
				final LinearLayout weather_row = newrow.findViewById(R.id.Row_DailyForecast_Weather);
				final TableRow record_row = newrow.findViewById(R.id.Row_DailyForecast);
				final int backgroundcolor;
				/**
				 * A night value of 1 gives the night background; any other value gives the day
				 * background. The chosen color is also what the touch handlers restore.
				 */
				if(night == 1) {
					backgroundcolor = VoiceWeatherLib.GetNightBackgroundColor(context);
				} else {
					backgroundcolor = VoiceWeatherLib.GetDayBackgroundColor(context);
				}
				record_row.setBackgroundColor(backgroundcolor);

				/**
				 * The highlight color is copied into a final local so the touch listeners below
				 * can capture it.
				 */
				final int selectedcolor = highlightendcolor;
				/**
				 * idx is captured per row. The touch handlers look it up in the copy this row was
				 * built from.
				 */
				final int idx = record;
				/**
				 * Pressing the weather cell highlights it and the icon together. Lifting speaks
				 * this row's record and restores both backgrounds, while a cancel restores them
				 * without speaking. Returning true for a press makes this view receive the rest of
				 * the gesture.
				 */
				weather_row.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						boolean ret = false;
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								view.setBackgroundColor(selectedcolor);
								wimage.setBackgroundColor(selectedcolor);
								ret = true;
								break;
							case MotionEvent.ACTION_CANCEL:
								view.setBackgroundColor(backgroundcolor);
								wimage.setBackgroundColor(backgroundcolor);
								ret = true;
								break;
							case MotionEvent.ACTION_UP:
								// The record is taken from the copy the row was built from, not
								// from the live list, so a later update does not change what this
								// row speaks.
								WeatherDataClass weatherdata = table.get(idx);
								SendSpeakDailyForecast(weatherdata);
								view.setBackgroundColor(backgroundcolor);
								wimage.setBackgroundColor(backgroundcolor);
								ret = true;
						}
						return ret;
					}
				});
				/**
				 * Mirrors the weather cell's listener, so a touch on the icon highlights, restores
				 * and speaks in the same way.
				 */
				wimage.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						boolean ret = false;
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								view.setBackgroundColor(selectedcolor);
								weather_row.setBackgroundColor(selectedcolor);
								ret = true;
								break;
							case MotionEvent.ACTION_CANCEL:
								view.setBackgroundColor(backgroundcolor);
								weather_row.setBackgroundColor(backgroundcolor);
								ret = true;
								break;
							case MotionEvent.ACTION_UP:
								WeatherDataClass weatherdata = table.get(idx);
								SendSpeakDailyForecast(weatherdata);
								view.setBackgroundColor(backgroundcolor);
								weather_row.setBackgroundColor(backgroundcolor);
								ret = true;
						}
						return ret;
					}
				});
			}
		}});	// 表の作成完了
	}

	// 日間予報情報をセットする。
	private synchronized void UpdatedDailyForecastReceived(Context context, Intent intent) {
		// 天気テーブルの更新
		if(mDailyForecastTable.size() > 0) mDailyForecastTable.clear();
		// Records are read from extras named PARAM_WEATHERDATA_DATA_0, _1 and so on, up to the
		// count; a missing count gives no records. A null entry is skipped, so list indices can
		// shift: with a count of 3 and entry 1 null, the list holds entries 0 and 2 at indices 0
		// and 1.
		mDailyForecastMain = VoiceWeatherLib.GetWeatherMainData(intent);
		int weatherdatacount = intent.getIntExtra("PARAM_WEATHERDATA_COUNT", 0);
		for(int record = 0; record < weatherdatacount; record++) {
			String keystr = "PARAM_WEATHERDATA_DATA" + "_" + Integer.toString(record);
			WeatherDataClass weatherdata = VoiceWeatherLib.GetWeatherData(intent, keystr);
			if(weatherdata != null) mDailyForecastTable.add(weatherdata);
		}
	}

	// エラーメッセージ表示Handler
	private final Handler ToastMsghandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// With the screen off, the message is dropped but still reported as handled.
			if(VoiceWeatherLib.IsScreenOn(mContext) == false) return true;
			// Any toast still showing is cancelled, so a new message replaces the old one rather
			// than queueing behind it.
			if(mToast != null) mToast.cancel();
			if(msg != null) {
				if(msg.getData() != null) {
					try {
						String errorMessage = msg.getData().getString("errormsg");
						mToast = Toast.makeText(mContext, errorMessage, miToastLength);
						mToast.show();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}
	});

	// 共通イベント受信ブロードキャストレシーバー
	private BroadcastReceiver VoiceWeatherEventReceiver = new BroadcastReceiver() {
		@Override public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_DAILYFORECAST_UPDATED".equals(action)) {
				// 指定の都市の天気が更新された
				ShowSpinnerDialog((AppCompatActivity) getActivity(), mWaitProgressDialog);

				// 表示をアップデート
				ChangeMainDailyForecastView(context, 1);

				// 表・イメージのアップデート
				// 更新タスクの確認
				final Thread updatethread;
				// While an earlier worker is still running, this updated-event starts no thread,
				// and its intent's data is not applied.
				synchronized (mThreadLockObject) {
					updatethread = mUpdateThread;	// 更新スレッドの有無を確認
				}
				if (updatethread == null) {
					// The worker fills the list, requests the display, closes the spinner, and
					// finally clears mUpdateThread. Each of these steps runs off the main thread.
					mUpdateThread = new Thread(new Runnable() {
						public void run() {
							UpdatedDailyForecastReceived(context, intent);
							DisplayDailyForecastData(context);

							// 表示更新が終わったのでスピナーを閉じる
							DismissSpinnerDialog(mWaitProgressDialog);

							// 更新スレッドを廃棄する
							synchronized (mThreadLockObject) {
								// The worker clears mUpdateThread itself under the lock, which
								// lets the next updated-event start a new worker. Interrupting the
								// current thread at this point only sets its interrupt flag.
								if (null != mUpdateThread) {
									mUpdateThread.interrupt();
									mUpdateThread = null;
								}
							}
						}
					});
					// A daemon thread does not keep the process's JVM from exiting.
					mUpdateThread.setDaemon(true);
					mUpdateThread.start();
				}
			} else if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SETTING_CHANGED".equals(action)) {
				// 設定情報が変更された
				String paramname = intent.getStringExtra("PARAM_SETTING_NAME");
				// Each setting branch re-reads the value from preferences and compares it with the
				// cached copy. Only on a change does it store the new value and rewrite the
				// affected cells. A missing or unknown setting name does nothing.
				if (paramname != null) {
					if (paramname.equalsIgnoreCase("Pref_TimeFormat") == true) {
						// 時刻表記形式
						SharedPreferences pref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
						int timeformat = pref.getInt("Pref_TimeFormat", 12);
						int currenttimeformat;
						synchronized (mParameterLockObject) {
							currenttimeformat = mTimeFormat;
						}
						if (currenttimeformat != timeformat) {
							synchronized (mParameterLockObject) {
								mTimeFormat = timeformat;
							}
							// The new format is stored before the redraw, so a table built
							// afterwards uses it too.
							ReDisplayAfterTimeFormatChanged(context, timeformat);
						}
					} else if (paramname.equalsIgnoreCase("Pref_Temperature_Unit") == true) {
						// 温度単位変更
						SharedPreferences pref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
						int temperatureunit = pref.getInt("Pref_Temperature_Unit", 0);
						int currenttemperatureunit;
						synchronized (mParameterLockObject) {
							currenttemperatureunit = mTemperatureUnit;
						}
						if (currenttemperatureunit != temperatureunit) {
							synchronized (mParameterLockObject) {
								mTemperatureUnit = temperatureunit;
							}
							ReDisplayAfterTempeatureUnitChanged(context, temperatureunit);
						}
					} else if (paramname.equalsIgnoreCase("Pref_WindSpeed_Unit") == true) {
						// 風速単位変更
						SharedPreferences pref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
						int windspeedunit = pref.getInt("Pref_WindSpeed_Unit", 0);
						int currentwindspeedunit;
						synchronized (mParameterLockObject) {
							currentwindspeedunit = mWindspeedUnit;
						}
						if (currentwindspeedunit != windspeedunit) {
							synchronized (mParameterLockObject) {
								mWindspeedUnit = windspeedunit;
							}
							ReDisplayAfterWindSpeedUnitChanged(context, windspeedunit);
						}
					} else if (paramname.equalsIgnoreCase("Pref_PrecipitationAmount_Unit") == true) {
						// 降水量単位変更
						SharedPreferences pref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
						int precipitationamountunit = pref.getInt("Pref_PrecipitationAmount_Unit", 0);
						int currentprecipitationamountunit;
						synchronized (mParameterLockObject) {
							currentprecipitationamountunit = mPrecipitationAmountUnit;
						}
						if (currentprecipitationamountunit != precipitationamountunit) {
							synchronized (mParameterLockObject) {
								mPrecipitationAmountUnit = precipitationamountunit;
							}
							ReDisplayAfterPrecipitationAmountUnitChanged(context, precipitationamountunit);
						}
					}
				}
			} else if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_CUSTOMLINERLAYOUT_SIZECHANGED".equals(action)) {
				// 表の大きさが変化した場合は、表の幅に合わせる
				int layouttype = intent.getIntExtra("PARAM_LINERLAYOUT_TYPE", 0);
				// Only layout type 3 triggers the header alignment; every other type, and a
				// missing extra that gives 0, is ignored.
				if (layouttype == 3) AdjustmentDailyForecastViewTitleWidth(mContext);
			} else if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER".equals(action)) {
				// ウエイトスピンナーを終了する
				DismissSpinnerDialog(mWaitProgressDialog);
			}
		}
	};

	// 時間表記が変更された場合は、画面表示の時刻部分を再設定します。
	synchronized void ReDisplayAfterTimeFormatChanged(Context context, int timeformat) {
		{
			// A blank or no-data city id means no table has been shown, so there are no rows to
			// rewrite.
			String sTableNoData = getString(R.string.txt_Table_Data_None);
			TextView tv = mMainView.findViewById(R.id.tv_DailyForecast_CityId);
			String tvstr = tv.getText().toString().trim();
			if ((tvstr.equalsIgnoreCase("")) || (tvstr.equalsIgnoreCase(sTableNoData))) return;
		}

		// 表のデータ部分
		ViewGroup tablelayout = mMainView.findViewById(R.id.tableLayout_dailylist);

		// 一行ごとにループ
		final int records = tablelayout.getChildCount();
		for (int record = 0; record < records; record++) {
			// データ1行分を取り出す。
			TableRow row = (TableRow) tablelayout.getChildAt(record);

			// 現在の時刻文字列を一旦取り出し、フォーマットを使って変更
			TextView timeview = row.findViewById(R.id.txt_dailyforecast_time);
			/**
			 * The time text is reformatted from the string currently displayed, not from the
			 * record data.
			 */
			String timestr = timeview.getText().toString().trim();
			timestr = VoiceWeatherLib.convTimeWithTimeFormat(context, timestr, timeformat);
			VoiceWeatherLib.SetTextStringByHandler(mHandler, timeview, timestr);
		}
	}

	// 温度単位が変更された場合は、画面表示の温度部分を再設定します。
	synchronized void ReDisplayAfterTempeatureUnitChanged(Context context, int temperatureunit) {
		// データテーブルの確認
		{
			String sTableNoData = getString(R.string.txt_Table_Data_None);
			TextView tv = mMainView.findViewById(R.id.tv_DailyForecast_CityId);
			String tvstr = tv.getText().toString().trim();
			if ((tvstr.equalsIgnoreCase("")) || (tvstr.equalsIgnoreCase(sTableNoData))) return;
		}

		// レコード番号とテーブルのレコード数
		int record = 0;
		// records counts the live list. Each row's record number is checked against it, and an
		// out-of-range number puts the no-data string in that row's cells.
		int records = mDailyForecastTable.size();

		// 表のデータ部分
		ViewGroup tablelayout = mMainView.findViewById(R.id.tableLayout_dailylist);

		// 一行ごとにループ
		final int rows = tablelayout.getChildCount();
		// The unit label is built once and written to every row.
		final String tempunitstr = GetTemperatureUnitText(context, temperatureunit);
		for(int rowcount = 0; rowcount < rows; rowcount++) {
			// データ1行分を取り出す。
			TableRow row = (TableRow) tablelayout.getChildAt(rowcount);

			// レコードから天気データを取り出し
			String orgrec = ((TextView) row.findViewById(R.id.txt_dailyforecast_record_no)).getText().toString();
			// The number was written with String.valueOf(record) when the row was built.
			record = Integer.parseInt(orgrec);

			// 最高気温・最低気温
			String maxtemp, mintemp;
			if((record >= 0) && (record < records)) {
				WeatherDataClass weatherdata = mDailyForecastTable.get(record);
				maxtemp = VoiceWeatherLib.getTemeratureText(context, weatherdata.mTemperatureMax, temperatureunit);
				mintemp = VoiceWeatherLib.getTemeratureText(context, weatherdata.mTemperatureMin, temperatureunit);
			} else {
				maxtemp = mintemp = getString(R.string.txt_Table_Data_None);
			}

			// 最高気温
			TextView tempmaxview = row.findViewById(R.id.txt_dailyforecast_tempmax);
			VoiceWeatherLib.SetTextStringByHandler(mHandler, tempmaxview, maxtemp);

			// 最低気温
			TextView tempminview = row.findViewById(R.id.txt_dailyforecast_tempmin);
			VoiceWeatherLib.SetTextStringByHandler(mHandler, tempminview, mintemp);

			// 最高気温単位
			TextView tempmaxunitview = row.findViewById(R.id.txt_dailyforecast_tempmax_unit);
			VoiceWeatherLib.SetTextStringByHandler(mHandler, tempmaxunitview, tempunitstr);

			// 最低気温単位
			TextView tempminunitview = row.findViewById(R.id.txt_dailyforecast_tempmin_unit);
			VoiceWeatherLib.SetTextStringByHandler(mHandler, tempminunitview, tempunitstr);
		}
	}

	// 風速単位が変更された場合は、画面表示の風速部分を再設定します。
	synchronized void ReDisplayAfterWindSpeedUnitChanged(Context context, int windspeedunit) {
		// データテーブルの確認
		{
			String sTableNoData = getString(R.string.txt_Table_Data_None);
			TextView tv = mMainView.findViewById(R.id.tv_DailyForecast_CityId);
			String tvstr = tv.getText().toString().trim();
			if ((tvstr.equalsIgnoreCase("")) || (tvstr.equalsIgnoreCase(sTableNoData))) return;
		}

		// レコード番号とテーブルのレコード数
		int record = 0;
		int records = mDailyForecastTable.size();

		// 表のデータ部分
		ViewGroup tablelayout = mMainView.findViewById(R.id.tableLayout_dailylist);

		// 一行ごとにループ
		final int rows = tablelayout.getChildCount();
		// The unit label is built once and written to every row.
		final String speedunitstr = GetWindSpeedUnitText(context, windspeedunit);
		for(int rowcount = 0; rowcount < rows; rowcount++) {
			// データ1行分を取り出す。
			TableRow row = (TableRow) tablelayout.getChildAt(rowcount);

			// レコードから天気データを取り出し
			String orgrec = ((TextView) row.findViewById(R.id.txt_dailyforecast_record_no)).getText().toString();
			record = Integer.parseInt(orgrec);

			// 風速
			String speed;
			if((record >= 0) && (record < records)) {
				WeatherDataClass weatherdata = mDailyForecastTable.get(record);
				speed = VoiceWeatherLib.getWindSpeedText(context, weatherdata.mWindSpeed, windspeedunit);
			} else {
				speed = getString(R.string.txt_Table_Data_None);
			}

			// 風速
			TextView speedview = row.findViewById(R.id.txt_dailyforecast_windspeed);
			VoiceWeatherLib.SetTextStringByHandler(mHandler, speedview, speed);

			// 風速単位
			TextView winspdunitview = row.findViewById(R.id.txt_dailyforecast_windspeed_unit);
			VoiceWeatherLib.SetTextStringByHandler(mHandler, winspdunitview, speedunitstr);
		}
	}

	// 降水量単位が変更された場合は、画面表示の降水量部分を再設定します。
	synchronized void ReDisplayAfterPrecipitationAmountUnitChanged(Context context, int precipitationamountunit) {
		// データテーブルの確認
		{
			String sTableNoData = getString(R.string.txt_Table_Data_None);
			TextView tv = mMainView.findViewById(R.id.tv_DailyForecast_CityId);
			String tvstr = tv.getText().toString().trim();
			if ((tvstr.equalsIgnoreCase("")) || (tvstr.equalsIgnoreCase(sTableNoData))) return;
		}

		// レコード番号とテーブルのレコード数
		int record = 0;
		int records = mDailyForecastTable.size();

		// 表のデータ部分
		ViewGroup tablelayout = mMainView.findViewById(R.id.tableLayout_dailylist);

		// 一行ごとにループ
		final int rows = tablelayout.getChildCount();
		final String precipitationamountunitstr = GetPrecipitationAmountUnitText(context, precipitationamountunit);
		for(int rowcount = 0; rowcount < rows; rowcount++) {
			// データ1行分を取り出す。
			TableRow row = (TableRow) tablelayout.getChildAt(rowcount);

			// レコードから天気データを取り出し
			String orgrec = ((TextView) row.findViewById(R.id.txt_dailyforecast_record_no)).getText().toString();
			record = Integer.parseInt(orgrec);

			// 降雨量・降雪量
			String rainamount, snowamount;
			// Both values start at 0, so a row with no matching record still gets colors for a
			// zero amount.
			int rainamountvalue = 0, snowamountvalue = 0;
			if((record >= 0) && (record < records)) {
				WeatherDataClass weatherdata = mDailyForecastTable.get(record);
				rainamountvalue = ChoiceRainShowValue(weatherdata.mRain1h, weatherdata.mRain3h);
				rainamount = VoiceWeatherLib.getRainSnowText(context, rainamountvalue, precipitationamountunit);
				snowamountvalue = ChoiceRainShowValue(weatherdata.mSnow1h, weatherdata.mSnow3h);
				snowamount = VoiceWeatherLib.getRainSnowText(context, snowamountvalue, precipitationamountunit);
			} else {
				rainamount = snowamount = getString(R.string.txt_Table_Data_None);
			}

			// 色シャドウ処理
			ShadowParameterClass shadowParameter = new ShadowParameterClass();
			// The color comes from the amount converted into the selected unit, while the text
			// comes from the unconverted amount, as in the table builder.
			int rainvaluecolor = VoiceWeatherLib.getRain3hDisplayColor(context, VoiceWeatherLib.ConvRainSnowValue(context, rainamountvalue, precipitationamountunit), shadowParameter, false);
			int snowvaluecolor = VoiceWeatherLib.getSnow3hDisplayColor(context, VoiceWeatherLib.ConvRainSnowValue(context, snowamountvalue, precipitationamountunit), shadowParameter);

			// 降水量
			TextView rainview = row.findViewById(R.id.txt_dailyforecast_rain);
			VoiceWeatherLib.SetTextStringByHandler(mHandler, rainview, rainamount);
			VoiceWeatherLib.SetTextColorByHandler(mHandler, rainview, rainvaluecolor);

			// 降水量単位
			TextView rainunitview = row.findViewById(R.id.txt_dailyforecast_rain_unit);
			VoiceWeatherLib.SetTextStringByHandler(mHandler, rainunitview, precipitationamountunitstr);

			// 降雪量
			TextView snowview = row.findViewById(R.id.txt_dailyforecast_snow);
			VoiceWeatherLib.SetTextStringByHandler(mHandler, snowview, snowamount);
			VoiceWeatherLib.SetTextColorByHandler(mHandler, snowview, snowvaluecolor);

			// 降雪量単位
			TextView snowunitview = row.findViewById(R.id.txt_dailyforecast_snow_unit);
			VoiceWeatherLib.SetTextStringByHandler(mHandler, snowunitview, precipitationamountunitstr);
		}
	}

	// 指定の天気をスピーチにリクエドします。
	private void SendSpeakDailyForecast(WeatherDataClass weatherData) {
		// A single record is sent with a count of 1 under the key PARAM_WEATHERDATA_DATA_0, the
		// same key pattern that UpdatedDailyForecastReceived reads.
		Intent request = new Intent();
		request.setPackage(mContext.getPackageName());
		request.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SPEAK_DAILYFORECAST_WITHDATA");
		request.putExtra("PARAM_WEATHERDATA_COUNT", 1);
		request.putExtra("PARAM_WEATHERDATA_DATA" + "_" + Integer.toString(0), weatherData);
		mContext.sendBroadcast(request);
	}

	// スピナーの終了を通知
	private void SendFinishWaitSpinnerIntent() {
		// This fragment's own receiver handles this action and dismisses the spinner; setPackage
		// keeps delivery within this app.
		Intent request = new Intent();
		request.setPackage(mContext.getPackageName());
		request.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
		mContext.sendBroadcast(request);
	}
}
