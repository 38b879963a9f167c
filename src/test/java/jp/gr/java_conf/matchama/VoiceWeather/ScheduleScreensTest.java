/*
 * Exercises three screens as a user would, under Robolectric: the list of timer schedules, one
 * schedule's settings and the additional-holidays screen. State is seeded and checked directly in
 * the app's shared preferences file. The effects the app announces are read back from the
 * broadcasts recorded on the shadow application, filtered by action suffix. Dialogs are reached
 * through the shadows' latest-dialog lookups and answered by clicking their buttons, with the main
 * looper idled after each step so posted work runs. The schedule list fills on a worker thread, so
 * it is polled with a bounded wait instead of a single idle.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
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
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the screens read, and commit() writes synchronously, so
     * seeded values are in place before an activity is built.
     */
    private final SharedPreferences sp = app.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list is filled on a worker thread: idle until cond holds, at most 5 s. */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Sleeping lets the worker thread progress, and idling then applies what it posted to the
        // main thread; the check after the loop turns a timeout into a failure instead of a silent
        // pass.
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a button on the most recent alert dialog and drains the looper; it throws if no alert
     * dialog has been shown.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /**
     * Keeps the recorded broadcasts whose action is the package prefix plus the given name, in
     * send order.
     */
    private List<Intent> sent(String action) {
        List<Intent> out = new ArrayList<Intent>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (("jp.gr.java_conf.matchama.VoiceWeather." + action).equals(i.getAction())) out.add(i);
        return out;
    }

    /**
     * Checks the last ON/OFF broadcast and the stored flag for schedule no; every default is the
     * opposite of state, so a missing extra or key fails.
     */
    private void assertOnOff(int no, boolean state) {
        List<Intent> l = sent("EVENT_SCHEDULE_TIMER_ONOFF");
        Intent last = l.get(l.size() - 1);
        assertEquals(no, last.getIntExtra("PARAM_SCHEDULE_NO", -1));
        assertEquals(state, last.getBooleanExtra("PARAM_SCHEDULE_STATE", !state));
        assertEquals(state, sp.getBoolean("Pref_Schedule_onoff_" + no, !state));
    }

    private static void assertOpened(Activity a, int no) {
        // getNextStartedActivity consumes the intent it returns, so each call sees the next launch
        // and null means nothing more was started.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Activity_TimerScheduleSettings.class.getName(), next.getComponent().getClassName());
        assertEquals(no, next.getIntExtra("PARAM_SCHEDULE_NO", -1));
    }

    private PreferenceFragmentCompat settings(int no) {
        AppCompatActivity a = Robolectric.buildActivity(Activity_TimerScheduleSettings.class,
                new Intent(app, Activity_TimerScheduleSettings.class).putExtra("PARAM_SCHEDULE_NO", no)).setup().get();
        // The settings fragment lives in its own container, not in the content view.
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.fragment_schedulesettings);
    }

    /**
     * Opens the time preference's picker, sets the time and confirms; it returns the dialog so a
     * caller can check which picker class was built.
     */
    private static TimePickerDialog setTime(PreferenceFragmentCompat f, int hour, int minute) {
        f.findPreference("Pref_Time").performClick();
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(hour, minute);
        press(DialogInterface.BUTTON_POSITIVE);
        return tp;
    }

    @Test
    public void scheduleListTogglesOpensAndClearsSchedules() throws Exception {
        // Seeds the 24-hour format and three slots: 0 is type 1 at 07:05 and on, 1 is type 2 with
        // forecast time 15, and 3 is type 3 and on; slot 2 stays empty.
        sp.edit().putInt("Pref_TimeFormat", 24)
                .putInt("Pref_Schedule_type_0", 1).putInt("Pref_Schedule_hour_0", 7).putInt("Pref_Schedule_minute_0", 5)
                .putBoolean("Pref_Schedule_onoff_0", true)
                .putInt("Pref_Schedule_type_1", 2).putInt("Pref_Schedule_weatherfc3h_time_1", 15)
                .putInt("Pref_Schedule_type_3", 3).putBoolean("Pref_Schedule_onoff_3", true).commit();
        Activity a = Robolectric.buildActivity(Activity_TimerScheduleList.class).setup().get();
        // Both the slot 1 title suffix and the spinner-finish broadcast come from the worker
        // thread, so waiting for both means the list is fully shown.
        waitFor(() -> text(a, R.id.tv_schedule_1_title).endsWith(" (15:00)") && !sent("EVENT_FINISH_WAITSPINNER").isEmpty());
        // In 24-hour format, hour 7 and minute 5 render zero-padded as 07:05.
        assertEquals("07:05 - ", text(a, R.id.tv_schedule_0_time));

        // the toggle switches schedule 1 on and off again
        a.findViewById(R.id.tb_schedule_1).performClick();
        // Each click sends one broadcast; assertOnOff looks only at the latest.
        assertOnOff(1, true);
        a.findViewById(R.id.tb_schedule_1).performClick();
        assertOnOff(1, false);

        // a tap on an off row opens its settings; on an on row it asks first: No keeps it, Yes turns it off and opens
        a.findViewById(R.id.ll_schedule_1).performClick();
        assertOpened(a, 1);
        a.findViewById(R.id.ll_schedule_0).performClick();
        // No must start nothing and leave slot 0's stored flag on.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(sp.getBoolean("Pref_Schedule_onoff_0", false));
        a.findViewById(R.id.ll_schedule_0).performClick();
        // Yes turns the schedule off before its settings open, so both checks follow.
        press(DialogInterface.BUTTON_POSITIVE);
        assertOnOff(0, false);
        assertOpened(a, 0);

        // a long press clears schedule 3 after Yes; the row then reads "no schedule", its toggle off and disabled
        a.findViewById(R.id.ll_schedule_3).performLongClick();
        // The clear runs off the main thread, so the row text is polled before the stored state is
        // checked.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> text(a, R.id.tv_schedule_3_title).equals(app.getString(R.string.txt_Schedule_NoSchedule)));
        assertOnOff(3, false);
        // The type key is removed, not set to a default, while slot 0 keeps its own type.
        assertFalse(sp.contains("Pref_Schedule_type_3"));
        assertFalse(a.findViewById(R.id.tb_schedule_3).isEnabled());
        assertEquals(1, sp.getInt("Pref_Schedule_type_0", -1));
    }

    @Test
    public void scheduleSettingsSetTypeTimeDaysAndClearOnce() {
        // Slot 2 was never seeded, so the screen starts from an empty schedule.
        PreferenceFragmentCompat f = settings(2);
        PreferenceCategory cat = f.findPreference("Pref_Category_Set_Schedule");

        // type: the image list dialog, second item (3-hour forecast) -> its items shown
        f.findPreference("Pref_TimerType").performClick();
        idle();
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // List position 1 stores type 2, one more than the position.
        types.performItemClick(types.getChildAt(1), 1, 1);
        idle();
        assertEquals(2, sp.getInt("Pref_Schedule_type_2", -1));
        // The first changed broadcast carries the key prefix without the slot number.
        assertEquals("Pref_Schedule_type_", sent("EVENT_SCHEDULESETTING_CHANGED").get(0).getStringExtra("PARAM_SCHEDULESETTINGS_NAME"));
        // Choosing type 2 swaps the category's items: the 3-hour forecast time appears and the
        // daily forecast date does not.
        assertTrue(cat.findPreference("Pref_WeatherForecast3h_Time") != null && cat.findPreference("Pref_DailyForecast_Date") == null);

        setTime(f, 6, 30);
        assertTrue(sp.getInt("Pref_Schedule_hour_2", -1) == 6 && sp.getInt("Pref_Schedule_minute_2", -1) == 30);
        // The summary is zero-padded, so 6:30 shows as 06:30.
        assertEquals("06:30", f.findPreference("Pref_Time").getSummary().toString());

        // days: Mon, Wed, holidays and except-holidays chosen together -> holidays win, with a message
        MultiSelectListPreference days = f.findPreference("Pref_dayOfTheWeek2");
        days.performClick();
        idle();
        AlertDialog dd = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each item click toggles one checkbox; positions 7 and 8 are the conflicting pair.
        for (int i : new int[]{0, 2, 7, 8}) dd.getListView().performItemClick(null, i, i);
        dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(sp.getBoolean("Pref_Schedule_mon_2", false) && sp.getBoolean("Pref_Schedule_wed_2", false));
        assertTrue(sp.getBoolean("Pref_Schedule_holiday_2", false));
        // Both reads default to true, so only a stored false passes.
        assertFalse(sp.getBoolean("Pref_Schedule_tue_2", true) || sp.getBoolean("Pref_Schedule_exholiday_2", true));
        // The rejected choice is taken out of the preference's own value set as well as its stored
        // flag.
        assertFalse(days.getValues().contains("8"));
        assertEquals(app.getString(R.string.msg_Alarm_Set_HolidaysWrong), ShadowToast.getTextOfLatestToast());

        // Clear, Yes: defaults shown, one CLEARED broadcast only (the screen must not answer its own event)
        f.requireActivity().findViewById(R.id.btn_clear).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50; i++) shadowOf(Looper.getMainLooper()).runOneTask();   // bounded: a loop never idles
        assertEquals(1, sent("EVENT_SCHEDULESETTING_CLEARED").size());
        // Clearing removes the keys instead of writing defaults, so contains() is false for type,
        // hour and weekday flags.
        assertFalse(sp.contains("Pref_Schedule_type_2") || sp.contains("Pref_Schedule_hour_2") || sp.contains("Pref_Schedule_mon_2"));
        assertEquals(app.getString(R.string.txt_Schedule_NoSchedule), f.findPreference("Pref_TimerType").getSummary().toString());
        assertEquals("00:00", f.findPreference("Pref_Time").getSummary().toString());
        // With no type, the type-specific category holds no items at all.
        assertEquals(0, cat.getPreferenceCount());
    }

    @Test
    public void scheduleTimeOnAndroid7UsesTheFixedSpinnerPicker() {
        int sdk = Build.VERSION.SDK_INT;
        // N is API 24, and the SDK level is restored before the assertions below, which read only
        // preferences and broadcasts.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        try {
            // At this level the settings screen builds TimePickerDialogFixedNougatSpinner for the
            // time preference, and setTime returns it for the type check.
            assertTrue(setTime(settings(4), 21, 45) instanceof TimePickerDialogFixedNougatSpinner);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(sp.getInt("Pref_Schedule_hour_4", -1) == 21 && sp.getInt("Pref_Schedule_minute_4", -1) == 45);
        // The changed broadcast carries the slot number 4 that the screen was opened with.
        assertEquals(4, sent("EVENT_SCHEDULESETTING_CHANGED").get(0).getIntExtra("PARAM_SCHEDULE_NO", -1));
    }

    @Test
    public void additionalHolidaysSetTwoRefuseAWrongDateAndClearOne() {
        // Slot 0 holds 2025/5/6; slot 1 holds day 30 of month 2, a date the screen must refuse.
        sp.edit().putBoolean("Pref_additionalholidays_set_0", true).putInt("Pref_additionalholidays_year_0", 2025)
                .putInt("Pref_additionalholidays_month_0", 5).putInt("Pref_additionalholidays_day_0", 6)
                .putBoolean("Pref_additionalholidays_set_1", true).putInt("Pref_additionalholidays_year_1", 2025)
                .putInt("Pref_additionalholidays_month_1", 2).putInt("Pref_additionalholidays_day_1", 30).commit();
        Activity a = Robolectric.buildActivity(Activity_AdditionalHolidays.class).setup().get();
        String notSet = app.getString(R.string.txt_AdditionalHolidays_NotSet);
        // The expected text uses the same formatter with the stored 1-based month.
        assertEquals(VoiceWeatherLib.getDateFormatForAdditionalHolidays(a, 2025, 5, 6), text(a, R.id.tv_AdditionalHolidays_0));
        // the stored Feb 30 is refused: shown as not set, flag dropped, no Clear
        assertEquals(notSet, text(a, R.id.tv_AdditionalHolidays_1));
        // The default is true, so this passes only because the screen wrote false when it loaded.
        assertFalse(sp.getBoolean("Pref_additionalholidays_set_1", true));
        assertFalse(a.findViewById(R.id.btn_Clear_1).isEnabled());

        // two dates set through the date picker (month 0-based in the picker, 1-based when stored)
        int[][] dates = {{R.id.ll_AdditionalHolidays_1, 1, 2026, 0, 2}, {R.id.ll_AdditionalHolidays_2, 2, 2025, 11, 31}};
        for (int[] d : dates) {
            a.findViewById(d[0]).performClick();
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(d[2], d[3], d[4]);
            press(DialogInterface.BUTTON_POSITIVE);
            String n = "_" + d[1];
            assertTrue(sp.getBoolean("Pref_additionalholidays_set" + n, false));
            // Comparing year/month/day as one string shows all three stored values in a single
            // failure message.
            assertEquals(d[2] + "/" + (d[3] + 1) + "/" + d[4], sp.getInt("Pref_additionalholidays_year" + n, -1) + "/"
                    + sp.getInt("Pref_additionalholidays_month" + n, -1) + "/" + sp.getInt("Pref_additionalholidays_day" + n, -1));
        }
        assertEquals(VoiceWeatherLib.getDateFormatForAdditionalHolidays(a, 2025, 12, 31), text(a, R.id.tv_AdditionalHolidays_2));

        // Clear on the first, Yes
        a.findViewById(R.id.btn_Clear_0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Clear stores the flag as false and removes the date keys rather than zeroing them.
        assertFalse(sp.getBoolean("Pref_additionalholidays_set_0", true) || sp.contains("Pref_additionalholidays_month_0"));
        assertEquals(notSet, text(a, R.id.tv_AdditionalHolidays_0));
        assertFalse(a.findViewById(R.id.btn_Clear_0).isEnabled());
        // Clearing slot 0 leaves the newly set slot 2 in place.
        assertTrue(sp.getBoolean("Pref_additionalholidays_set_2", false));
    }
}
