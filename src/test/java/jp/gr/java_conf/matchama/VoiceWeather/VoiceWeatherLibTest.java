/*
 * Checks VoiceWeatherLib helpers under Robolectric: unit conversions and their texts, time texts
 * between 12- and 24-hour forms, date validation, nearest-city lookup and city names, and the wait
 * spinner's show and dismiss. Most tests call the helpers directly with the application context;
 * only the spinner test builds an activity and runs the main looper.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class VoiceWeatherLibTest {
    /**
     * Context the helpers use for resources, the city data and the "VoiceWeather_Pref" store.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void unitConversionsAndTexts() {
        // temperature: raw °C; unit 1 = °F
        assertEquals("20.0", VoiceWeatherLib.getTemeratureText(mApp, 20.0, 0));
        // 20 °C × 9/5 + 32 = 68.0, while unit 0 keeps the raw value.
        assertEquals("68.0", VoiceWeatherLib.getTemeratureText(mApp, 20.0, 1));
        assertEquals("\u00B0F", VoiceWeatherLib.GetTemperatureUnitText(mApp, 1));
        // wind: raw m/s; 1 = knot, 2 = ft/s
        assertEquals("19.4", VoiceWeatherLib.getWindSpeedText(mApp, 10.0, 1));
        assertEquals("32.8", VoiceWeatherLib.getWindSpeedText(mApp, 10.0, 2));
        // The numeric value is not cut to one decimal; about 19.4 rounds to 19.
        assertEquals(19, Math.round(VoiceWeatherLib.ConvWindSpeedValue(mApp, 10.0, 1)));
        assertEquals("ft/s", VoiceWeatherLib.GetWindSpeedUnitText(mApp, 2));
        // rain: raw 1/100 mm; 1 = inch
        assertEquals("25.4", VoiceWeatherLib.getRainSnowText(mApp, 2540, 0));
        assertEquals("1.00", VoiceWeatherLib.getRainSnowText(mApp, 2540, 1));
        // The numeric inch value is kept in hundredths, so 1.00 in becomes 100.
        assertEquals(100, VoiceWeatherLib.ConvRainSnowValue(mApp, 2540, 1));
        assertEquals("in", VoiceWeatherLib.GetPrecipitationAmountUnitText(mApp, 1));
        // With 0 as the first argument, the second one, 300, is returned.
        assertEquals(300, VoiceWeatherLib.ChoiceRainShowValue(0, 300));
        // wind direction, weather code texts and icons
        assertEquals("E", VoiceWeatherLib.getWindDirectionText(mApp, 90));
        // 355 degrees is 5 degrees off north, so it maps to N rather than a north-west label.
        assertEquals("N", VoiceWeatherLib.getWindDirectionText(mApp, 355));
        assertEquals("Light rain", VoiceWeatherLib.getWeatherDescFromCode(mApp, 500));
        // An unknown weather code gives empty text, and an unknown icon code falls back to the
        // unknown icon.
        assertEquals("", VoiceWeatherLib.getWeatherDescFromCode(mApp, 999));
        assertEquals(R.drawable.ic_weather_10n, VoiceWeatherLib.getWeatherIconResouceId("10n"));
        assertEquals(R.drawable.ic_weather_unknown, VoiceWeatherLib.getWeatherIconResouceId("xx"));
    }

    @Test
    public void timeTextsIn12And24HoursConvertBack() {
        Calendar cal = Calendar.getInstance();
        // clear zeroes seconds and milliseconds, so the time is exactly 15:05:00.
        cal.clear();
        cal.set(2024, Calendar.MAY, 1, 15, 5);
        String pm = mApp.getString(R.string.txt_PM) + "3:05";

        VoiceWeatherLib.DateTimeTextStruct text = new VoiceWeatherLib.DateTimeTextStruct();
        // Takes epoch seconds, hence the division by 1000; the day set above is a Wednesday.
        VoiceWeatherLib.convDateTimeToStringFormatStructure(mApp, cal.getTimeInMillis() / 1000, 12, false, text);
        assertEquals("5/1", text.mDateText);
        assertEquals("Wed", text.mDayOfWeekText);
        // The 12-hour form is the PM word followed by an unpadded hour, so 15:05 becomes "3:05".
        assertEquals(pm, text.mTimeText);
        VoiceWeatherLib.convDateTimeToStringFormatStructure(mApp, cal.getTimeInMillis() / 1000, 24, false, text);
        assertEquals("15:05", text.mTimeText);

        assertEquals("15:05", VoiceWeatherLib.convTimeWithTimeFormat(mApp, pm, 24));
        assertEquals(pm, VoiceWeatherLib.convTimeWithTimeFormat(mApp, "15:05", 12));
        // Midnight in 12-hour form is hour 0 after the AM word, not 12, and it converts back to
        // "00:30".
        String midnight = VoiceWeatherLib.convTimeWithTimeFormat(mApp, "00:30", 12);
        assertEquals(mApp.getString(R.string.txt_AM) + "0:30", midnight);
        assertEquals("00:30", VoiceWeatherLib.convTimeWithTimeFormat(mApp, midnight, 24));
        // text that is no time stays as it is
        assertEquals("", VoiceWeatherLib.convTimeWithTimeFormat(mApp, "", 12));
        assertEquals("--", VoiceWeatherLib.convTimeWithTimeFormat(mApp, "--", 24));
    }

    @Test
    public void checkDateRefusesWrongDates() {
        // 2023 is not a leap year and 2024 is; month 13 and negative values are refused.
        assertFalse(VoiceWeatherLib.checkDate(2023, 2, 29));
        assertTrue(VoiceWeatherLib.checkDate(2024, 2, 29));
        assertFalse(VoiceWeatherLib.checkDate(2023, 13, 1));
        assertFalse(VoiceWeatherLib.checkDate(-1, -1, -1));
    }

    @Test
    public void findNearByCityFindsTheNearestCityOfCityDb() {
        VoiceWeatherLib.CityDataClass city = new VoiceWeatherLib.CityDataClass();
        // Returns 1 when a city is found and fills city; with the last argument true, the id is
        // also saved under Pref_Temp_Last_Loc_CityId.
        assertEquals(1, VoiceWeatherLib.FindNearByCity(mApp, location(35.70, 139.70), city, true));
        assertEquals(1850147, city.mCityId);
        assertEquals("JP", city.mCountryCode);
        assertEquals(1850147, mApp.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE)
                .getInt("Pref_Temp_Last_Loc_CityId", 0));

        assertEquals(1, VoiceWeatherLib.FindNearByCity(mApp, location(40.80, -73.90), city, false));
        // 5128581 is the id that the name lookup below names New York City.
        assertEquals(5128581, city.mCityId);
        assertEquals("US", city.mCountryCode);

        // the middle of the Pacific has no city nearby
        assertEquals(-1, VoiceWeatherLib.FindNearByCity(mApp, location(0.0, -150.0), city, false));

        // names: the Japanese lists first, city.db only when asked
        assertEquals("Tokyo", VoiceWeatherLib.getLocationNameFromCityId(mApp, 1850147, false));
        // With the flag false, only the Japanese name lists are searched, so a US city gives "".
        assertEquals("", VoiceWeatherLib.getLocationNameFromCityId(mApp, 5128581, false));
        assertEquals("New York City", VoiceWeatherLib.getLocationNameFromCityId(mApp, 5128581, true));
    }

    @Test
    public void waitSpinnerShowsOnceAndDismissesSafely() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ProgressFragment spinner = VoiceWeatherLib.MakeWaitSpinnerDialog(activity);
        // Dismissing a spinner that was never shown must not throw.
        VoiceWeatherLib.DismissSpinnerDialog(spinner);      // never shown
        VoiceWeatherLib.ShowSpinnerDialog(activity, spinner);
        // A second show must not add the fragment a second time.
        VoiceWeatherLib.ShowSpinnerDialog(activity, spinner);  // twice
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(spinner.isShowing() && spinner.isAdded());
        spinner.getDialog().onBackPressed();                  // the back key does not close it
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(spinner.isAdded() && spinner.getDialog().isShowing());

        VoiceWeatherLib.DismissSpinnerDialog(spinner);
        shadowOf(Looper.getMainLooper()).idle();
        // After dismiss and idle, the fragment is no longer added.
        assertFalse(spinner.isShowing() || spinner.isAdded());
    }

    /**
     * A bare location carrying only coordinates; the provider name plays no part in the lookups.
     */
    private static Location location(double lat, double lon) {
        Location loc = new Location("test");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        return loc;
    }
}
