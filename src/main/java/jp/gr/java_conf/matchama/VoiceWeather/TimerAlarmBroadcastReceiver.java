/*
 * Handles the app's two timer broadcasts: a schedule alarm carrying a slot number from 0 to 9, and
 * a weather-refresh alarm. Each kind runs on a new thread that prepares a Looper. The refresh path
 * starts VoiceWeatherService with trigger 2. The schedule path reads the slot's settings from
 * VoiceWeather_Pref and decides from the weekday and holiday flags whether the slot applies today.
 * It then refreshes or clears the slot's on/off state and starts the service with a trigger taken
 * from the slot's action type. A local wake lock covers onReceive, and a second lock held in a
 * field covers the schedule thread.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;

import java.util.Calendar;
import java.util.Date;

/**
 * 音声天気アラーム受信用
 */
public class TimerAlarmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Lock for the schedule thread. WakeUpCPUPowerOn creates it on demand, and ReleaseCPUPowerOn
     * releases it and sets it back to null, so the next run builds a fresh one.
     */
    private PowerManager.WakeLock mPmWakeLock = null;
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock waklock = null;
        if (pm != null) {
            waklock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoiceWeather:TimerAlarmWakeLock");
            // The timeout caps the hold at 30 minutes even if no release happens.
            waklock.acquire(30 * 60 * 1000L /*30 minutes*/);
        }

        if (action.equals("jp.gr.java_conf.matchama.VoiceWeather.EVENT_TIMER_SCHEDULE")) {
            int iScheduleNo = intent.getIntExtra("PARAM_SCHEDULE_NO", -1);
            // Slot numbers outside 0 to 9 are dropped after the lock is released; this includes
            // the -1 default used when the extra is missing.
            if ((iScheduleNo >= 0) && (iScheduleNo < 10)) {
                new Thread(new Runnable() {
                    public void run() {
                        // onReceive returns without waiting, so each job runs on its own thread
                        // and prepares a Looper for that thread first.
                        Looper.prepare();

                        RunScheduleTimerThread(context, iScheduleNo);
                    }
                }).start();
            } else {
                if (waklock != null) {
                    if (waklock.isHeld()) {
                        waklock.release();
                    }
                }
                return;
            }
        } else if (action.equals("jp.gr.java_conf.matchama.VoiceWeather.EVENT_TIMER_UPDATEWEATHERINFO")) {
            new Thread(new Runnable() {
                public void run() {
                    Looper.prepare();

                    RunUpdateWeatherInfoThread(context);
                }
            }).start();
        }
        // The receiver's own lock is released once the thread has started. From then on the
        // schedule work relies on the field lock that RunScheduleTimerThread acquires.
        if (waklock != null) {
            if (waklock.isHeld()) {
                waklock.release();
            }
        }
    }

    /**
     * 天気情報更新用スレッド
     */
    private void RunUpdateWeatherInfoThread(Context context) {
        Intent intent = new Intent(context, VoiceWeatherService.class);
        intent.putExtra("PARAM_SERVICE_TRIGGER", 2);
        // From S onward the service is started through an immutable PendingIntent with request
        // code 20000. From O a foreground start is used, and before O a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent pendingIntent = PendingIntent.getService(context, 20000, intent, PendingIntent.FLAG_IMMUTABLE);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * CPUのスリープを抑止し、スケジュールの設定状態を見て、実行とON/OFF状態の更新を行う
     * @param context
     * @param iScheduleNo
     */
    private void RunScheduleTimerThread(Context context, int iScheduleNo) {
        boolean isOneShot = false;
        boolean isSchedule = false;
        // The field lock is taken first. Both the early return below and the normal end release
        // it.
        WakeUpCPUPowerOn(context);

        // 指定スケジュール有効かどうかを判断する
        SharedPreferences pref = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
        String stiSchedule = Integer.toString(iScheduleNo);
        if (!pref.getBoolean("Pref_Schedule_onoff_" + stiSchedule, false)) {
            ReleaseCPUPowerOn();
            return;
        }

        // 祝日機能用ロケールの指定 (JP以外は外国の祝日として扱う)
        String strLocale = pref.getString("Pref_Holidaylocale", VoiceWeatherLib.getDefaultLocaleCode());
        int iForeignHoliday = 0;
        if (strLocale != null) {
            if (!strLocale.equalsIgnoreCase("JP")) {
                iForeignHoliday = 1;
            }
        }
        boolean isMon = pref.getBoolean("Pref_Schedule_mon_" + stiSchedule, false);
        boolean isTue = pref.getBoolean("Pref_Schedule_tue_" + stiSchedule, false);
        boolean isWed = pref.getBoolean("Pref_Schedule_wed_" + stiSchedule, false);
        boolean isThu = pref.getBoolean("Pref_Schedule_thu_" + stiSchedule, false);
        boolean isFri = pref.getBoolean("Pref_Schedule_fri_" + stiSchedule, false);
        boolean isSat = pref.getBoolean("Pref_Schedule_sat_" + stiSchedule, false);
        boolean isSun = pref.getBoolean("Pref_Schedule_sun_" + stiSchedule, false);
        boolean isHoliday = pref.getBoolean("Pref_Schedule_holiday_" + stiSchedule, false);
        boolean isExceptHoliday = pref.getBoolean("Pref_Schedule_exholiday_" + stiSchedule, false);
        // When both flags are set, the holiday flag wins, so an included holiday is never excluded
        // again afterwards.
        if (isHoliday && isExceptHoliday) {
            isExceptHoliday = false;
        }

        // 曜日設定が全て無効なら一回限りのスケジュールとして実行し、実行後にOFFにする
        if (!isMon && !isTue && !isWed && !isThu && !isFri && !isSat && !isSun && !isHoliday) {
            isOneShot = true;
            isSchedule = true;      // 曜日設定なしはいつでも有効
        } else {
            // 曜日判定による条件判断
            Date date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Example: on a Wednesday with only isWed set, isSchedule becomes true. If
            // isExceptHoliday is also set and Holidays.isHoliday reports the day as a holiday, the
            // check further down turns it back to false.
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    if (isSun) {
                        isSchedule = true;
                    }
                    break;
                case Calendar.MONDAY:
                    if (isMon) {
                        isSchedule = true;
                    }
                    break;
                case Calendar.TUESDAY:
                    if (isTue) {
                        isSchedule = true;
                    }
                    break;
                case Calendar.WEDNESDAY:
                    if (isWed) {
                        isSchedule = true;
                    }
                    break;
                case Calendar.THURSDAY:
                    if (isThu) {
                        isSchedule = true;
                    }
                    break;
                case Calendar.FRIDAY:
                    if (isFri) {
                        isSchedule = true;
                    }
                    break;
                case Calendar.SATURDAY:
                    if (isSat) {
                        isSchedule = true;
                    }
                    break;
            }

            // カレンダー上の休(祝日系)判定のための条件判断
            if (isHoliday && Holidays.isHoliday(context, iForeignHoliday, calendar)) {
                isSchedule = true;
            }

            // 祝日以外に登録がある場合に、祝日なら条件を満たさない
            if ((isSchedule) && (isExceptHoliday) && Holidays.isHoliday(context, iForeignHoliday, calendar)) {
                isSchedule = false;
            }
        }

        // A one-shot slot is switched off before it runs. A repeating slot gets its ON notice
        // again whether or not today matched.
        if (isOneShot) {
            SetScheduleTimerOff(context, iScheduleNo);      // 一回限りのスケジュールはOFF状態にする
        } else {
            ReSetScheduleTimerOn(context, iScheduleNo);        // 繰り返しスケジュールは条件表示と実際のON状態をリフレッシュ
        }
        if (isSchedule) {
            StartTimerSchedule(context, iScheduleNo);
        }

        ReleaseCPUPowerOn();
    }

    /**
     * 制約条件を満たす場合のON設定状態の更新
     * @param context The Context this receiver is running in
     */
    private void ReSetScheduleTimerOn(Context context, int iScheduleNo) {
        SharedPreferences pref = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
        String stiSchedule = Integer.toString(iScheduleNo);
        if (pref.getBoolean("Pref_Schedule_onoff_" + stiSchedule, false)) {
            TimerOnOffChanged(context, iScheduleNo, true);
        }
    }

    /**
     * スケジュールのON/OFF状態変更を通知する
     * @param context
     * @param iScheduleNo
     * @param state
     */
    private void TimerOnOffChanged(Context context, int iScheduleNo, boolean state) {
        Intent intent = new Intent();
        // setPackage limits the broadcast to this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SCHEDULE_TIMER_ONOFF");
        intent.putExtra("PARAM_SCHEDULE_NO", iScheduleNo);
        intent.putExtra("PARAM_SCHEDULE_STATE", state);
        context.sendBroadcast(intent);
    }

    /**
     * 制約条件を満たすスケジュール設定の場合に実際の更新実行命令を行う
     * @param context The Context this receiver is running in
     */
    private void StartTimerSchedule(Context context, int iScheduleNo) {
        int iTrigger = -1;
        SharedPreferences pref = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

        int iAction = pref.getInt("Pref_Schedule_type_" + Integer.toString(iScheduleNo), -1);
        // Action types 1, 2 and 3 map to service triggers 11, 12 and 13. Any other stored value,
        // including the -1 default, starts nothing.
        switch (iAction) {
            case 1:
                iTrigger = 11;
                break;
            case 2:
                iTrigger = 12;
                break;
            case 3:
                iTrigger = 13;
                break;
        }
        if (iTrigger != -1) {
            Intent intent = new Intent(context, VoiceWeatherService.class);
            intent.putExtra("PARAM_SERVICE_TRIGGER", iTrigger);
            intent.putExtra("PARAM_SCHEDULE_NO", iScheduleNo);
            // This path has no PendingIntent branch for S: from O onward it always starts the
            // service in the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    /**
     * 曜日指定のない一回限りのスケジュールをOFF状態にし、設定変更を通知する
     * @param context
     * @param iScheduleNo
     */
    private void SetScheduleTimerOff(Context context, int iScheduleNo) {
        SharedPreferences pref = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
        String stiSchedule = Integer.toString(iScheduleNo);
        String strPreName = "Pref_Schedule_onoff_" + stiSchedule;

        // commit writes synchronously, so the off state is stored before the change broadcast goes
        // out.
        pref.edit().putBoolean(strPreName, false).commit();

        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SCHEDULESETTING_CHANGED");
        // The settings-name extra carries the key prefix without the slot number, which travels in
        // its own extra.
        intent.putExtra("PARAM_SCHEDULESETTINGS_NAME", "Pref_Schedule_onoff_");
        intent.putExtra("PARAM_SCHEDULE_NO", iScheduleNo);
        context.sendBroadcast(intent);
    }

    /**
     * CPUがスリープしないようにする
     * @param context
     */
    private void WakeUpCPUPowerOn(Context context) {
        // An existing lock is reused, and each call acquires it again with a 30-minute timeout.
        if (mPmWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mPmWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getString(R.string.app_name));
        }
        mPmWakeLock.acquire(30 * 60 * 1000L /*30 minutes*/);
    }

    /**
     * CPUのスリープ抑止を解除
     */
    private void ReleaseCPUPowerOn() {
        if (mPmWakeLock != null) {
            if (mPmWakeLock.isHeld()) {
                mPmWakeLock.release();
            }
            mPmWakeLock = null;
        }
    }

}
