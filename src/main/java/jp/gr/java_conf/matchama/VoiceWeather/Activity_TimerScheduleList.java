/*
 * Shows and edits ten voice-weather timer schedules, whose settings live in the
 * "VoiceWeather_Pref" preferences under keys ending in the slot number 0–9. onCreate registers a
 * broadcast receiver, builds two reusable confirmation dialogs, shows a wait spinner and starts a
 * worker thread that runs PrepareScheduleListProc. That method reads every slot, corrects
 * inconsistent stored flags, fills the per-slot view arrays and attaches the row and toggle
 * listeners. A tap or long tap stores its slot in mScheduleNo under miScheduleNoObjectLock, and
 * the dialog callbacks read it back from there. On/off changes are written to preferences and
 * announced with a package-scoped EVENT_SCHEDULE_TIMER_ONOFF broadcast. Incoming "setting changed"
 * or "setting cleared" broadcasts make SettingsChanged re-read one slot on a new thread and
 * refresh only that row.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Activity_TimerScheduleList extends AppCompatActivity {

    /**
     * One toggle per slot, indexed by slot number 0–9. It stays null until PrepareScheduleListProc
     * fills it on the preparation thread, and every listener and SettingsChanged index it by slot.
     */
    private ToggleButton[] mTb = null;

    /**
     * Per-slot text views, using the same slot-number indexing as mTb.
     */
    private TextView mTv_time[] = null;
    private TextView mTv_title[] = null;
    private TextView mTv_message[] = null;

    /**
     * Per-slot icon views; their images come from GetScheduleIcon.
     */
    private ImageView mIv_icon[] = null;

    /**
     * Loaded from "Pref_TimeFormat" in PrepareScheduleListProc. Only the value 12 selects the
     * AM/PM form in GetScheduleTitle; any other value gives a 24-hour hour.
     */
    private int mTimeFormat = 12;
    /**
     * Text colours that ListDisplayChange applies to a row's title and message.
     */
    private int mTextColor_On = Color.BLACK;
    private int mTextColor_Off = Color.GRAY;

    private Context mContext = null;
    /**
     * Bound to the main looper and passed to every VoiceWeatherLib view helper, because the row
     * updates are requested from worker threads.
     */
    private Handler mHandler = null;

    /**
     * Slot picked by the last row tap or long tap, read back by the positive button of whichever
     * dialog that tap opened. Always access it inside miScheduleNoObjectLock.
     */
    private int mScheduleNo;
    private Object miScheduleNoObjectLock = new Object();

    /**
     * Built once in onCreate and reused for every long tap; it confirms clearing one slot's
     * settings.
     */
    private AlertDialog mTimerSettingsClearAlartDialog = null;
    /**
     * Preparation worker; the thread sets this back to null itself when it finishes.
     */
    private Thread mPrepareScheduleThread = null;
    /**
     * Built once in onCreate; it asks whether to turn a running timer off before its settings
     * open.
     */
    private AlertDialog mTimerOffAlartDialog = null;

    /**
     * Spinner shown while the list loads and before the settings screen opens. It is dismissed
     * when EVENT_FINISH_WAITSPINNER reaches this activity's receiver.
     */
    private ProgressFragment mWaitProgressDialog = null;


    /**
     * Snapshot of one slot's stored settings. iScheduleType 1, 2 and 3 are the valid kinds, and -1
     * is the stored default for an unset slot. iWeatherFC3H_Time is used by type 2 with default
     * 99; iDailyForecastDate is used by type 3 with default 1.
     */
    public class TimerSchedulesTable {
        int  id;
        boolean bOnOff;
        int iScheduleType;
        int  iHour;
        int  iMinute;
        boolean  bMon;
        boolean  bTue;
        boolean  bWed;
        boolean  bThu;
        boolean  bFri;
        boolean  bSat;
        boolean  bSun;
        boolean  bHoliday;
        boolean  bExHoliday;
        int  iWeatherFC3H_Time;
        int  iDailyForecastDate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_timerschedulelist);

        mContext = this;

        mHandler = new Handler(Looper.getMainLooper());

        // The same receiver also handles the finish-spinner action, so any sender of that
        // broadcast closes this activity's spinner.
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SCHEDULESETTING_CHANGED");
        filter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SCHEDULESETTING_CLEARED");
        filter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        // Must stay paired with the unregisterReceiver call in onDestroy.
        VoiceWeatherLib.MyRegisterReceiver(mContext, ScheduleSettingEventReceiver, filter);

        mWaitProgressDialog = VoiceWeatherLib.MakeWaitSpinnerDialog(mContext);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The turn-off dialog's positive button reads the chosen slot and stores its on/off as
        // false. It then broadcasts the change, unchecks the toggle and opens that slot's
        // settings.
        String DialogTitle = getResources().getString( R.string.txt_Schedule_TimerOffDialog_Title );
        String DialogMessage = getResources().getString( R.string.txt_Schedule_TimerOffDialog_Message );
        String DialogPosButton =getResources().getString( R.string.txt_Yes );
        String DialogNegButton = getResources().getString( R.string.txt_No );
        AlertDialog.Builder TimerOffdialogBuilder = new AlertDialog.Builder(this);
        TimerOffdialogBuilder.setTitle(DialogTitle);
        TimerOffdialogBuilder.setMessage(DialogMessage);
        TimerOffdialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        TimerOffdialogBuilder.setPositiveButton(DialogPosButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sp = getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                int scheduleNo = 0;
                synchronized (miScheduleNoObjectLock) {
                    scheduleNo = mScheduleNo;
                }
                String Key = "Pref_Schedule_onoff_" + Integer.toString(scheduleNo);
                // commit writes synchronously, so the false value is stored before the on/off
                // broadcast below goes out.
                sp.edit().putBoolean(Key, false).commit();

                TimerOnOffChanged(scheduleNo, false);

                // The toggle was checked when this dialog opened. Unchecking it also fires the
                // listener set in PrepareScheduleListProc, which writes false again, sends a
                // second on/off broadcast and swaps the icon.
                mTb[scheduleNo].setChecked(false);

                CallScheduleSettingActivity(getApplicationContext(), scheduleNo);
            }
        });
        TimerOffdialogBuilder.setNegativeButton(DialogNegButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        TimerOffdialogBuilder.setCancelable(true);
        mTimerOffAlartDialog = TimerOffdialogBuilder.create();


        // The clear dialog's positive button wipes the slot's stored settings and switches it off.
        // It greys the row, then rebuilds the row text from the now-cleared preferences.
        DialogTitle = getResources().getString( R.string.txt_Schedule_TimerSettingsClearDialog_Title );
        DialogMessage = getResources().getString( R.string.txt_Schedule_TimerSettingsClearDialog_Message );
        DialogPosButton = getResources().getString( R.string.txt_Yes );
        DialogNegButton = getResources().getString( R.string.txt_No );
        AlertDialog.Builder TimerSettingsClearDialogBuilder = new AlertDialog.Builder(this);
        TimerSettingsClearDialogBuilder.setTitle(DialogTitle);
        TimerSettingsClearDialogBuilder.setMessage(DialogMessage);
        TimerSettingsClearDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        TimerSettingsClearDialogBuilder.setPositiveButton(DialogPosButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final int fiScheduleNo;
                synchronized (miScheduleNoObjectLock) {
                    fiScheduleNo = mScheduleNo;
                }
                // Slot numbers 0–9 map to themselves, so for slot 7 this gives 7 % 10 = 7.
                int tableNo = getTableNoFromScheduleNo(fiScheduleNo);

                VoiceWeatherLib.ClearTimerSettingsPreference(mContext, fiScheduleNo);

                SharedPreferences sp = mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                String Key = "Pref_Schedule_onoff_" + Integer.toString(fiScheduleNo);
                sp.edit().putBoolean(Key, false).commit();

                // Announce the slot as off before the views change, as the turn-off dialog does.
                TimerOnOffChanged(fiScheduleNo, false);

                VoiceWeatherLib.ToggleButtonCheckedHandler(mHandler, mTb[tableNo], false);

                // Greys the title and message; the time text keeps its colour.
                ListDisplayChange(tableNo, false);

                // The same two refreshes that EVENT_SCHEDULESETTING_CLEARED triggers. The "type"
                // key rebuilds time, title, icon and toggle state, and the "mon" key rebuilds the
                // repeat-day text.
                Thread sthread = new Thread( new Runnable() {
                    public void run() {
                        SettingsChanged(mContext, "Pref_Schedule_type_", fiScheduleNo);
                        SettingsChanged(mContext, "Pref_Schedule_mon_", fiScheduleNo);
                    }
                });
                sthread.start();

            }
        });
        TimerSettingsClearDialogBuilder.setNegativeButton(DialogNegButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        TimerSettingsClearDialogBuilder.setCancelable(true);
        mTimerSettingsClearAlartDialog = TimerSettingsClearDialogBuilder.create();


        // Shown before the worker starts, so the list is covered until loading ends.
        VoiceWeatherLib.ShowSpinnerDialog(this, mWaitProgressDialog);

        mPrepareScheduleThread = new Thread( new Runnable() {
            public void run() {
                // Gives this worker thread its own Looper before PrepareScheduleListProc runs;
                // loop() is never entered.
                Looper.prepare();

                PrepareScheduleListProc(mContext);

                // The spinner is dismissed directly and also through the finish broadcast.
                // PrepareScheduleListProc sends that broadcast too, so it goes out twice.
                VoiceWeatherLib.DismissSpinnerDialog(mWaitProgressDialog);
                SendFinishWaitSpinnerIntent();

                // The thread drops the activity's reference to itself once loading is done.
                if (mPrepareScheduleThread != null) {
                    mPrepareScheduleThread.interrupt();
                    mPrepareScheduleThread = null;
                }
            }
        });
        // Non-daemon, so an unfinished load keeps the process alive until it ends.
        mPrepareScheduleThread.setDaemon(false);
        mPrepareScheduleThread.start();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate.
        unregisterReceiver(ScheduleSettingEventReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // While the spinner is still up, VoiceWeatherLib.WaitForAWhileForWaitDialog is called
        // before the activity pauses.
        if (mWaitProgressDialog != null) {
            if (mWaitProgressDialog.isShowing()) {
                VoiceWeatherLib.WaitForAWhileForWaitDialog();
            }
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menu_timerschedulelist, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up navigation finishes and consumes the event. The add-holiday item starts its activity
        // with break, not return, so super still receives it.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            case R.id.menu_timerschdulelist_addholiday: {
                StartAdditionalHolidaysActivity();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the preparation thread. It loads ten slot snapshots, binds the view arrays, pushes
     * initial row contents through the handler helpers and attaches all listeners. It ends by
     * sending the finish-spinner broadcast.
     */
    private void PrepareScheduleListProc(Context context) {
        List<TimerSchedulesTable> timerschedules = new ArrayList<TimerSchedulesTable>();

        SharedPreferences sp = getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
        // Read before any titles are built, because GetScheduleTitle formats with it.
        mTimeFormat = sp.getInt("Pref_TimeFormat", 12);

        // Each key is a prefix plus the slot number, e.g. slot 3's hour is stored under
        // "Pref_Schedule_hour_3".
        for (int i=0; i<10; i++) {
            TimerSchedulesTable tstable = new TimerSchedulesTable();
            tstable.id = i;
            String no = Integer.toString(i);
            tstable.bOnOff = sp.getBoolean("Pref_Schedule_onoff_" + no, false);
            tstable.iScheduleType = sp.getInt("Pref_Schedule_type_" + no, -1);
            tstable.iHour = sp.getInt("Pref_Schedule_hour_" + no, 0);
            tstable.iMinute = sp.getInt("Pref_Schedule_minute_" + no, 0);
            tstable.bMon = sp.getBoolean("Pref_Schedule_mon_" + no, false);
            tstable.bTue = sp.getBoolean("Pref_Schedule_tue_" + no, false);
            tstable.bWed = sp.getBoolean("Pref_Schedule_wed_" + no, false);
            tstable.bThu = sp.getBoolean("Pref_Schedule_thu_" + no, false);
            tstable.bFri = sp.getBoolean("Pref_Schedule_fri_" + no, false);
            tstable.bSat = sp.getBoolean("Pref_Schedule_sat_" + no, false);
            tstable.bSun = sp.getBoolean("Pref_Schedule_sun_" + no, false);
            tstable.bHoliday = sp.getBoolean("Pref_Schedule_holiday_" + no, false);
            tstable.bExHoliday = sp.getBoolean("Pref_Schedule_exholiday_" + no, false);
            // Holiday and except-holiday cannot both be set. If both are stored, except-holiday
            // wins and holiday is cleared in memory and in storage.
            if ((tstable.bHoliday)&&(tstable.bExHoliday)) {
                tstable.bHoliday = false;
                String key = "Pref_Schedule_holiday_" + no;
                sp.edit().putBoolean(key, false).commit();
            }
            // Default 99 gives GetScheduleTitle no time suffix; default 1 maps to the tomorrow
            // label.
            tstable.iWeatherFC3H_Time = sp.getInt("Pref_Schedule_weatherfc3h_time_" + no, 99);
            tstable.iDailyForecastDate = sp.getInt("Pref_Schedule_dailyforecast_date_" + no, 1);
            timerschedules.add(tstable);
        }

        // Views are fetched by fixed IDs so that array index equals slot number. The listeners,
        // getScheduleNoFromToggleButton and SettingsChanged rely on that match.
        mTb = new ToggleButton[10];
        mTb[0] = (ToggleButton)findViewById(R.id.tb_schedule_0);
        mTb[1] = (ToggleButton)findViewById(R.id.tb_schedule_1);
        mTb[2] = (ToggleButton)findViewById(R.id.tb_schedule_2);
        mTb[3] = (ToggleButton)findViewById(R.id.tb_schedule_3);
        mTb[4] = (ToggleButton)findViewById(R.id.tb_schedule_4);
        mTb[5] = (ToggleButton)findViewById(R.id.tb_schedule_5);
        mTb[6] = (ToggleButton)findViewById(R.id.tb_schedule_6);
        mTb[7] = (ToggleButton)findViewById(R.id.tb_schedule_7);
        mTb[8] = (ToggleButton)findViewById(R.id.tb_schedule_8);
        mTb[9] = (ToggleButton)findViewById(R.id.tb_schedule_9);

        mTv_time = new TextView[10];
        mTv_time[0] = (TextView)findViewById(R.id.tv_schedule_0_time);
        mTv_time[1] = (TextView)findViewById(R.id.tv_schedule_1_time);
        mTv_time[2] = (TextView)findViewById(R.id.tv_schedule_2_time);
        mTv_time[3] = (TextView)findViewById(R.id.tv_schedule_3_time);
        mTv_time[4] = (TextView)findViewById(R.id.tv_schedule_4_time);
        mTv_time[5] = (TextView)findViewById(R.id.tv_schedule_5_time);
        mTv_time[6] = (TextView)findViewById(R.id.tv_schedule_6_time);
        mTv_time[7] = (TextView)findViewById(R.id.tv_schedule_7_time);
        mTv_time[8] = (TextView)findViewById(R.id.tv_schedule_8_time);
        mTv_time[9] = (TextView)findViewById(R.id.tv_schedule_9_time);

        mTv_title = new TextView[10];
        mTv_title[0] = (TextView)findViewById(R.id.tv_schedule_0_title);
        mTv_title[1] = (TextView)findViewById(R.id.tv_schedule_1_title);
        mTv_title[2] = (TextView)findViewById(R.id.tv_schedule_2_title);
        mTv_title[3] = (TextView)findViewById(R.id.tv_schedule_3_title);
        mTv_title[4] = (TextView)findViewById(R.id.tv_schedule_4_title);
        mTv_title[5] = (TextView)findViewById(R.id.tv_schedule_5_title);
        mTv_title[6] = (TextView)findViewById(R.id.tv_schedule_6_title);
        mTv_title[7] = (TextView)findViewById(R.id.tv_schedule_7_title);
        mTv_title[8] = (TextView)findViewById(R.id.tv_schedule_8_title);
        mTv_title[9] = (TextView)findViewById(R.id.tv_schedule_9_title);

        mTv_message = new TextView[10];
        mTv_message[0] = (TextView)findViewById(R.id.tv_schedule_0_message);
        mTv_message[1] = (TextView)findViewById(R.id.tv_schedule_1_message);
        mTv_message[2] = (TextView)findViewById(R.id.tv_schedule_2_message);
        mTv_message[3] = (TextView)findViewById(R.id.tv_schedule_3_message);
        mTv_message[4] = (TextView)findViewById(R.id.tv_schedule_4_message);
        mTv_message[5] = (TextView)findViewById(R.id.tv_schedule_5_message);
        mTv_message[6] = (TextView)findViewById(R.id.tv_schedule_6_message);
        mTv_message[7] = (TextView)findViewById(R.id.tv_schedule_7_message);
        mTv_message[8] = (TextView)findViewById(R.id.tv_schedule_8_message);
        mTv_message[9] = (TextView)findViewById(R.id.tv_schedule_9_message);

        mIv_icon = new ImageView[10];
        mIv_icon[0] = (ImageView)findViewById(R.id.iv_schedule_0_icon);
        mIv_icon[1] = (ImageView)findViewById(R.id.iv_schedule_1_icon);
        mIv_icon[2] = (ImageView)findViewById(R.id.iv_schedule_2_icon);
        mIv_icon[3] = (ImageView)findViewById(R.id.iv_schedule_3_icon);
        mIv_icon[4] = (ImageView)findViewById(R.id.iv_schedule_4_icon);
        mIv_icon[5] = (ImageView)findViewById(R.id.iv_schedule_5_icon);
        mIv_icon[6] = (ImageView)findViewById(R.id.iv_schedule_6_icon);
        mIv_icon[7] = (ImageView)findViewById(R.id.iv_schedule_7_icon);
        mIv_icon[8] = (ImageView)findViewById(R.id.iv_schedule_8_icon);
        mIv_icon[9] = (ImageView)findViewById(R.id.iv_schedule_9_icon);

        for (int i=0; i<timerschedules.size(); i++) {
            TimerSchedulesTable tsTable = timerschedules.get(i);

            ToggleButton tb = mTb[i];
            // Only types 1–3 can run. Any other type, including unset -1, has its stored on/off
            // forced to false and its toggle disabled, so an "on" flag never survives without a
            // valid type.
            if ((tsTable.iScheduleType == 1)||
                    (tsTable.iScheduleType == 2)||
                    (tsTable.iScheduleType == 3)) {
                VoiceWeatherLib.ToggleButtonCheckedHandler(mHandler, tb, tsTable.bOnOff);
                VoiceWeatherLib.ToggleButtonEnabledHandler(mHandler, tb, true);
            } else {
                tsTable.bOnOff = false;
                String key = "Pref_Schedule_onoff_" + Integer.toString(i);
                sp.edit().putBoolean(key, false).commit();

                VoiceWeatherLib.ToggleButtonCheckedHandler(mHandler, tb, false);
                VoiceWeatherLib.ToggleButtonEnabledHandler(mHandler, tb, false);
            }
            // Hour 7, minute 5 becomes "07:05 - ".
            String strTime = GetScheduleTime(this, tsTable.iHour, tsTable.iMinute);
            VoiceWeatherLib.SetTextStringByHandler(mHandler, mTv_time[i], strTime);
            String strTitle;
            // Type 3 titles use the day offset; every other type uses the 3-hour forecast time.
            int ftime = 99;
            if (tsTable.iScheduleType == 3) {
                ftime = tsTable.iDailyForecastDate;
            } else {
                ftime = tsTable.iWeatherFC3H_Time;
            }
            strTitle = GetScheduleTitle(this, tsTable.iScheduleType, ftime);
            VoiceWeatherLib.SetTextStringByHandler(mHandler, mTv_title[i], strTitle);
            String strMessage = "";
            // Builds the repeat text from the nine day flags after the holiday correction above.
            strMessage = VoiceWeatherLib.getRepeatDayOfTheWeekString(getApplicationContext(), tsTable.bMon, tsTable.bTue, tsTable.bWed, tsTable.bThu, tsTable.bFri, tsTable.bSat, tsTable.bSun, tsTable.bHoliday, tsTable.bExHoliday);
            VoiceWeatherLib.SetTextStringByHandler(mHandler, mTv_message[i], strMessage);
            // The icon reflects the forced on/off value, so disabled slots show the no-schedule or
            // off icon.
            int iconId = GetScheduleIcon(this, tsTable.iScheduleType, tsTable.bOnOff);
            VoiceWeatherLib.SetImageResourceByHandler(mHandler, mIv_icon[i], iconId);
        }


        // Row containers are only looked up here to attach listeners.
        LinearLayout llSchedule[] = new LinearLayout[10];
        llSchedule[0] = (LinearLayout)findViewById(R.id.ll_schedule_0);
        llSchedule[1] = (LinearLayout)findViewById(R.id.ll_schedule_1);
        llSchedule[2] = (LinearLayout)findViewById(R.id.ll_schedule_2);
        llSchedule[3] = (LinearLayout)findViewById(R.id.ll_schedule_3);
        llSchedule[4] = (LinearLayout)findViewById(R.id.ll_schedule_4);
        llSchedule[5] = (LinearLayout)findViewById(R.id.ll_schedule_5);
        llSchedule[6] = (LinearLayout)findViewById(R.id.ll_schedule_6);
        llSchedule[7] = (LinearLayout)findViewById(R.id.ll_schedule_7);
        llSchedule[8] = (LinearLayout)findViewById(R.id.ll_schedule_8);
        llSchedule[9] = (LinearLayout)findViewById(R.id.ll_schedule_9);

        for (int i=0;i<10;i++) {
            // Final copy so each listener keeps its own slot number.
            final int iScheduleNo = i;
            llSchedule[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A slot that is on must be turned off first, through the confirm dialog,
                    // before its settings open. An off slot opens its settings directly.
                    boolean bOnOffState = mTb[iScheduleNo].isChecked();
                    if (bOnOffState) {
                        synchronized (miScheduleNoObjectLock) {
                            mScheduleNo = iScheduleNo;
                        }
                        mTimerOffAlartDialog.show();
                    } else {
                        CallScheduleSettingActivity(getApplicationContext(), iScheduleNo);
                    }
                }
            });

            // Long tap asks to clear the slot. Returning true consumes the event so no tap follows
            // it.
            llSchedule[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    synchronized (miScheduleNoObjectLock) {
                        mScheduleNo = iScheduleNo;
                    }
                    mTimerSettingsClearAlartDialog.show();
                    return true;
                }
            });
        }

        for (int i=0; i<10; i++) {
            mTb[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Recovers the slot by identity search over mTb; the result is -1 if the
                    // button is not one of the ten.
                    int tableNo = getScheduleNoFromToggleButton(buttonView);
                    SharedPreferences sp = getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                    int scheduleType = sp.getInt("Pref_Schedule_type_" + Integer.toString(tableNo), -1);
                    // The toast only warns. The chosen state is still stored, broadcast and
                    // reflected in the icon below.
                    if (scheduleType == -1) {
                        Toast.makeText(getApplicationContext(), R.string.msg_Schedule_Doesnt_Set_Type, Toast.LENGTH_LONG).show();
                    }

                    String key = "Pref_Schedule_onoff_" + Integer.toString(tableNo);
                    sp.edit().putBoolean(key, isChecked).commit();

                    TimerOnOffChanged(tableNo, isChecked);

                    // Icon uses the new checked state, with the no-schedule icon when the type is
                    // unset.
                    int iconId = GetScheduleIcon(getApplicationContext(), scheduleType, isChecked);
                    ImageView iView = mIv_icon[tableNo];
                    VoiceWeatherLib.SetImageResourceByHandler(mHandler, iView, iconId);
                }
            });
        }
        // Lets the receiver dismiss the spinner once all rows are bound.
        SendFinishWaitSpinnerIntent();
    }

    /**
     * Picks the on or off colour for the slot's title and message; the time and icon are left
     * alone.
     */
    private void ListDisplayChange(int tableNo, boolean bOnOff) {
        if (bOnOff) {
            VoiceWeatherLib.TextViewSetTextColorhandler(mHandler, mTv_title[tableNo], mTextColor_On);
            VoiceWeatherLib.TextViewSetTextColorhandler(mHandler, mTv_message[tableNo], mTextColor_On);
        } else {
            VoiceWeatherLib.TextViewSetTextColorhandler(mHandler, mTv_title[tableNo], mTextColor_Off);
            VoiceWeatherLib.TextViewSetTextColorhandler(mHandler, mTv_message[tableNo], mTextColor_Off);
        }
    }

    /**
     * Announces a slot's new on/off state. setPackage limits delivery to receivers in this app's
     * package. The extras carry the slot number and the boolean state.
     */
    private void TimerOnOffChanged(int scheduleNo, boolean scheduleState ) {
        final String EVENT_SCHEDULE_TIMER_ONOFF = "jp.gr.java_conf.matchama.VoiceWeather.EVENT_SCHEDULE_TIMER_ONOFF";
        final String PARAM_SCHEDULE_NO = "PARAM_SCHEDULE_NO";
        final String PARAM_SCHEDULE_STATE = "PARAM_SCHEDULE_STATE";

        Intent intent = new Intent();
        intent.setPackage(this.getPackageName());
        intent.setAction(EVENT_SCHEDULE_TIMER_ONOFF);

        intent.putExtra(PARAM_SCHEDULE_NO, scheduleNo);
        intent.putExtra(PARAM_SCHEDULE_STATE, scheduleState);
        sendBroadcast(intent);
    }

    private void CallScheduleSettingActivity(Context context, int no) {
        // The spinner covers the switch to the settings screen. It closes when
        // EVENT_FINISH_WAITSPINNER next arrives, and onPause waits on it while it shows.
        VoiceWeatherLib.ShowSpinnerDialog(this, mWaitProgressDialog);

        Intent intent = new Intent(context, Activity_TimerScheduleSettings.class);
        // The settings activity reads the slot from "PARAM_SCHEDULE_NO", the same extra name the
        // incoming broadcasts use.
        intent.putExtra("PARAM_SCHEDULE_NO", no);
        startActivity(intent);
    }

    /**
     * Folds a number into 0–9 with %. Java keeps the sign of the dividend, so 23 gives 3 while -3
     * gives -3, which is then raised to 0.
     */
    private int getTableNoFromScheduleNo(int scheduleNo) {
        int ret = scheduleNo % 10;
        if (ret < 0) {
            ret = 0;
        } else if (ret > 9) {
            ret = 9;
        }

        return ret;
    }

    /**
     * Re-reads one slot from preferences and refreshes only the views the given key prefix
     * affects. Matching is case-insensitive against bare prefixes such as "Pref_Schedule_mon_".
     * Slot numbers below 0 or above 10 return before any view is touched.
     */
    private void SettingsChanged(Context context, String strKey, int tableNo) {
        if ((tableNo < 0) || (tableNo > 10)) {
            return;
        }

        TextView tvTime = mTv_time[tableNo];
        TextView tvTitle = mTv_title[tableNo];
        TextView tvMessage = mTv_message[tableNo];

        ImageView ivIcon = mIv_icon[tableNo];

        ToggleButton tb = mTb[tableNo];

        int scheduleType;
        String title = "";
        String time = "";
        String message = "";
        String strNo = Integer.toString(tableNo);

        SharedPreferences sp = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

        // Any of these four keys rebuilds time, title, icon and toggle enablement together, since
        // they all feed the same row texts. A key in none of the three branches, such as the
        // minute key, leaves the row unchanged.
        if ((strKey.equalsIgnoreCase("Pref_Schedule_type_"))||
                (strKey.equalsIgnoreCase("Pref_Schedule_hour_"))||
                (strKey.equalsIgnoreCase("Pref_Schedule_weatherfc3h_time_"))||
                (strKey.equalsIgnoreCase("Pref_Schedule_dailyforecast_date_"))) {
            scheduleType = sp.getInt("Pref_Schedule_type_" + strNo, -1);
            int hour = sp.getInt("Pref_Schedule_hour_" + strNo, 0);
            int minute = sp.getInt("Pref_Schedule_minute_" + strNo, 0);

            time = GetScheduleTime(context, hour, minute);
            VoiceWeatherLib.SetTextStringByHandler(mHandler, tvTime, time);

            int ftime = 99;
            if (scheduleType == 3) {
                ftime = sp.getInt("Pref_Schedule_dailyforecast_date_" + strNo, 1);
            } else {
                ftime = sp.getInt("Pref_Schedule_weatherfc3h_time_" + strNo, 99);
            }

            title = GetScheduleTitle(context, scheduleType, ftime);
            VoiceWeatherLib.SetTextStringByHandler(mHandler, tvTitle, title);

            boolean bState = sp.getBoolean("Pref_Schedule_onoff_" + strNo, false);
            int iconId = GetScheduleIcon(context, scheduleType, bState);
            VoiceWeatherLib.SetImageResourceByHandler(mHandler, ivIcon, iconId);

            // Same validity rule as PrepareScheduleListProc. A valid type only re-enables the
            // toggle and leaves its checked state as it is, while an invalid one forces it off and
            // disabled.
            if ((scheduleType == 1)||
                    (scheduleType == 2)||
                    (scheduleType == 3)) {
                VoiceWeatherLib.ToggleButtonEnabledHandler(mHandler, tb, true);
            } else {
                String key = "Pref_Schedule_onoff_" + strNo;
                sp.edit().putBoolean(key, false).commit();
                VoiceWeatherLib.ToggleButtonCheckedHandler(mHandler, tb, false);
                VoiceWeatherLib.ToggleButtonEnabledHandler(mHandler, tb, false);
            }
        } else if (strKey.equalsIgnoreCase("Pref_Schedule_mon_")) {
            boolean Mon, Tue, Wed, Thu, Fri, Sat, Sun, Hol, ExHol;
            Mon = sp.getBoolean("Pref_Schedule_mon_" + strNo, false);
            Tue = sp.getBoolean("Pref_Schedule_tue_" + strNo, false);
            Wed = sp.getBoolean("Pref_Schedule_wed_" + strNo, false);
            Thu = sp.getBoolean("Pref_Schedule_thu_" + strNo, false);
            Fri = sp.getBoolean("Pref_Schedule_fri_" + strNo, false);
            Sat = sp.getBoolean("Pref_Schedule_sat_" + strNo, false);
            Sun = sp.getBoolean("Pref_Schedule_sun_" + strNo, false);
            Hol = sp.getBoolean("Pref_Schedule_holiday_" + strNo, false);
            ExHol = sp.getBoolean("Pref_Schedule_exholiday_" + strNo, false);
            if ((Hol)&&(ExHol)) {
                Hol = false;
                String key = "Pref_Schedule_holiday_" + strNo;
                sp.edit().putBoolean(key, false).commit();
            }
            message = VoiceWeatherLib.getRepeatDayOfTheWeekString(context, Mon, Tue, Wed, Thu, Fri, Sat, Sun, Hol, ExHol);
            VoiceWeatherLib.SetTextStringByHandler(mHandler, tvMessage, message);
        } else if (strKey.equalsIgnoreCase("Pref_Schedule_onoff_")) {
            boolean state = sp.getBoolean("Pref_Schedule_onoff_" + strNo, false);
            VoiceWeatherLib.ToggleButtonCheckedHandler(mHandler, tb, state);
            scheduleType = sp.getInt("Pref_Schedule_type_" + strNo, -1);
            int iconId = GetScheduleIcon(context, scheduleType, state);
            VoiceWeatherLib.SetImageResourceByHandler(mHandler, ivIcon, iconId);
        }
    }

    /**
     * Maps a schedule type and its time or day value to the row title. Types outside 1–3 get the
     * no-schedule text.
     */
    private String GetScheduleTitle(Context context, int scheduleType, int ftime) {
        String pstr = "";
        String title;
        switch (scheduleType) {
            default: {
                title = context.getString(R.string.txt_Schedule_NoSchedule);
                break;
            }
            case 1: {
                title = context.getString(R.string.txt_Schedule_Speak_CurrentWeather);
                break;
            }
            case 2: {
                String forecast = context.getString(R.string.txt_Schedule_Speak_WeatherForecast3H);
                // Only hours that are multiples of 3 in 0–21 get a suffix, so the default 99
                // leaves the plain forecast text.
                if ((ftime == 0)||(ftime == 3)||(ftime==6)||
                        (ftime == 9)||(ftime==12)||(ftime==15)||
                        (ftime == 18)||(ftime==21))
                {
                    // In 12-hour mode 15 becomes the PM string plus " 3:00", giving " (PM3:00)" if
                    // that string is "PM". Noon, 12, becomes PM with hour 0. In 24-hour mode 15
                    // gives " (15:00)".
                    if (mTimeFormat == 12) {
                        int iChangeTime = ftime;
                        if (iChangeTime >= 12) {
                            pstr = context.getString(R.string.txt_PM);
                            iChangeTime = iChangeTime - 12;
                        } else {
                            pstr = context.getString(R.string.txt_AM);
                        }
                        pstr = String.format(Locale.US, " (%s%d:%02d)",
                                pstr, iChangeTime, 0);
                    } else {
                        pstr = String.format(Locale.US, " (%d:%02d)",
                                ftime, 0);
                    }
                }
                title = String.format("%s%s", forecast, pstr);
                break;
            }
            case 3: {
                String forecast = context.getString(R.string.txt_Schedule_Speak_DailyForecast);
                // Day offsets 1, 2 and 3 pick the tomorrow, day-after and three-days-later labels.
                // Any other value, including 0, falls to today.
                switch (ftime) {
                    case 1: {
                        pstr = context.getString(R.string.txt_List_DailyDorecast_Date_Tomorrow);
                        break;
                    }
                    case 2: {
                        pstr = context.getString(R.string.txt_List_DailyDorecast_Date_DayAfterTomorrow);
                        break;
                    }
                    case 3: {
                        pstr = context.getString(R.string.txt_List_DailyDorecast_Date_ThreeDaysLater);
                        break;
                    }
                    default: {
                        pstr = context.getString(R.string.txt_List_DailyDorecast_Date_Today);
                    }
                }
                title = String.format("%s(%s)", forecast, pstr);
                break;
            }
        }
        return title;
    }

    private String GetScheduleTime(Context context, int Hour, int Minute) {
        // Zero-padded hour and minute with a trailing " - " that separates the time from the title
        // in the row.
        return String.format(Locale.US, "%02d:%02d - ", Hour, Minute);
    }

    private int getScheduleNoFromToggleButton(CompoundButton button) {
        int result = -1;
        for (int i=0;i<10;i++) {
            // Compares references, not IDs, so only the exact toggle instances in mTb match.
            if(mTb[i] == button) {
                result = i;
                break;
            }
        }
        return result;
    }

    void StartAdditionalHolidaysActivity() {
        Intent intent = new Intent(mContext, Activity_AdditionalHolidays.class);
        startActivity(intent);
    }

    /**
     * Package-scoped broadcast; this activity's own receiver handles it by closing the spinner.
     */
    private void SendFinishWaitSpinnerIntent() {
        final String EVENT_FINISH_WAITSPINNER = "jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER";

        Intent intent = new Intent();
        intent.setPackage(this.getPackageName());
        intent.setAction(EVENT_FINISH_WAITSPINNER);
        sendBroadcast(intent);
    }

    /**
     * Dispatches the three registered actions. Setting changes run SettingsChanged on new threads
     * so the preference reads happen off the receiver call. A missing "PARAM_SCHEDULE_NO" extra
     * falls back to slot 0.
     */
    private BroadcastReceiver ScheduleSettingEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context fcontext, Intent intent) {
            final String EVENT_SCHEDULESETTING_CHANGED = "jp.gr.java_conf.matchama.VoiceWeather.EVENT_SCHEDULESETTING_CHANGED";
            final String EVENT_SCHEDULESETTING_CLEARED = "jp.gr.java_conf.matchama.VoiceWeather.EVENT_SCHEDULESETTING_CLEARED";
            final String EVENT_FINISH_WAITSPINNER = "jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER";

            if (EVENT_SCHEDULESETTING_CHANGED.equals(intent.getAction())) {

                // Name of the changed preference prefix, passed straight to SettingsChanged as the
                // key that selects which row parts to refresh.
                final String strPrefKey = intent.getStringExtra("PARAM_SCHEDULESETTINGS_NAME");
                final int iScheduleNo = intent.getIntExtra("PARAM_SCHEDULE_NO", 0);

                Thread sthread = new Thread(new Runnable() {
                    public void run() {
                        SettingsChanged(fcontext,  strPrefKey, iScheduleNo);
                    }
                });
                sthread.start();
            } else if (EVENT_SCHEDULESETTING_CLEARED.equals(intent.getAction())) {
                // A cleared slot needs both refreshes, because clearing touches the type and the
                // day flags.
                final int iScheduleNo = intent.getIntExtra("PARAM_SCHEDULE_NO", 0);

                Thread sthread = new Thread(new Runnable() {
                    public void run() {
                        SettingsChanged(fcontext, "Pref_Schedule_type_", iScheduleNo);
                        SettingsChanged(fcontext,  "Pref_Schedule_mon_", iScheduleNo);
                    }
                });
                sthread.start();
            }
            else if (EVENT_FINISH_WAITSPINNER.equals(intent.getAction())) {
                VoiceWeatherLib.DismissSpinnerDialog(mWaitProgressDialog);
            }
        }
    };

    /**
     * Static, so other code can pick the same icon without an activity instance. Types 1–3 each
     * have an on and an off drawable chosen by bState. Any other type gets the no-schedule icon
     * whatever the state.
     */
    static int GetScheduleIcon(Context context, int scheduleType, boolean bState) {
        int icon;
        switch (scheduleType) {
            default: {
                icon = R.drawable.ic_schedule_noset;
                break;
            }
            case 1: {
                if (bState) {
                    icon = R.drawable.ic_timerschedule_speakcurrentweather_on;
                } else {
                    icon = R.drawable.ic_timerschedule_speakcurrentweather_off;
                }
                break;
            }
            case 2: {
                if (bState) {
                    icon = R.drawable.ic_timerschedule_speakweatherforecast3h_on;
                } else {
                    icon = R.drawable.ic_timerschedule_speakweatherforecast3h_off;
                }
                break;
            }
            case 3: {
                if (bState) {
                    icon = R.drawable.ic_timerschedule_speakdailyforecast_on;
                } else {
                    icon = R.drawable.ic_timerschedule_speakdailyforecast_off;
                }
                break;
            }
        }
        return icon;
    }
}
