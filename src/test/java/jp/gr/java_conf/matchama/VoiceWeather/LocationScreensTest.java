/*
 * Drives the location picker end to end under Robolectric. It starts the list activity for a
 * region code, clicks a preference to open the city list dialog, finds and taps the row showing a
 * city, then answers the confirmation dialog. The outcome is read from the broadcasts the app
 * sent, filtered to the location-changed action and reduced to their city ids. Robolectric queues
 * UI work on the main looper, so each step idles it before the next dialog is looked up. One test
 * uses the Japan list, with name and id read from string arrays; the other uses the world list
 * built from the city database.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The Japan and world location lists: a region's list, a city, Yes sends that city; No sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class LocationScreensTest {
    /**
     * The shadow of this application records every broadcast sent during the test, which
     * sentCityIds reads back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the main looper, so dialogs and clicks posted there take effect
     * before the next lookup.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the ids in send order; a matching broadcast without the extra yields -1, which then
     * fails the equality check in assertNoThenYes.
     */
    private List<Integer> sentCityIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_LOCATION_CHANGED".equals(i.getAction()))
                ids.add(i.getIntExtra("PARAM_CITY_ID", -1));
        return ids;
    }

    /** Opens the list of the region code, taps prefKey, the row showing cityName, then button. */
    private AppCompatActivity chooseCity(int region, String prefKey, String cityName, int button) {
        // setup() takes the activity through create, start and resume, so its preference fragment
        // is attached and can be found under the content view id.
        AppCompatActivity a = Robolectric.buildActivity(Activity_LocationList_Sub.class,
                new Intent(app, Activity_LocationList_Sub.class).putExtra("PARAM_LOCCODE_REGION_NO", region)).setup().get();
        idle();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        f.findPreference(prefKey).performClick();
        idle();
        // The most recently shown alert dialog here is the city list that the preference click
        // opened.
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListView lv = (ListView) shadowOf(list).getView();
        int row = -1;
        for (int i = 0; i < lv.getCount(); i++) {
            // Each row is built through the adapter, so the match uses the text as it is
            // displayed; a row is either a bare TextView or a layout holding tv_CityName.
            View v = lv.getAdapter().getView(i, null, lv);   // the row as shown
            TextView tv = (v instanceof TextView) ? (TextView) v : (TextView) v.findViewById(R.id.tv_CityName);
            // If the name appears on several rows, the last one wins.
            if (cityName.contentEquals(tv.getText())) row = i;
        }
        // The city name is the assertion message, so a failure names the city that was missing.
        assertTrue(cityName, row >= 0);
        // The row index is passed as both position and id.
        lv.performItemClick(null, row, row);
        idle();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation must name the chosen city before a button is pressed.
        assertTrue(shadowOf(sure).getMessage().toString().contains(cityName));
        sure.getButton(button).performClick();
        idle();
        return a;
    }

    /** No sends nothing and stays; Yes sends the city id once and closes the screen. */
    private void assertNoThenYes(int region, String prefKey, String cityName, int cityId) {
        // Each chooseCity builds a fresh activity, but the broadcast record is shared across both
        // calls, which is why after Yes exactly one id is expected.
        assertFalse(chooseCity(region, prefKey, cityName, DialogInterface.BUTTON_NEGATIVE).isFinishing());
        assertTrue(sentCityIds().isEmpty());
        assertTrue(chooseCity(region, prefKey, cityName, DialogInterface.BUTTON_POSITIVE).isFinishing());
        assertEquals(List.of(cityId), sentCityIds());
    }

    @Test
    public void japanListKantoTokyoSendsTheChosenCityId() {
        // Entries and values are parallel arrays, so index 1 gives a city name and its matching
        // id.
        String name = app.getResources().getStringArray(R.array.pref_List_Location_Tokyo_Entries)[1];
        String id = app.getResources().getStringArray(R.array.pref_List_Location_Tokyo_Values)[1];
        assertNoThenYes(120, "pref_LocationSelection_KantoChihou_Tokyo", name, Integer.parseInt(id));
    }

    @Test
    public void worldListCountryFromCityDbSendsTheChosenCityId() {
        // In the world list the preference key is the country code.
        assertNoThenYes(900, "US", "New York City", 5128581);
    }
}
