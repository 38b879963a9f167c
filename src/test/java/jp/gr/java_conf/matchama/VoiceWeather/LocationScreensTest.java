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
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Integer> sentCityIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_LOCATION_CHANGED".equals(i.getAction()))
                ids.add(i.getIntExtra("PARAM_CITY_ID", -1));
        return ids;
    }

    /** Opens the location list of the region code, taps prefKey, then the city at the row cityName shows. */
    private AppCompatActivity chooseCity(int region, String prefKey, String cityName, int button) {
        AppCompatActivity a = Robolectric.buildActivity(Activity_LocationList_Sub.class,
                new Intent(app, Activity_LocationList_Sub.class).putExtra("PARAM_LOCCODE_REGION_NO", region)).setup().get();
        idle();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        f.findPreference(prefKey).performClick();
        idle();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListView lv = (ListView) shadowOf(list).getView();
        int row = -1;
        for (int i = 0; i < lv.getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);   // the row as shown
            TextView tv = (v instanceof TextView) ? (TextView) v : (TextView) v.findViewById(R.id.tv_CityName);
            if (cityName.contentEquals(tv.getText())) row = i;
        }
        assertTrue(cityName, row >= 0);
        lv.performItemClick(null, row, row);
        idle();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(sure).getMessage().toString().contains(cityName));
        sure.getButton(button).performClick();
        idle();
        return a;
    }

    @Test
    public void japanListKantoTokyoSendsTheChosenCityId() {
        // "No" sends nothing and stays
        AppCompatActivity a = chooseCity(120, "pref_LocationSelection_KantoChihou_Tokyo", "Hachioji", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(sentCityIds().isEmpty());
        assertFalse(a.isFinishing());

        a = chooseCity(120, "pref_LocationSelection_KantoChihou_Tokyo", "Hachioji", DialogInterface.BUTTON_POSITIVE);
        int expected = Integer.parseInt(app.getResources().getStringArray(R.array.pref_List_Location_Tokyo_Values)[1]);
        assertEquals(List.of(expected), sentCityIds());
        assertTrue(a.isFinishing());
    }

    @Test
    public void worldListCountryFromCityDbSendsTheChosenCityId() {
        AppCompatActivity a = chooseCity(900, "US", "New York City", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(sentCityIds().isEmpty());
        assertFalse(a.isFinishing());

        a = chooseCity(900, "US", "New York City", DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(5128581), sentCityIds());
        assertTrue(a.isFinishing());
    }
}
