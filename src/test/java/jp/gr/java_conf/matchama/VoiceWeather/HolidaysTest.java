package jp.gr.java_conf.matchama.VoiceWeather;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HolidaysTest {
    private static final int JP = 0;
    private static final int US = 1;

    private final Context mContext = RuntimeEnvironment.getApplication();

    // month is 1-based, as in the app's date texts
    private boolean holiday(int region, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        return Holidays.isHoliday(mContext, region, cal);
    }

    @Test
    public void japaneseHolidaysOf2024() {
        assertTrue(holiday(JP, 2024, 1, 1));    // New Year's Day
        assertTrue(holiday(JP, 2024, 1, 8));    // Coming-of-Age Day, 2nd Monday of January
        assertFalse(holiday(JP, 2024, 1, 15));  // 3rd Monday: not it
        assertTrue(holiday(JP, 2024, 3, 20));   // vernal equinox
        assertTrue(holiday(JP, 2024, 2, 12));   // substitute for National Foundation Day (Sun 2/11)
        assertTrue(holiday(JP, 2024, 5, 6));    // substitute for Children's Day (Sun 5/5)
        assertFalse(holiday(JP, 2024, 1, 9));   // an ordinary Tuesday
        assertFalse(holiday(JP, 2024, 7, 4));   // a US holiday only
    }

    @Test
    public void usHolidays() {
        assertTrue(holiday(US, 2024, 11, 28));  // Thanksgiving, 4th Thursday of November
        assertFalse(holiday(US, 2024, 11, 21));
        assertTrue(holiday(US, 2021, 7, 5));    // July 4th on a Sunday: observed Monday
        assertTrue(holiday(US, 2026, 7, 3));    // July 4th on a Saturday: observed Friday
        assertTrue(holiday(US, 2021, 12, 31));  // 1 Jan 2022 on a Saturday: observed Friday 31 Dec
        assertFalse(holiday(US, 2024, 1, 8));   // a Japanese holiday only
    }

    @Test
    public void additionalHolidayFromPreferences() {
        assertFalse(holiday(JP, 2024, 6, 14));
        mContext.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE).edit()
                .putBoolean("Pref_additionalholidays_set_3", true)
                .putInt("Pref_additionalholidays_year_3", 2024)
                .putInt("Pref_additionalholidays_month_3", 6)   // 1-based
                .putInt("Pref_additionalholidays_day_3", 14)
                .commit();
        assertTrue(holiday(JP, 2024, 6, 14));
        assertTrue(holiday(US, 2024, 6, 14));
        assertFalse(holiday(JP, 2025, 6, 14));
        assertFalse(holiday(JP, 2024, 5, 14));
    }
}
