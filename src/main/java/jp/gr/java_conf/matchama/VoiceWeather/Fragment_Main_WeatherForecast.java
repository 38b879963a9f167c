/*
 * Shows a scrollable table of 3-hour weather forecast rows and keeps it in step with app
 * broadcasts. A receiver registered in onCreate handles four events: forecast updates, setting
 * changes, layout resizes and spinner dismissal. On an update, the view switches to its updating
 * state. A daemon thread then loads the intent into mWeatherForecast3HMain and
 * mWeatherForecast3HTable and posts the row building to the main thread through mHandler. Time
 * format and unit settings are cached under mParameterLockObject; a change rewrites the existing
 * rows in place, using the list index each row stores. Touching a row broadcasts a speak request
 * carrying that row's data.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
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
 * The synchronized methods lock on the fragment instance. The row builder takes its list copy
 * under the same monitor, so the copy never sees the list halfway through a refill.
 */
public class Fragment_Main_WeatherForecast extends Fragment {
	//
	private Context mContext = null;
	/**
	 * Set in onCreateView; the lookup, display and redisplay methods all search for their views
	 * inside it.
	 */
	private View mMainView = null;
	private Handler mHandler = null;
	private Toast mToast = null;
	/**
	 * Written by ShowMessage and read later when ToastMsghandler runs, instead of travelling
	 * inside the Message.
	 */
	private int miToastLength = 0;
	//
	private Object			mParameterLockObject = new Object();
	/**
	 * Guards reads and clears of mUpdateThread, so only one forecast update is processed at a
	 * time.
	 */
	private Object			mThreadLockObject = new Object();
	/**
	 * Non-null while an update thread is running; an update event that arrives meanwhile only
	 * shows the spinner and the updating state, and its data is not stored.
	 */
	private Thread			mUpdateThread = null;
	/**
	 * Defaults to 12, the same default used when reading the preference. Passed to the date/time
	 * formatting helpers in VoiceWeatherLib.
	 */
	private int				mTimeFormat = 12;
	/**
	 * Unit selectors default to 0, matching the preference defaults; each is passed as-is to the
	 * VoiceWeatherLib text, conversion and unit-label helpers.
	 */
	private int				mTemperatureUnit = 0;
	private int				mWindspeedUnit = 0;
	private int				mPrecipitationAmountUnit = 0;
	//
	VoiceWeatherLib.WeatherMainClass	mWeatherForecast3HMain = new VoiceWeatherLib.WeatherMainClass();
	/**
	 * Rows of the last received forecast. The list is cleared and refilled in place by
	 * UpdatedWeatherForecast3HReceived, and each table row keeps its index into this list as a
	 * record number.
	 */
	List<VoiceWeatherLib.WeatherDataClass>	mWeatherForecast3HTable = new ArrayList<VoiceWeatherLib.WeatherDataClass>();
	//
	// タイトルテーブルのカラム幅
	private int mTitleRow_Width_Date = 0;
	private int mTitleRow_Width_Weather = 0;
	private int mTitleRow_Width_RainShow = 0;
	private int mTitleRow_Width_TempWind = 0;
	//
	private ProgressFragment mWaitProgressDialog = null;

	//
	// トースト表示用ハンドラー
	private final Handler ToastMsghandler =
			new Handler(Looper.getMainLooper(), new Handler.Callback() {
				// Runs on the main looper, so ShowMessage may be called from the update thread.
				public boolean handleMessage(Message msg) {
					// While the screen is off the message is consumed without showing anything.
					if (!VoiceWeatherLib.IsScreenOn(mContext)) {
						return true;
					}
					// Cancels the previous toast so that only the newest message stays on screen.
					if (mToast != null)
						mToast.cancel();

					try {
						// Reads the text under the same "errormsg" key that ShowMessage stores it
						// with.
						if(msg!=null && msg.getData()!=null) {
							String str = msg.getData().getString("errormsg");
							mToast = Toast.makeText(mContext, str, miToastLength);
							mToast.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});
	//***********************************************************************
	//
	//
	//---------------------------------------------------------
	// イベント受信処理
	//
	//---------------------------------------------------------
	private BroadcastReceiver VoiceWeatherEventReceiver = new BroadcastReceiver(){
		// Dispatches on the intent action. Any action not in the four branches is ignored.
		@Override
		public void onReceive(final Context fcontext, final Intent fintent) {
			final String action = fintent.getAction();
			if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_WEATHERFORECAST_UPDATED".equals(action)) {
				// The spinner is dismissed either by the update thread when it finishes or by the
				// EVENT_FINISH_WAITSPINNER branch below.
				VoiceWeatherLib.ShowSpinnerDialog((AppCompatActivity) getActivity(), mWaitProgressDialog);
				// 天気表示編集中は[更新中]表示にする。
				ChangeMainWeatherForecast3HView(fcontext, 1);
				// 天気データの受け取り処理はスレッドで行う。
				Thread sthread;
				// Only the read happens under the lock. If a thread is already running, this
				// update's intent is dropped, and the running thread later sets the final view
				// state.
				synchronized (mThreadLockObject) {
					sthread = mUpdateThread;
				}
				if (sthread == null) {
					// The thread first stores the intent's data, then displays it. Display only
					// posts the row building to the main thread, so the thread may end before the
					// rows appear.
					mUpdateThread = new Thread(new Runnable() {
						public void run() {
							// 受け取った情報を処理する。
							UpdatedWeatherForecast3HReceived(fcontext, fintent);
							// 受け取った天気予報を表示する。
							DisplayWeatherForecast3HData(fcontext);
							//
							VoiceWeatherLib.DismissSpinnerDialog(mWaitProgressDialog);
							//
							synchronized (mThreadLockObject) {
								// Clearing the field at the end lets the next update event start a
								// fresh thread.
								if (mUpdateThread != null) {
									mUpdateThread.interrupt();
									mUpdateThread = null;
								}
							}
						}
					});
					// As a daemon, the thread does not keep the process alive once other threads
					// have finished.
					mUpdateThread.setDaemon(true);
					mUpdateThread.start();
				}
			} else if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SETTING_CHANGED".equals(action)) {
				// The extra names the preference that changed. Its value is reread from
				// preferences and compared with the cache, so the table is only rewritten when the
				// value actually differs.
				String settingname = fintent.getStringExtra("PARAM_SETTING_NAME");
				if (null != settingname) {
					// Example: cache 12, preference now 24. The cache becomes 24 and the time text
					// in each row is converted to the 24-hour form.
					if (settingname.equalsIgnoreCase("Pref_TimeFormat")) {
						SharedPreferences pref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
						int timeformat = pref.getInt("Pref_TimeFormat",12);
						int itimeformat;
						synchronized(mParameterLockObject) {
							itimeformat = mTimeFormat;
						}
						// The old value is read and the new one written in two separate locked
						// blocks. The redisplay runs outside the parameter lock.
						if (itimeformat != timeformat) {
							synchronized (mParameterLockObject) {
								mTimeFormat = timeformat;
							}
							ReDisplayAfterTimeFormatChanged(fcontext, timeformat);
						}
					} else if (settingname.equalsIgnoreCase("Pref_Temperature_Unit")) {
						SharedPreferences pref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
						int unit = pref.getInt("Pref_Temperature_Unit",0);
						int iunit;
						synchronized(mParameterLockObject) {
							iunit = mTemperatureUnit;
						}
						if (iunit != unit) {
							synchronized (mParameterLockObject) {
								mTemperatureUnit = unit;
							}
							ReDisplayAfterTempeatureUnitChanged(fcontext, unit);
						}
					} else if (settingname.equalsIgnoreCase("Pref_WindSpeed_Unit")) {
						SharedPreferences pref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
						int unit = pref.getInt("Pref_WindSpeed_Unit",0);
						int iunit;
						synchronized(mParameterLockObject) {
							iunit = mWindspeedUnit;
						}
						if (iunit != unit) {
							synchronized (mParameterLockObject) {
								mWindspeedUnit = unit;
							}
							ReDisplayAfterWindSpeedUnitChanged(fcontext, unit);
						}
					} else if (settingname.equalsIgnoreCase("Pref_PrecipitationAmount_Unit")) {
						SharedPreferences pref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
						int unit = pref.getInt("Pref_PrecipitationAmount_Unit",0);
						int iunit;
						synchronized(mParameterLockObject) {
							iunit = mPrecipitationAmountUnit;
						}
						if (iunit != unit) {
							synchronized (mParameterLockObject) {
								mPrecipitationAmountUnit = unit;
							}
							ReDisplayAfterPrecipitationAmountUnitChanged(fcontext, unit);
						}
					}
				}
			} else if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_CUSTOMLINERLAYOUT_SIZECHANGED".equals(action)) {
				// Only layout type 2 triggers a title width adjustment; all other types, including
				// the default 0, are ignored.
				int iLinerLayoutType = fintent.getIntExtra("PARAM_LINERLAYOUT_TYPE", 0);
				if (iLinerLayoutType == 2) {
					// リニアレイアウトの大きさ変更
					AdjustmentForecast3HViewTitleWidth(mContext);
				}
			} else if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER".equals(action)) {
				// Also receives the broadcast this fragment sends itself at the end of
				// onCreateView.
				VoiceWeatherLib.DismissSpinnerDialog(mWaitProgressDialog);
			}
		}
	};
	//***********************************************************************
	//
	// 本画面を使用する際のオーバーライドメソッド
	//
	//***********************************************************************
	//---------------------------------------------------------
	// Create時処理
	//---------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting activity serves as the context for preferences, broadcasts and receiver
		// registration for the whole lifetime of the fragment.
		mContext = this.getActivity();
		// ハンドラー
		mHandler = new Handler(Looper.getMainLooper());
		// 時刻表示形式、温度単位、風力単位、降水量単位を保持する。
		SharedPreferences pref = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
		// The settings are cached before the receiver is registered, so the first setting event is
		// compared against the stored values rather than the field defaults.
		mTimeFormat = pref.getInt("Pref_TimeFormat",12);
		mTemperatureUnit = pref.getInt("Pref_Temperature_Unit",0);
		mWindspeedUnit = pref.getInt("Pref_WindSpeed_Unit",0);
		mPrecipitationAmountUnit = pref.getInt("Pref_PrecipitationAmount_Unit",0);

		//　レシーバーを動的に登録
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_WEATHERFORECAST_UPDATED");
		iFilter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SETTING_CHANGED");
		iFilter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
		iFilter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_CUSTOMLINERLAYOUT_SIZECHANGED");
		// This registration is undone in onDestroy. Registering here and unregistering there keeps
		// the two calls paired once per fragment instance.
		VoiceWeatherLib.MyRegisterReceiver(mContext, VoiceWeatherEventReceiver, iFilter);
		//
		mWaitProgressDialog = VoiceWeatherLib.MakeWaitSpinnerDialog(mContext);
    }
	//---------------------------------------------------------
	// 本画面終了時処理
	//---------------------------------------------------------
	@Override
	public void onDestroy() {
		// Unregisters the receiver registered in onCreate; the update thread, if still running, is
		// not stopped here.
		mContext.unregisterReceiver(VoiceWeatherEventReceiver);
		super.onDestroy();
	}
	//---------------------------------------------------------
	// 本画面が中断されたときの処理
	//---------------------------------------------------------
	@Override
	public void onPause() {
		// Pausing while the spinner is showing waits through a VoiceWeatherLib helper before the
		// normal pause.
		if (mWaitProgressDialog != null) {
			if (mWaitProgressDialog.isShowing()) {
				VoiceWeatherLib.WaitForAWhileForWaitDialog();
			}
		}
		super.onPause();
	}
	//---------------------------------------------------------
	// 本画面復帰時の処理
	//---------------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();
	}
	//---------------------------------------------------------
	// 本画面開始時処理
	//---------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// 天気予報表示レイアウトをViewにロード
		mMainView = inflater.inflate( R.layout.layout_fragment_main_weatherforecast, container, false);
		//
		// 天気予報の情報を表示する。
		if (DisplayCityEqualsData(mContext) && (mWeatherForecast3HTable.size() > 0)) {
			// 表示情報が最新の天気予報である。
			ViewGroup tableweathr = (ViewGroup) mMainView.findViewById(R.id.tableLayout_weatherlist);
			// If rows exist, only the fetch time and the visibility are refreshed. Otherwise the
			// table is built from the stored list.
			if (tableweathr.getChildCount() > 0) {
				// 表示済みの内容を再表示する。
				DisplayDataGetDateTime(mContext);
				// Status 0 shows the title and the list and hides the no-data and updating
				// layouts.
				ChangeMainWeatherForecast3HView(mContext, 0);
			} else {
				// 表示する。
				DisplayWeatherForecast3HData(mContext);
			}
			// Stored data is shown at once, so the spinner is dismissed here instead of waiting
			// for an update event.
			VoiceWeatherLib.DismissSpinnerDialog(mWaitProgressDialog);
		} else {
			// 新しい天気予報をリクエストする。
			ChangeMainWeatherForecast3HView(mContext, 1);
			// The view stays in the updating state until an update event switches it to data or
			// no-data.
			SendRequestWeatherForecast(mContext);
		}
		//
		SendFinishWaitSpinnerIntent();
		// The finish-spinner broadcast above is sent on both branches, so the spinner is dismissed
		// even when a new forecast was requested.
		return mMainView;
	}
	//
	//***********************************************************************
	//
	// 自クラスのメソッド
	//
	//***********************************************************************
	//---------------------------------------------------------
	// 天気予報データリクエスト
	//@param fContext	コンテキスト
	//---------------------------------------------------------
	private void SendRequestWeatherForecast(Context fContext) {
		// The broadcast is limited to receivers in this app's package.
		final Intent pingIntent = new Intent();
		pingIntent.setPackage(fContext.getPackageName());
		pingIntent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_WEATHERFORECAST_REQUEST");
		fContext.sendBroadcast(pingIntent);
	}
	//---------------------------------------------------------
	// 天気予報画面に表示中の天気が都市を現在選択している都市の天気かを判定する。
	//@param fContext		server側コンテキスト
	// return 表示中の天気が現在の都市の天気であればtrue、そうでなければfalse
	//---------------------------------------------------------
	boolean DisplayCityEqualsData(Context fContext) {
		// Parses the city id shown in the view and compares it with the stored header. Blank text,
		// the "none" text or non-numeric text all give false; for example, text "123" with mCityId
		// 123 gives true.
		boolean flg = false;
		TextView tv_cityid = (TextView) mMainView.findViewById(R.id.tv_WeatherForecast3H_CityId);
		int icityid = mWeatherForecast3HMain.mCityId;
		//
		String text_none = this.getString(R.string.txt_Table_Data_None);
		String str_cityid = tv_cityid.getText().toString().trim();
		if (!str_cityid.equalsIgnoreCase("") && !str_cityid.equalsIgnoreCase(text_none)) {
			try {
				// A parse failure is logged and leaves the result false.
				int cityid = Integer.parseInt(str_cityid);
				if (cityid == icityid) {
					flg = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return flg;
	}
	//---------------------------------------------------------
	// 天気情報取得時刻表示
	//@param fContext		server側コンテキスト
	//---------------------------------------------------------
	private void DisplayDataGetDateTime(Context fContext) {
		String datetime = "";
		// mGetDate of 0 or less counts as "no fetch time" and shows the "none" string. The raw
		// value is saved first on both paths.
		long ldate = mWeatherForecast3HMain.mGetDate;
		VoiceWeatherLib.SaveDisplayWeatherFC3HDateTime(fContext, ldate);
		if (ldate > 0) {
			datetime = VoiceWeatherLib.getUpdateDateString(fContext, ldate);
		} else {
			datetime = fContext.getString(R.string.txt_Table_Data_None);
		}
		// The formatted time is handed to VoiceWeatherLib, not written into a view of this
		// fragment.
		VoiceWeatherLib.SendUpdateDateTimeRequest(fContext, datetime);
	}
	//---------------------------------------------------------
	// 天気予報画面表示
	//@param fContext		server側コンテキスト
	//---------------------------------------------------------
	synchronized private void DisplayWeatherForecast3HData(Context fContext) {
		//
		// 天気情報取得時刻を表示
		DisplayDataGetDateTime(fContext);
		//
		// 天気情報を表示する。
		if (mWeatherForecast3HTable.size() > 0) {
			// 表示用テーブルを作成する。
			MakeWeatherForecastListTable(fContext);
			// Visibility switches to "data" while MakeWeatherForecastListTable has only posted the
			// row building, so the rows are filled in afterwards on the main thread.
			ChangeMainWeatherForecast3HView(fContext, 0);
		} else {
			// An empty list, such as after an update intent with no data entries, shows the
			// no-data layout and a long toast.
			ChangeMainWeatherForecast3HView(fContext, -1);
			// トースト表示
			ShowMessage(this.getString(R.string.msg_CannotGetWeatherForecast), Toast.LENGTH_LONG);
		}
	}
	//---------------------------------------------------------
	// トースト表示
	//@param fmsg 			表示メッセージ
	//@param ftoastLength	表示時間
	//---------------------------------------------------------
	private void ShowMessage(String fmsg, int ftoastLength) {
		// Builds a bundle-carried message for ToastMsghandler, so callers on any thread get the
		// toast shown on the main looper.
		Message msg = new Message();
		Bundle bundle = new Bundle();

		bundle.putString("errormsg", fmsg);
		msg.setData(bundle);
		// The length is stored in a field, not in the message, and is read when the handler runs.
		miToastLength = ftoastLength;
		ToastMsghandler.sendMessage(msg);
	}
	//---------------------------------------------------------
	// 天気表示形式に応じてmTableLayout_weatherに表示されるアイテムを変える。
	//@param fContext		server側コンテキスト
	//@param fiStatus		0:データ有り、1:更新中、-1またはその他:データなし
	//---------------------------------------------------------
	synchronized private void ChangeMainWeatherForecast3HView(Context fContext, int fiStatus) {
		// fiStatus 0 shows the title and the list, 1 shows the updating layout, and any other
		// value shows the no-data layout. Each branch hides the other layouts before showing its
		// own.
		LinearLayout ll_nodata = (LinearLayout) mMainView.findViewById(R.id.ll_data_weatherforecast3h_none);
		LinearLayout ll_updating = (LinearLayout) mMainView.findViewById(R.id.ll_data_weatherforecast3h_updating);
		TableLayout tableLayout_weatherlist3h_title = (TableLayout) mMainView.findViewById(R.id.tableLayout_weatherlist3h_title);
		ScrollView	sv_weatherforecast3h_list = (ScrollView) mMainView.findViewById(R.id.sv_weatherforecast3h_list);
		// For example, fiStatus -1 and fiStatus 5 both take the default branch.
		switch(fiStatus) {
			case 0:
				// データ有り
				VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, ll_nodata, View.GONE);
				VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, ll_updating, View.GONE);
				VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, tableLayout_weatherlist3h_title, View.VISIBLE);
				VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, sv_weatherforecast3h_list, View.VISIBLE);
				break;
			case 1:
				VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, ll_nodata, View.GONE);
				VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, tableLayout_weatherlist3h_title, View.GONE);
				VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, sv_weatherforecast3h_list, View.GONE);
				VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, ll_updating, View.VISIBLE);
				break;
			default:
				VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, ll_updating, View.GONE);
				VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, tableLayout_weatherlist3h_title, View.GONE);
				VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, sv_weatherforecast3h_list, View.GONE);
				VoiceWeatherLib.SetViewVisibilityByHandler(mHandler, ll_nodata, View.VISIBLE);
				break;
		}
		return;
	}
	//---------------------------------------------------------
	// 天気予報画面のタイトル幅を調整する。
	//@param fContext		server側コンテキスト
	//---------------------------------------------------------
	private void AdjustmentForecast3HViewTitleWidth(Context fContext) {
		// Resizes the title columns to the measured widths of the matching cells in the last table
		// row, so the headers line up with the data below them.
		LinearLayout ll_Title_Date = (LinearLayout) mMainView.findViewById(R.id.Title_Row_Date);
		LinearLayout ll_Title_Weather = (LinearLayout) mMainView.findViewById(R.id.Title_Row_Weather);
		LinearLayout ll_Title_RainShowCloudsPressure = (LinearLayout) mMainView.findViewById(R.id.Title_Row_RainShowCloudsPressure);
		LinearLayout ll_Title_TemperatureWind = (LinearLayout) mMainView.findViewById(R.id.Title_Row_TemperatureWind);
		//
		ViewGroup tableweathr = (ViewGroup)mMainView.findViewById( R.id.tableLayout_weatherlist );
		int rows = tableweathr.getChildCount();
		// With no rows there is nothing to measure, and the title widths are left as they are.
		if (rows <= 0)
			// データ無し
			return;
		// Example: 5 rows give index 4, the last row.
		rows--;	// 最終行のインデックス
		//
		TableRow tRow = (TableRow)tableweathr.getChildAt(rows);
		CustomLinearLayout ll_Row_Date = (CustomLinearLayout) tRow.findViewById(R.id.Row_WeatherForecast3H_Date);
		LinearLayout ll_Row_Weather = (LinearLayout) tRow.findViewById(R.id.Row_WeatherForecast3H_Weather);
		LinearLayout ll_Row_RainShowCloudsPressure = (LinearLayout) tRow.findViewById(R.id.Row_WeatherForecast3H_RainSnowCloudsPressure);
		LinearLayout ll_Row_TemperatureWind = (LinearLayout) tRow.findViewById(R.id.Row_WeatherForecast3H_TemperatureHumidityWind);
		//
		//---------------------------
		// 日時と時間
		if ((null != ll_Title_Date) && (null != ll_Row_Date)) {
			// A width of 0, as returned before the row has been laid out, is skipped, and so is a
			// width equal to the last one applied.
			int wdate = ll_Row_Date.getWidth();
			if ((mTitleRow_Width_Date != wdate) && (wdate > 0)) {
				VoiceWeatherLib.SetLinearLayoutWidthByHandler(mHandler, ll_Title_Date, wdate);
				mTitleRow_Width_Date = wdate;
			}
		}
		//---------------------------
		// 天気
		if ((null != ll_Title_Weather) && (null != ll_Row_Weather)) {
			// The same rule is used for the weather column.
			int wweather = ll_Row_Weather.getWidth();
			if ((mTitleRow_Width_Weather != wweather) && (wweather > 0)) {
				VoiceWeatherLib.SetLinearLayoutWidthByHandler(mHandler, ll_Title_Weather, wweather);
				mTitleRow_Width_Weather = wweather;
			}
		}

		//---------------------------
		// 降水量と雲行・気圧
		if ((null != ll_Title_RainShowCloudsPressure) && (null != ll_Row_RainShowCloudsPressure)) {
			// The same rule is used for the rain, snow, clouds and pressure column.
			int wrainshowcloudspressure = ll_Row_RainShowCloudsPressure.getWidth();
			if ((mTitleRow_Width_RainShow != wrainshowcloudspressure) && (wrainshowcloudspressure > 0)) {
				VoiceWeatherLib.SetLinearLayoutWidthByHandler(mHandler, ll_Title_RainShowCloudsPressure, wrainshowcloudspressure);
				mTitleRow_Width_RainShow = wrainshowcloudspressure;
			}
		}
		//---------------------------
		// 気温・湿度・風
		if ((null != ll_Title_TemperatureWind) && (null != ll_Row_TemperatureWind)) {
			// The same rule is used for the temperature, humidity and wind column.
			int wtemperatureWind = ll_Row_TemperatureWind.getWidth();
			if ((mTitleRow_Width_TempWind != wtemperatureWind) && (wtemperatureWind > 0)) {
				VoiceWeatherLib.SetLinearLayoutWidthByHandler(mHandler, ll_Title_TemperatureWind, wtemperatureWind);
				mTitleRow_Width_TempWind = wtemperatureWind;
			}
		}
	}
	//---------------------------------------------------------
	// 天気予報一覧表テーブル作成処理
	//@param fContext		server側コンテキスト
	//---------------------------------------------------------
	private void MakeWeatherForecastListTable(final Context fcontext) {
		// 単位を保持する。
		int itempunit;
		int iwindspeedunit;
		int iprecipitationamountunit;
		// The units are read once before posting. Every row built by this call uses the same
		// units, even if a setting event changes the cache before the runnable runs.
		synchronized (mParameterLockObject) {
			itempunit = mTemperatureUnit;
			iwindspeedunit = mWindspeedUnit;
			iprecipitationamountunit = mPrecipitationAmountUnit;
		}
		// TableLayoutへのViewの追加はメインUIスレッドで実行する。
		mHandler.post(new Runnable() {
			// Builds all rows on the main thread. The time format, unlike the units, is read when
			// this runs.
			@Override
			public void run() {
				// If the fragment is no longer attached when the runnable runs, no rows are built.
				if(!isAdded()) {
					return;
				}
				TextView tv_cityid = (TextView) mMainView.findViewById(R.id.tv_WeatherForecast3H_CityId);
				// Writes the city id into the view that DisplayCityEqualsData and the redisplay
				// methods read later.
				String str_cityid = Integer.toString(mWeatherForecast3HMain.mCityId);
				VoiceWeatherLib.SetTextStringByHandler(mHandler, tv_cityid, str_cityid);
				// タッチ選択時の表示色
				int colorhighlightend = ContextCompat.getColor(fcontext, R.color.colorHighlightEnd);
				//
				ViewGroup tableweathr = (ViewGroup)mMainView.findViewById( R.id.tableLayout_weatherlist );
				int rows = tableweathr.getChildCount();
				// Any previous rows are removed, so each build starts from an empty table.
				if (rows > 0) {
					//１行以上あれば消す
					tableweathr.removeAllViews();
				}
				//
				int itimeformat;
				synchronized (mParameterLockObject) {
					itimeformat = mTimeFormat;
				}
				//
				int itextcolor = VoiceWeatherLib.GetDefaultTextColorCode(fcontext);
				//--------------------------
				// 各種天気の取り込みと一覧表への追加
				int inightflg = 0;
				Date date = new Date();
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				// Calendar time in seconds, the same scale as mDate, which is multiplied by 1000L
				// further down. One hour (3600 s) is subtracted to get the cutoff.
				long ldate1 = cal.getTimeInMillis()/1000;
				// Example: at 10:00 the cutoff is 09:00. Entries dated after 09:00 get a row, and
				// entries at or before 09:00 are skipped.
				ldate1 = (ldate1 - 60*60);	// １時間引く
				//
				// The rows are built from a copy taken under the fragment's lock, so an update
				// thread that clears and refills the list meanwhile does not change them.
				final List<VoiceWeatherLib.WeatherDataClass> table;
				synchronized (Fragment_Main_WeatherForecast.this) {
					table = new ArrayList<VoiceWeatherLib.WeatherDataClass>(mWeatherForecast3HTable);
				}
				// The loop index i is an index into the copy. It is stored as the row's record
				// number and captured by the touch listeners.
				int rcount = table.size();
				for (int i = 0; i < rcount; i++) {
					VoiceWeatherLib.WeatherDataClass weatherdata_class = table.get(i);
					//
					if (ldate1 < weatherdata_class.mDate) {
						// 現在時刻の１時間前より後のレコードだけ処理する。
						String slabelDateText = "";
						String slabelDayOfWeekText = "";
						String slabelTimeText = "";
						// 日時
						VoiceWeatherLib.DateTimeTextStruct selecttime_struct = new VoiceWeatherLib.DateTimeTextStruct();
						// Fills the struct with the separate date, day-of-week and time strings
						// shown in the row's three text views.
						VoiceWeatherLib.convDateTimeToStringFormatStructure(fcontext, weatherdata_class.mDate, itimeformat, false, selecttime_struct);
						slabelDateText = selecttime_struct.mDateText;
						slabelDayOfWeekText = selecttime_struct.mDayOfWeekText;
						slabelTimeText = selecttime_struct.mTimeText;
						// 夜時間かどうかのフラグ。
						inightflg = VoiceWeatherLib.checkDayOrNightFromIconName(inightflg, weatherdata_class.mIconId);
						//
						// 比較用の日
						Calendar fccal = Calendar.getInstance();
						// 比較用日付
						fccal.setTimeInMillis(weatherdata_class.mDate * 1000L);
						// Each row's day-of-week colour is chosen from its own date, using the
						// holiday locale preference.
						int cdate = fccal.get(Calendar.DAY_OF_MONTH);				// 日づけ取得
						if (-1 != cdate) {
							// The holiday locale preference is read again for every row, falling
							// back to the library's default locale code.
							String defaultlocalecode = VoiceWeatherLib.getDefaultLocaleCode();
							String localecode = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE).getString("Pref_Holidaylocale", defaultlocalecode);
							// 日づけを持つときだけ処理して、土日の場合色を変える。
							itextcolor = VoiceWeatherLib.getDayOfWeekDisplayColor(fcontext, fccal, localecode, false);
						}
						// 画像ID
						int iiconid = VoiceWeatherLib.getWeatherIconResouceId(weatherdata_class.mIconId);
						// 天気記述
						String sdesc = VoiceWeatherLib.getWeatherDescFromCode(fcontext, weatherdata_class.mWeatherId);
						// If the weather code maps to empty text, the description carried with the
						// data is shown instead.
						if (sdesc.equalsIgnoreCase("")) {
							sdesc = weatherdata_class.mWeatherDesc;
						}
						// 降水量
						int irain = VoiceWeatherLib.ChoiceRainShowValue(weatherdata_class.mRain1h, weatherdata_class.mRain3h);
						// A single value is chosen from the 1-hour and 3-hour rain amounts. The
						// text and the colour both use the selected unit, and the colour call
						// fills shadow_param, which is applied to the view further down.
						int rain3hcolor;
						VoiceWeatherLib.ShadowParameterClass shadow_param = new VoiceWeatherLib.ShadowParameterClass();
						String srain3hstr = VoiceWeatherLib.getRainSnowText(fcontext, irain, iprecipitationamountunit);
						// The converted value, not the raw amount, decides the rain colour, so the
						// colour follows the unit setting.
						int irain3hvalue = VoiceWeatherLib.ConvRainSnowValue(fcontext, irain, iprecipitationamountunit);
						rain3hcolor = VoiceWeatherLib.getRain3hDisplayColor(fcontext,irain3hvalue,shadow_param,false);
						// 降雪量
						int isnow = VoiceWeatherLib.ChoiceRainShowValue(weatherdata_class.mSnow1h, weatherdata_class.mSnow3h);
						int snow3hcolor;
						VoiceWeatherLib.ShadowParameterClass shadow_param_snow = new VoiceWeatherLib.ShadowParameterClass();
						String ssnow3hstr = VoiceWeatherLib.getRainSnowText(fcontext, isnow, iprecipitationamountunit);
						int isnow3hvalue = VoiceWeatherLib.ConvRainSnowValue(fcontext, isnow, iprecipitationamountunit);
						// Snow follows the same path as rain, with its own shadow parameters.
						snow3hcolor = VoiceWeatherLib.getSnow3hDisplayColor(fcontext, isnow3hvalue, shadow_param_snow);
						// 雲行き
						String scloudpercent = VoiceWeatherLib.getCloudsText(fcontext, weatherdata_class.mClouds);
						// 気圧
						String spressure = VoiceWeatherLib.getPressureText(fcontext, weatherdata_class.mPressure);
						// 気温
						String stempereature = VoiceWeatherLib.getTemeratureText(fcontext, weatherdata_class.mTemperature, itempunit);
						int itempeaturecolor;
						VoiceWeatherLib.ShadowParameterClass shadow_param_temp = new VoiceWeatherLib.ShadowParameterClass();
						// The colour is computed from the stored temperature rather than the
						// unit-converted one, so it does not change with the temperature unit.
						itempeaturecolor = VoiceWeatherLib.getTemperatureDisplayColor(fcontext,weatherdata_class.mTemperature, shadow_param_temp,false);
						// 湿度
						String shumidity = VoiceWeatherLib.getHumidityText(fcontext, weatherdata_class.mHumidity);
						int ihumiditycolor;
						VoiceWeatherLib.ShadowParameterClass shadow_param_humidity = new VoiceWeatherLib.ShadowParameterClass();
						ihumiditycolor = VoiceWeatherLib.getHumidityDisplayColor(fcontext,weatherdata_class.mHumidity,shadow_param_humidity);
						// 風向き
						String sdirect = VoiceWeatherLib.getWindDirectionText(fcontext, weatherdata_class.mWindDegree);
						// 風力
						String sspeed = VoiceWeatherLib.getWindSpeedText(fcontext, weatherdata_class.mWindSpeed, iwindspeedunit);
						// 風力色
						int iwindvalue = Math.round(VoiceWeatherLib.ConvWindSpeedValue(fcontext, weatherdata_class.mWindSpeed, iwindspeedunit));
						int ispeedcolor;
						VoiceWeatherLib.ShadowParameterClass shadow_param_windspeed = new VoiceWeatherLib.ShadowParameterClass();
						ispeedcolor = VoiceWeatherLib.getWindSpeedDisplayColor(fcontext,iwindvalue, shadow_param_windspeed, iwindspeedunit);
						//---------------------------------------------------------
						// インフレイトでViewをロード
						getLayoutInflater().inflate(R.layout.layout_row_weatherforecast, tableweathr);
						// 追加されたTableRow参照を取得
						rows = tableweathr.getChildCount();
						// inflate with a root attaches the new row to the table and returns the
						// table, so the new row is fetched as the last child.
						TableRow newRow = (TableRow)tableweathr.getChildAt(rows-1);
						// 各種文字列をTableRow内のViewにセットする
						// レコード番号
						TextView txtview_recordno = (TextView)newRow.findViewById(R.id.txt_weatherforecast3h_record_no);
						// The record number is the list index, not the row position. Rows skipped
						// by the time filter leave gaps; for example, if entries 0 and 1 are too
						// old, the first row gets "2".
						txtview_recordno.setText(String.valueOf(i));
						// 日時
						TextView txtview_date = (TextView)newRow.findViewById(R.id.txt_weatherforecast3h_date);
						txtview_date.setText(slabelDateText);
						TextView txtview_dayofweek = (TextView)newRow.findViewById(R.id.txt_weatherforecast3h_dayofweek);
						txtview_dayofweek.setText(slabelDayOfWeekText);
						// itextcolor holds the colour chosen for this row's date.
						txtview_dayofweek.setTextColor(itextcolor);
						TextView txtview_time = (TextView)newRow.findViewById(R.id.txt_weatherforecast3h_time);
						txtview_time.setText(slabelTimeText);
						// All three date and time texts are centred horizontally.
						txtview_date.setGravity(Gravity.CENTER_HORIZONTAL);
						txtview_dayofweek.setGravity(Gravity.CENTER_HORIZONTAL);
						txtview_time.setGravity(Gravity.CENTER_HORIZONTAL);
						// 天気画像と天気名称表示
						final ImageView fiv_Weather = (ImageView) newRow.findViewById(R.id.img_weatherforecast3h_weather);
						fiv_Weather.setImageResource(iiconid);
						TextView txtview_desc = (TextView)newRow.findViewById(R.id.txt_weatherforecast3h_desc);
						txtview_desc.setText(sdesc);
						// 降雨量
						TextView txtview_rain = (TextView)newRow.findViewById(R.id.txt_weatherforecast3h_rain);
						txtview_rain.setText(srain3hstr);
						txtview_rain.setTextColor(rain3hcolor);
						// The shadow values here are the ones that getRain3hDisplayColor wrote
						// into shadow_param.
						txtview_rain.setShadowLayer(shadow_param.mfRadius, shadow_param.mfDx, shadow_param.mfDy, shadow_param.mColor);
						TextView txtview_rainunit = (TextView)newRow.findViewById(R.id.txt_weatherforecast3h_rain_unit);
						// The precipitation unit label is shared by the rain and snow columns.
						String sunit = VoiceWeatherLib.GetPrecipitationAmountUnitText(fcontext, iprecipitationamountunit);
						txtview_rainunit.setText(sunit);
						// 降雪量
						TextView txtview_snow = (TextView)newRow.findViewById(R.id.txt_weatherforecast3h_snow);
						txtview_snow.setText(ssnow3hstr);
						txtview_snow.setTextColor(snow3hcolor);
						txtview_snow.setShadowLayer(shadow_param_snow.mfRadius, shadow_param_snow.mfDx, shadow_param_snow.mfDy, shadow_param_snow.mColor);
						TextView txtview_snow_unit = (TextView)newRow.findViewById(R.id.txt_weatherforecast3h_snow_unit);
						txtview_snow_unit.setText(sunit);
						// 雲行き
						TextView txtview_clouds = (TextView)newRow.findViewById(R.id.txt_weatherforecast3h_clouds);
						txtview_clouds.setText(scloudpercent);
						// 気圧
						TextView txtview_pressure = (TextView)newRow.findViewById(R.id.txt_weatherforecast3h_pressure);
						txtview_pressure.setText(spressure);
						// 気温
						TextView txtview_temperature = (TextView)newRow.findViewById(R.id.txt_weatherforecast3h_temperature);
						txtview_temperature.setText(stempereature);
						txtview_temperature.setTextColor(itempeaturecolor);
						txtview_temperature.setShadowLayer(shadow_param_temp.mfRadius, shadow_param_temp.mfDx, shadow_param_temp.mfDy, shadow_param_temp.mColor);
						TextView txtview_temperature_unit = (TextView)newRow.findViewById(R.id.txt_weatherforecast3h_temperature_unit);
						// The temperature unit label comes from the unit captured before posting.
						txtview_temperature_unit.setText(VoiceWeatherLib.GetTemperatureUnitText(fcontext,itempunit));
						// 湿度
						TextView txtview_humidity = (TextView)newRow.findViewById(R.id.txt_weatherforecast3h_humidity);
						txtview_humidity.setText(shumidity);
						txtview_humidity.setTextColor(ihumiditycolor);
						txtview_humidity.setShadowLayer(shadow_param_humidity.mfRadius, shadow_param_humidity.mfDx, shadow_param_humidity.mfDy, shadow_param_humidity.mColor);
						// 風向き
						TextView txtview_winddirection = (TextView)newRow.findViewById(R.id.txt_weatherforecast3h_winddirection);
						txtview_winddirection.setText(sdirect);
						// 風力
						TextView txtview_windspeed_unit = (TextView)newRow.findViewById(R.id.txt_weatherforecast3h_windspeed_unit);
						// The wind speed unit label also comes from the unit captured before
						// posting.
						txtview_windspeed_unit.setText(VoiceWeatherLib.GetWindSpeedUnitText(fcontext,iwindspeedunit));
						TextView txtview_windspeed = (TextView)newRow.findViewById(R.id.txt_weatherforecast3h_windspeed);
						txtview_windspeed.setText(sspeed);
						txtview_windspeed.setTextColor(ispeedcolor);
						txtview_windspeed.setShadowLayer(shadow_param_windspeed.mfRadius, shadow_param_windspeed.mfDx, shadow_param_windspeed.mfDy, shadow_param_windspeed.mColor);

						//----------------------------------------------------
						// タッチリスナーの登録
						LinearLayout ftableRow_Weather = (LinearLayout) newRow.findViewById(R.id.Row_WeatherForecast3H_Weather);
						// 行表示を画像、気温天気表示部分を同じとする。
						TableRow frow = (TableRow)newRow.findViewById(R.id.Row_WeatherForecast3H);
						//
						int fiBackGroundColor;
						// The night flag is carried from row to row by
						// checkDayOrNightFromIconName; a value of 1 gives the night background,
						// and anything else gives the day background.
						if (inightflg == 1) {
							fiBackGroundColor = VoiceWeatherLib.GetNightBackgroundColor(fcontext);
						} else {
							fiBackGroundColor = VoiceWeatherLib.GetDayBackgroundColor(fcontext);
						}
						frow.setBackgroundColor(fiBackGroundColor);
						// The highlight colour is copied into a final local so that the listeners
						// below can capture it.
						final int fiSelectedColor = colorhighlightend;
						// A list index, not a row position. At touch time it is looked up in
						// the copy this row was built from.
						final int fiDataId = i;
						// Pressing highlights both the weather cell and its icon. Releasing
						// requests speech of this row's data and restores the background. A
						// cancelled touch restores the background without speaking.
						ftableRow_Weather.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								int action = event.getAction();
								boolean flg = false;
								switch (action) {
									// Returning true on ACTION_DOWN is what makes Android deliver
									// the later UP and CANCEL events to this listener.
									case MotionEvent.ACTION_DOWN:
										v.setBackgroundColor(fiSelectedColor);
										fiv_Weather.setBackgroundColor(fiSelectedColor);
										flg = true;
										break;
									case MotionEvent.ACTION_UP:
										// 天気読み上げ要求を送信する。
										VoiceWeatherLib.WeatherDataClass datasubclass = table.get(fiDataId);
										SendSpeakWeatherForecast(datasubclass);
										v.setBackgroundColor(fiBackGroundColor);
										fiv_Weather.setBackgroundColor(fiBackGroundColor);
										flg = true;
										break;
									case MotionEvent.ACTION_CANCEL:
										v.setBackgroundColor(fiBackGroundColor);
										fiv_Weather.setBackgroundColor(fiBackGroundColor);
										flg = true;
										break;
									// Other actions, such as ACTION_MOVE, return false and leave
									// the colours unchanged.
									default:
										break;
								}
								return flg;
							}
						});
						//----------------------------------------------------
						// 画像にタッチリスナー追加
						fiv_Weather.setOnTouchListener(new View.OnTouchListener() {
							// Mirrors the cell listener for the icon, so touching either part of
							// the weather column behaves the same way.
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								int action = event.getAction();
								boolean flg = false;
								switch(action) {
									case MotionEvent.ACTION_DOWN:
										v.setBackgroundColor(fiSelectedColor);
										ftableRow_Weather.setBackgroundColor(fiSelectedColor);
										flg = true;
										break;
									case MotionEvent.ACTION_UP:
										// 天気読み上げ要求を送信する。
										VoiceWeatherLib.WeatherDataClass datasubclass = table.get(fiDataId);
										SendSpeakWeatherForecast(datasubclass);
										v.setBackgroundColor(fiBackGroundColor);
										ftableRow_Weather.setBackgroundColor(fiBackGroundColor);
										flg = true;
										break;
									case MotionEvent.ACTION_CANCEL:
										v.setBackgroundColor(fiBackGroundColor);
										ftableRow_Weather.setBackgroundColor(fiBackGroundColor);
										flg = true;
										break;
									default:
										break;
								}
								return flg;
							}
						});
					}
				}
			}
		});
		return;
	}
	//---------------------------------------------------------
	// 受け取った天気予報データをテーブルに格納する。
	//@param fContext		server側コンテキスト
	//@param fintent		受け取ったインテント
	//---------------------------------------------------------
	synchronized private void UpdatedWeatherForecast3HReceived(Context fContext, Intent fintent) {
		//Bundleクラスオブジェクトの収納データをList<>からクリア
		if (mWeatherForecast3HTable.size() > 0) {
			// The method is synchronized on the fragment. A list copy taken by the row builder
			// therefore sees either the old contents or the complete new ones.
			mWeatherForecast3HTable.clear();
		}
		//
		// メインデータクラスを取り出す。
		mWeatherForecast3HMain = VoiceWeatherLib.GetWeatherMainData(fintent);
		//
		// 各データをクラスに変換
		int count = fintent.getIntExtra("PARAM_WEATHERDATA_COUNT", 0);
		// Entries are read from keys "PARAM_WEATHERDATA_DATA_0" up to count-1. A missing count
		// gives 0 and an empty list, and null entries are skipped, so the list can be shorter than
		// count.
		for (int i=0; i<count; i++) {
			// インテント内天気ストラクチャからクラスに再変換
			VoiceWeatherLib.WeatherDataClass weatherdataclass =
					VoiceWeatherLib.GetWeatherData(fintent, "PARAM_WEATHERDATA_DATA_" + Integer.toString(i));
			//
			if (weatherdataclass != null) {
				//クラスをList<>に格納
				mWeatherForecast3HTable.add(weatherdataclass);
			}
		}
		return;
	}
	//---------------------------------------------------------
	// 時間表示形式が変わったときの再表示メソッド
	//@param fContext		server側コンテキスト
	//@param fiTimeFormat	時刻形式
	//---------------------------------------------------------
	synchronized void ReDisplayAfterTimeFormatChanged(final Context fContext, final int fiTimeFormat) {
		// Rewrites the time column from the text already shown, without rebuilding from data. The
		// rewrite only happens when the city-id view holds a real id.
		String text_none = this.getString(R.string.txt_Table_Data_None);
		//
		TextView tv_cityid = (TextView) mMainView.findViewById(R.id.tv_WeatherForecast3H_CityId);
		String str_cityid = tv_cityid.getText().toString().trim();
		if (!str_cityid.equalsIgnoreCase("") && !str_cityid.equalsIgnoreCase(text_none)) {
			//
			ViewGroup tableweathr = (ViewGroup) mMainView.findViewById(R.id.tableLayout_weatherlist);
			int rows = tableweathr.getChildCount();
			for (int i = 0; i < rows; i++) {
				TableRow tRow = (TableRow) tableweathr.getChildAt(i);
				//
				TextView txtview_time = (TextView) tRow.findViewById(R.id.txt_weatherforecast3h_time);
				String stime = txtview_time.getText().toString().trim();
				//
				stime = VoiceWeatherLib.convTimeWithTimeFormat(fContext, stime, fiTimeFormat);
				VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_time, stime);
			}
		}
	}
	//---------------------------------------------------------
	// 温度単位が変わったときの再表示メソッド
	//@param fContext		server側コンテキスト
	//@param fiUnit			単位
	//---------------------------------------------------------
	synchronized void ReDisplayAfterTempeatureUnitChanged(final Context fContext, final int fiUnit) {
		// Updates the temperature and unit text in each existing row, looking up the data by the
		// row's stored record number.
		String text_none = this.getString(R.string.txt_Table_Data_None);
		//
		TextView tv_cityid = (TextView) mMainView.findViewById(R.id.tv_WeatherForecast3H_CityId);
		String str_cityid = tv_cityid.getText().toString().trim();
		if (!str_cityid.equalsIgnoreCase("") && !str_cityid.equalsIgnoreCase(text_none)) {
			//
			// 現在の天気データクラス配列の行数を得る。
			int datarows = mWeatherForecast3HTable.size();
			//
			ViewGroup tableweathr = (ViewGroup) mMainView.findViewById(R.id.tableLayout_weatherlist);
			int rows = tableweathr.getChildCount();
			//
			String sunit = VoiceWeatherLib.GetTemperatureUnitText(fContext, fiUnit);
			//
			for (int i = 0; i < rows; i++) {
				TableRow tRow = (TableRow) tableweathr.getChildAt(i);
				// クラス配列のインデックスを得る。
				TextView txtview_recordno = (TextView) tRow.findViewById(R.id.txt_weatherforecast3h_record_no);
				String srecordnostr = txtview_recordno.getText().toString();
				// The record number written at build time maps this row back to its list entry.
				int irecordno = Integer.parseInt(srecordnostr);
				// 温度値を再設定する。
				String stemp = text_none;
				// A record number outside the list shows the "none" text. Example: a list of 5
				// entries with record number 7 gives "none".
				if (irecordno >= 0 && irecordno < datarows) {
					VoiceWeatherLib.WeatherDataClass updateddatasubclass = mWeatherForecast3HTable.get(irecordno);
					//
					// 気温を得る。
					stemp = VoiceWeatherLib.getTemeratureText(fContext, updateddatasubclass.mTemperature, fiUnit);
				}
				// 再表示
				TextView txtview_temperature = (TextView) tRow.findViewById(R.id.txt_weatherforecast3h_temperature);
				VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_temperature, stemp);
				TextView txtview_temperature_unit = (TextView) tRow.findViewById(R.id.txt_weatherforecast3h_temperature_unit);
				// Only the text and unit label change; the colour set at build time is kept.
				VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_temperature_unit, sunit);
			}
		}
	}
	//---------------------------------------------------------
	// 風力単位が変わったときの再表示メソッド
	//@param fContext		server側コンテキスト
	//@param fiUnit			単位
	//---------------------------------------------------------
	synchronized void ReDisplayAfterWindSpeedUnitChanged(final Context fContext, final int fiUnit) {
		// Same approach as the temperature redisplay, applied to the wind speed and its unit
		// label.
		String text_none = this.getString(R.string.txt_Table_Data_None);
		//
		TextView tv_cityid = (TextView) mMainView.findViewById(R.id.tv_WeatherForecast3H_CityId);
		String str_cityid = tv_cityid.getText().toString().trim();
		if (!str_cityid.equalsIgnoreCase("") && !str_cityid.equalsIgnoreCase(text_none)) {
			//
			// 現在の天気データクラス配列の行数を得る。
			int datarows = mWeatherForecast3HTable.size();
			//
			ViewGroup tableweathr = (ViewGroup) mMainView.findViewById(R.id.tableLayout_weatherlist);
			int rows = tableweathr.getChildCount();
			//
			String sunit = VoiceWeatherLib.GetWindSpeedUnitText(fContext, fiUnit);
			//
			for (int i = 0; i < rows; i++) {
				TableRow tRow = (TableRow) tableweathr.getChildAt(i);
				// クラス配列のインデックスを得る。
				TextView txtview_recordno = (TextView) tRow.findViewById(R.id.txt_weatherforecast3h_record_no);
				String srecordnostr = txtview_recordno.getText().toString();
				int irecordno = Integer.parseInt(srecordnostr);
				// 風力値を再設定する。
				String sspeed = text_none;
				// Out-of-range record numbers show the "none" text, as for temperature.
				if (irecordno >= 0 && irecordno < datarows) {
					VoiceWeatherLib.WeatherDataClass updateddatasubclass = mWeatherForecast3HTable.get(irecordno);
					//
					// 風力を得る。
					sspeed = VoiceWeatherLib.getWindSpeedText(fContext, updateddatasubclass.mWindSpeed, fiUnit);
				}
				// 風力、風力単位表示
				TextView txtview_windspeed = (TextView) tRow.findViewById(R.id.txt_weatherforecast3h_windspeed);
				VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_windspeed, sspeed);
				TextView txtview_windspeed_unit = (TextView) tRow.findViewById(R.id.txt_weatherforecast3h_windspeed_unit);
				VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_windspeed_unit, sunit);
			}
		}
	}
	//---------------------------------------------------------
	// 降水量単位が変わったときの再表示メソッド
	//@param fContext		server側コンテキスト
	//@param fiUnit			単位
	//---------------------------------------------------------
	synchronized void ReDisplayAfterPrecipitationAmountUnitChanged(final Context fContext, final int fiUnit) {
		// Same approach, applied to the rain and snow amounts and their shared unit label.
		String text_none = this.getString(R.string.txt_Table_Data_None);
		//
		TextView tv_cityid = (TextView) mMainView.findViewById(R.id.tv_WeatherForecast3H_CityId);
		String str_cityid = tv_cityid.getText().toString().trim();
		if (!str_cityid.equalsIgnoreCase("") && !str_cityid.equalsIgnoreCase(text_none)) {
			// 現在の天気データクラス配列の行数を得る。
			int datarows = mWeatherForecast3HTable.size();
			//
			ViewGroup tableweathr = (ViewGroup) mMainView.findViewById(R.id.tableLayout_weatherlist);
			int rows = tableweathr.getChildCount();
			//
			String sunit = VoiceWeatherLib.GetPrecipitationAmountUnitText(fContext, fiUnit);
			//
			for (int i = 0; i < rows; i++) {
				TableRow tRow = (TableRow) tableweathr.getChildAt(i);
				// クラス配列のインデックスを得る。
				TextView txtview_recordno = (TextView) tRow.findViewById(R.id.txt_weatherforecast3h_record_no);
				String srecordnostr = txtview_recordno.getText().toString();
				int irecordno = Integer.parseInt(srecordnostr);
				// 降雨、降雪量値を再設定する。
				String sRainstr = text_none;
				String sSnowstr = text_none;
				if (irecordno >= 0 && irecordno < datarows) {
					VoiceWeatherLib.WeatherDataClass updateddatasubclass = mWeatherForecast3HTable.get(irecordno);
					// 1hと3hを選択して表示する。
					int irain = VoiceWeatherLib.ChoiceRainShowValue(updateddatasubclass.mRain1h, updateddatasubclass.mRain3h);
					//
					sRainstr = VoiceWeatherLib.getRainSnowText(fContext, irain, fiUnit);
					int isnow = VoiceWeatherLib.ChoiceRainShowValue(updateddatasubclass.mSnow1h, updateddatasubclass.mSnow3h);
					//
					sSnowstr = VoiceWeatherLib.getRainSnowText(fContext, isnow, fiUnit);
				}
				// 再表示
				TextView txtview_rain = (TextView) tRow.findViewById(R.id.txt_weatherforecast3h_rain);
				// The colours set at build time are kept; only the text is replaced.
				VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_rain, sRainstr);
				TextView txtview_rain_unit = (TextView) tRow.findViewById(R.id.txt_weatherforecast3h_rain_unit);
				VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_rain_unit, sunit);
				TextView txtview_snow = (TextView) tRow.findViewById(R.id.txt_weatherforecast3h_snow);
				VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_snow, sSnowstr);
				TextView txtview_snow_unit = (TextView) tRow.findViewById(R.id.txt_weatherforecast3h_snow_unit);
				VoiceWeatherLib.SetTextStringByHandler(mHandler, txtview_snow_unit, sunit);
			}
		}
	}
	//---------------------------------------------------------
	// 天気予報読み上げリクエスト送信処理
	//@param fWeatherDataClass		Intentに収めるクラス
	//---------------------------------------------------------
	private void SendSpeakWeatherForecast(VoiceWeatherLib.WeatherDataClass fWeatherDataClass) {
		// Packs one data entry under the same count and key scheme that
		// UpdatedWeatherForecast3HReceived reads: count 1 and the key suffix 0.
		final Intent pingIntent = new Intent();
		pingIntent.setPackage(mContext.getPackageName());
		pingIntent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SPEAK_WEATHERFORECAST3H_WITHDATA");
		// 天気をIntent内に追加する。
		pingIntent.putExtra("PARAM_WEATHERDATA_COUNT", 1);
		pingIntent.putExtra("PARAM_WEATHERDATA_DATA_" + Integer.toString(0), fWeatherDataClass);
		//
		mContext.sendBroadcast(pingIntent);
		return;
	}
//***********************************************************************
	//
	private void SendFinishWaitSpinnerIntent() {
		// A package-scoped broadcast; this fragment's own receiver also lists this action and
		// dismisses its spinner when it arrives.
		final Intent intent = new Intent();
		intent.setPackage(mContext.getPackageName());
		intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
		mContext.sendBroadcast(intent);
	}
}
