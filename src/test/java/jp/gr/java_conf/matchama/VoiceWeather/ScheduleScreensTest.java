package jp.gr.java_conf.matchama.VoiceWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The schedule list, one schedule's settings and the additional holidays, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleScreensTest {
    private static final String P = "jp.gr.java_conf.matchama.VoiceWeather.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

    /** Idles the main looper until cond holds (worker threads post their results), at most 5 s. */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    private List<Intent> sent(String action) {
        List<Intent> out = new ArrayList<Intent>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ((P + action).equals(i.getAction())) out.add(i);
        return out;
    }

    private void assertOnOff(int no, boolean state) {
        List<Intent> l = sent("EVENT_SCHEDULE_TIMER_ONOFF");
        Intent last = l.get(l.size() - 1);
        assertEquals(no, last.getIntExtra("PARAM_SCHEDULE_NO", -1));
        assertEquals(state, last.getBooleanExtra("PARAM_SCHEDULE_STATE", !state));
        assertEquals(state, sp.getBoolean("Pref_Schedule_onoff_" + no, !state));
    }

    private static void press(Dialog d, int button) {
        ((android.app.AlertDialog) d).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int startedScheduleNo(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Activity_TimerScheduleSettings.class.getName(), next.getComponent().getClassName());
        return next.getIntExtra("PARAM_SCHEDULE_NO", -1);
    }

    @Test
    public void scheduleListTogglesOpensAndClearsSchedules() throws Exception {
        sp.edit().putInt("Pref_TimeFormat", 24)
                .putInt("Pref_Schedule_type_0", 1).putInt("Pref_Schedule_hour_0", 7).putInt("Pref_Schedule_minute_0", 5)
                .putBoolean("Pref_Schedule_mon_0", true).putBoolean("Pref_Schedule_onoff_0", true)
                .putInt("Pref_Schedule_type_1", 2).putInt("Pref_Schedule_weatherfc3h_time_1", 15)
                .putInt("Pref_Schedule_type_3", 3).putBoolean("Pref_Schedule_onoff_3", true).commit();
        Activity a = Robolectric.buildActivity(Activity_TimerScheduleList.class).setup().get();
        TextView title1 = a.findViewById(R.id.tv_schedule_1_title);
        waitFor(() -> title1.getText().toString().endsWith(" (15:00)") && !sent("EVENT_FINISH_WAITSPINNER").isEmpty());
        assertEquals("07:05 - ", ((TextView) a.findViewById(R.id.tv_schedule_0_time)).getText().toString());
        ToggleButton tb1 = a.findViewById(R.id.tb_schedule_1);

        // the toggle switches schedule 1 on and off again
        tb1.performClick();
        assertOnOff(1, true);
        tb1.performClick();
        assertOnOff(1, false);

        // a tap on an off row opens its settings; on an on row it asks first: No keeps it, Yes turns it off and opens
        a.findViewById(R.id.ll_schedule_1).performClick();
        assertEquals(1, startedScheduleNo(a));
        a.findViewById(R.id.ll_schedule_0).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(sp.getBoolean("Pref_Schedule_onoff_0", false));
        a.findViewById(R.id.ll_schedule_0).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertOnOff(0, false);
        assertFalse(((ToggleButton) a.findViewById(R.id.tb_schedule_0)).isChecked());
        assertEquals(0, startedScheduleNo(a));

        // a long press clears schedule 3 after Yes; the row then reads "no schedule"
        a.findViewById(R.id.ll_schedule_3).performLongClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        TextView title3 = a.findViewById(R.id.tv_schedule_3_title);
        waitFor(() -> title3.getText().toString().equals(app.getString(R.string.txt_Schedule_NoSchedule)));
        assertOnOff(3, false);
        assertFalse(sp.contains("Pref_Schedule_type_3"));
        assertFalse(a.findViewById(R.id.tb_schedule_3).isEnabled());
        assertEquals(1, sp.getInt("Pref_Schedule_type_0", -1));
    }

    @Test
    public void scheduleSettingsSetTypeTimeDaysAndClearOnce() throws Exception {
        sp.edit().putInt("Pref_Schedule_dailyforecast_date_2", 2).commit();
        Activity a = Robolectric.buildActivity(Activity_TimerScheduleSettings.class,
                new Intent(app, Activity_TimerScheduleSettings.class).putExtra("PARAM_SCHEDULE_NO", 2)).setup().get();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) ((androidx.appcompat.app.AppCompatActivity) a)
                .getSupportFragmentManager().findFragmentById(R.id.fragment_schedulesettings);
        PreferenceCategory cat = f.findPreference("Pref_Category_Set_Schedule");

        // type: the image list dialog, second item (3-hour forecast)
        f.findPreference("Pref_TimerType").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView types = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        types.performItemClick(types.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, sp.getInt("Pref_Schedule_type_2", -1));
        assertEquals("Pref_Schedule_type_", sent("EVENT_SCHEDULESETTING_CHANGED").get(0).getStringExtra("PARAM_SCHEDULESETTINGS_NAME"));
        assertTrue(cat.findPreference("Pref_WeatherForecast3h_Time") != null && cat.findPreference("Pref_DailyForecast_Date") == null);

        // time: the picker set to 06:30
        f.findPreference("Pref_Time").performClick();
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(6, 30);
        press(tp, DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, sp.getInt("Pref_Schedule_hour_2", -1));
        assertEquals(30, sp.getInt("Pref_Schedule_minute_2", -1));
        assertEquals("06:30", f.findPreference("Pref_Time").getSummary().toString());

        // days: Mon, Wed, holidays and except-holidays chosen together -> holidays win, with a message
        MultiSelectListPreference days = f.findPreference("Pref_dayOfTheWeek2");
        days.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dd = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        for (int i : new int[]{0, 2, 7, 8}) dd.getListView().performItemClick(null, i, i);
        dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sp.getBoolean("Pref_Schedule_mon_2", false) && sp.getBoolean("Pref_Schedule_wed_2", false));
        assertFalse(sp.getBoolean("Pref_Schedule_tue_2", true));
        assertTrue(sp.getBoolean("Pref_Schedule_holiday_2", false));
        assertFalse(sp.getBoolean("Pref_Schedule_exholiday_2", true));
        assertFalse(days.getValues().contains("8"));
        assertEquals(app.getString(R.string.msg_Alarm_Set_HolidaysWrong), ShadowToast.getTextOfLatestToast());

        // Clear, Yes: defaults shown, one CLEARED broadcast only (the screen must not answer its own event)
        a.findViewById(R.id.btn_clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50; i++) shadowOf(Looper.getMainLooper()).runOneTask();   // bounded: a loop would never idle
        assertEquals(1, sent("EVENT_SCHEDULESETTING_CLEARED").size());
        assertFalse(sp.contains("Pref_Schedule_type_2") || sp.contains("Pref_Schedule_hour_2") || sp.contains("Pref_Schedule_mon_2"));
        assertEquals(app.getString(R.string.txt_Schedule_NoSchedule), f.findPreference("Pref_TimerType").getSummary().toString());
        assertEquals("00:00", f.findPreference("Pref_Time").getSummary().toString());
        assertEquals(0, cat.getPreferenceCount());
    }

    @Test
    public void scheduleTimeOnAndroid7UsesTheFixedSpinnerPicker() {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        try {
            androidx.appcompat.app.AppCompatActivity a = Robolectric.buildActivity(Activity_TimerScheduleSettings.class,
                    new Intent(app, Activity_TimerScheduleSettings.class).putExtra("PARAM_SCHEDULE_NO", 4)).setup().get();
            PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.fragment_schedulesettings);
            f.findPreference("Pref_Time").performClick();
            TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
            assertTrue(tp instanceof TimePickerDialogFixedNougatSpinner);
            tp.updateTime(21, 45);
            press(tp, DialogInterface.BUTTON_POSITIVE);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(21, sp.getInt("Pref_Schedule_hour_4", -1));
        assertEquals(45, sp.getInt("Pref_Schedule_minute_4", -1));
        assertEquals(4, sent("EVENT_SCHEDULESETTING_CHANGED").get(0).getIntExtra("PARAM_SCHEDULE_NO", -1));
    }

    @Test
    public void additionalHolidaysSetTwoRefuseAWrongDateAndClearOne() {
        sp.edit().putBoolean("Pref_additionalholidays_set_0", true).putInt("Pref_additionalholidays_year_0", 2025)
                .putInt("Pref_additionalholidays_month_0", 5).putInt("Pref_additionalholidays_day_0", 6)
                .putBoolean("Pref_additionalholidays_set_1", true).putInt("Pref_additionalholidays_year_1", 2025)
                .putInt("Pref_additionalholidays_month_1", 2).putInt("Pref_additionalholidays_day_1", 30).commit();
        Activity a = Robolectric.buildActivity(Activity_AdditionalHolidays.class).setup().get();
        String notSet = app.getString(R.string.txt_AdditionalHolidays_NotSet);
        assertEquals(VoiceWeatherLib.getDateFormatForAdditionalHolidays(a, 2025, 5, 6),
                ((TextView) a.findViewById(R.id.tv_AdditionalHolidays_0)).getText().toString());
        // the stored Feb 30 is refused: not set, no Clear
        assertEquals(notSet, ((TextView) a.findViewById(R.id.tv_AdditionalHolidays_1)).getText().toString());
        assertFalse(sp.getBoolean("Pref_additionalholidays_set_1", true));
        assertFalse(a.findViewById(R.id.btn_Clear_1).isEnabled());

        // two dates set through the date picker (months 0-based in the picker, 1-based when stored)
        int[][] dates = {{1, 2026, 0, 2}, {2, 2025, 11, 31}};
        for (int[] d : dates) {
            a.findViewById(new int[]{R.id.ll_AdditionalHolidays_1, R.id.ll_AdditionalHolidays_2}[d[0] - 1]).performClick();
            DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
            dp.updateDate(d[1], d[2], d[3]);
            press(dp, DialogInterface.BUTTON_POSITIVE);
            assertTrue(sp.getBoolean("Pref_additionalholidays_set_" + d[0], false));
            assertEquals(d[1], sp.getInt("Pref_additionalholidays_year_" + d[0], -1));
            assertEquals(d[2] + 1, sp.getInt("Pref_additionalholidays_month_" + d[0], -1));
            assertEquals(d[3], sp.getInt("Pref_additionalholidays_day_" + d[0], -1));
        }
        assertEquals(VoiceWeatherLib.getDateFormatForAdditionalHolidays(a, 2025, 12, 31),
                ((TextView) a.findViewById(R.id.tv_AdditionalHolidays_2)).getText().toString());

        // Clear on the first, Yes
        a.findViewById(R.id.btn_Clear_0).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(sp.getBoolean("Pref_additionalholidays_set_0", true));
        assertFalse(sp.contains("Pref_additionalholidays_month_0"));
        assertEquals(notSet, ((TextView) a.findViewById(R.id.tv_AdditionalHolidays_0)).getText().toString());
        assertFalse(a.findViewById(R.id.btn_Clear_0).isEnabled());
        assertTrue(sp.getBoolean("Pref_additionalholidays_set_2", false));
    }
}
