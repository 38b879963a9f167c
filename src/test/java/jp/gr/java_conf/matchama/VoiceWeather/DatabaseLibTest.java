/*
 * Checks against the app's bundled database, under Robolectric, that the country list comes back
 * sorted in an order chosen by the language flag. It also checks that the city list for one
 * country code is complete and carries names, ids and coordinates as strings. Each call fills the
 * list the caller passes in and returns a count that matches what it added.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseLibTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Joins the country codes in list order with single spaces and trims the trailing one, so a
     * whole ordering can be compared as one string.
     */
    private static String codes(List<DatabaseLib.CountryStruct> list) {
        StringBuilder sb = new StringBuilder();
        for (DatabaseLib.CountryStruct c : list) sb.append(c.strCountyCode).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void countryListIsSortedByTheChosenLanguage() {
        List<DatabaseLib.CountryStruct> en = new ArrayList<>();
        // With false the countries sort by English name, Australia through United States, so Japan
        // sits at index 2 with both its names filled in.
        assertEquals(5, DatabaseLib.GetCountryListFromDB(mContext, en, false));
        assertEquals("AU FR JP GB US", codes(en));
        assertEquals("Japan", en.get(2).strCountryName);
        assertEquals("日本", en.get(2).strCountryNameJP);

        List<DatabaseLib.CountryStruct> jp = new ArrayList<>();
        // Sorting by Japanese name moves Japan from index 2 to the end.
        assertEquals(5, DatabaseLib.GetCountryListFromDB(mContext, jp, true));
        assertEquals("US GB AU FR JP", codes(jp));   // アメリカ, イギリス, オーストラリア, フランス, 日本
    }

    @Test
    public void citiesOfOneCountry() {
        List<DatabaseLib.CityStruct> cities = new ArrayList<>();
        assertEquals(151, DatabaseLib.GetCityListFromDB(mContext, cities, "JP"));   // every city of the Japanese lists
        assertEquals("Akashi", cities.get(0).strCityName);                           // by name
        // Tokyo's index 125 depends on every Japanese city before it by name, so adding or
        // renaming cities in the data shifts it.
        DatabaseLib.CityStruct tokyo = cities.get(125);
        assertEquals("Tokyo", tokyo.strCityName);
        // Id and coordinates come back as strings and are parsed before comparing; the coordinates
        // allow a 1e-4 tolerance.
        assertEquals(1850147, Integer.parseInt(tokyo.strCityId));
        assertEquals(35.6895, Double.parseDouble(tokyo.strLat), 1e-4);
        assertEquals(139.69171, Double.parseDouble(tokyo.strLon), 1e-4);

        // An unknown country code gives a count of zero rather than an error.
        assertEquals(0, DatabaseLib.GetCityListFromDB(mContext, new ArrayList<DatabaseLib.CityStruct>(), "ZZ"));
    }
}
