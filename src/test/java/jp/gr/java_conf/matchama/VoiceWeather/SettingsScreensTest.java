/*
 * Drives the settings screens under Robolectric the way a user would, then checks what lands in
 * the "VoiceWeather_Pref" store and which change broadcasts go out. Each test opens a screen
 * through open, which starts Activity_Settings_Base with a screen number, runs the main looper and
 * returns the preference fragment placed at android.R.id.content. pick and slide tap a preference,
 * work its dialog and idle the looper again, so the resulting writes and broadcasts have happened
 * before the asserts run. The shadow application's broadcast list is shared state: open clears it
 * before a screen starts, and announced reads and clears it, so each check sees only the
 * broadcasts sent since the previous one.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The settings menu and its six screens, run as a user would: taps, list dialogs and seek-bar dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Prefix of the app's broadcast actions; each action checked here is this prefix plus a suffix
     * such as EVENT_SETTING_CHANGED.
     */
    private static final String APP = "jp.gr.java_conf.matchama.VoiceWeather.";
    /** The menu's order, PARAM_SETTINGSFRAGMENT_NO 1..6. */
    private static final String[] SCREENS = {"CurrentWeather", "WeatherForecast3H", "DailyForecast",
            "InformationUpdate", "VoiceEngine", "Others"};
    /**
     * The Robolectric application, used for broadcasts, resources and the same preference store
     * the screens write to.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests seed this store before opening a screen, because screens read it when they start, and
     * they read their results from it afterwards.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

    /**
     * Runs every task queued on the main looper; fragment transactions, dialogs being shown and
     * broadcast delivery only take effect after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True while a fragment tagged "WaitSpinner" is present in the activity's fragment manager.
     */
    private static boolean spinnerShown(AppCompatActivity a) {
        return a.getSupportFragmentManager().findFragmentByTag("WaitSpinner") != null;
    }

    /**
     * The fragment at the content view is the screen's PreferenceFragmentCompat; the cast throws
     * if a fragment of another kind is there.
     */
    private static PreferenceFragmentCompat screen(AppCompatActivity a) {
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens a settings screen as the menu does; its spinner must have closed. */
    private PreferenceFragmentCompat open(Intent intent) {
        // Cleared before the activity starts, so any broadcast the screen sends while setting
        // itself up is still seen by announced.
        shadowOf(app).clearBroadcastIntents();
        Activity_Settings_Base base = Robolectric.buildActivity(Activity_Settings_Base.class, intent).setup().get();
        // The spinner is dismissed through the looper, so it can only be gone after idling.
        idle();
        assertFalse("spinner left on screen " + intent.getIntExtra("PARAM_SETTINGSFRAGMENT_NO", 0), spinnerShown(base));
        return screen(base);
    }

    private PreferenceFragmentCompat open(int no) {
        // Builds the same intent as the menu: screen number 1 to 6 in PARAM_SETTINGSFRAGMENT_NO,
        // in the order of SCREENS.
        return open(new Intent(app, Activity_Settings_Base.class).putExtra("PARAM_SETTINGSFRAGMENT_NO", no));
    }

    private static AlertDialog dialog(PreferenceFragmentCompat f) {
        // Preference dialogs are added to the screen's parent fragment manager; this returns the
        // dialog of the first one found, or null once it has been dismissed.
        for (Fragment d : f.getParentFragmentManager().getFragments()) {
            if (d instanceof PreferenceDialogFragmentCompat) return (AlertDialog) ((DialogFragment) d).getDialog();
        }
        return null;
    }

    /** Taps a list preference and the entry of value in its dialog. */
    private static void pick(PreferenceFragmentCompat f, String key, String value) {
        ListPreference p = f.findPreference(key);
        p.performClick();
        idle();
        // The row position is the value's index among the list's entry values, so passing "120"
        // clicks whichever row holds that value.
        dialog(f).getListView().performItemClick(null, p.findIndexOfValue(value), 0);
        idle();
        // A list dialog closes itself on a row click, so a null here shows the click was taken.
        assertNull(dialog(f));
    }

    /** Taps a seek-bar preference, moves the bar and presses OK. */
    private static void slide(PreferenceFragmentCompat f, String key, int progress) {
        f.findPreference(key).performClick();
        idle();
        AlertDialog d = dialog(f);
        ((SeekBar) d.findViewById(R.id.seekbar)).setProgress(progress);
        // The stored value and the change broadcast are only checked after OK is pressed.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The PARAM_SETTING_NAME of each EVENT_SETTING_CHANGED sent since the last call. */
    private List<String> announced() {
        // Names are kept in broadcast order, so comparing the list's toString also checks the
        // order of the saves.
        List<String> names = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((APP + "EVENT_SETTING_CHANGED").equals(i.getAction())) names.add(i.getStringExtra("PARAM_SETTING_NAME"));
        }
        // Clearing means the next call only counts later broadcasts.
        shadowOf(app).clearBroadcastIntents();
        return names;
    }

    /**
     * Display text at index i of a string-array resource, which is what a list preference shows as
     * its summary.
     */
    private String entry(int arrayId, int i) {
        return app.getResources().getStringArray(arrayId)[i];
    }

    @Test
    public void menuOpensEachScreenAndEachClosesItsSpinner() {
        // The main menu must start with its spinner already closed.
        Activity_Settings_Main menu = Robolectric.buildActivity(Activity_Settings_Main.class).setup().get();
        idle();
        assertFalse(spinnerShown(menu));
        for (int i = 0; i < SCREENS.length; i++) {
            // Menu keys are "pref_Setting_" plus the screen name, e.g.
            // "pref_Setting_DailyForecast" for screen 3.
            screen(menu).findPreference("pref_Setting_" + SCREENS[i]).performClick();
            idle();
            // The menu shows its spinner as soon as an entry is tapped.
            assertTrue(spinnerShown(menu));
            // Robolectric does not start the next activity; the test takes the recorded intent and
            // opens the screen itself with open.
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(Activity_Settings_Base.class.getName(), next.getComponent().getClassName());
            assertEquals(i + 1, next.getIntExtra("PARAM_SETTINGSFRAGMENT_NO", 0));
            // Screen i+1 must hold the fragment named after it, e.g.
            // PrefFragment_Settings_VoiceEngine for screen 5.
            assertEquals("PrefFragment_Settings_" + SCREENS[i], open(next).getClass().getSimpleName());
            // Opening the screen must also remove the menu's own spinner.
            assertFalse("menu spinner left by screen " + (i + 1), spinnerShown(menu));
        }
    }

    @Test
    public void speechItemsAndVolumeOfTheThreeTabsAreSaved() {
        // A maximum stream volume of 15 is what the volume summary shows once a fixed volume is
        // switched on.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamMaxVolume(15);
        // Store key prefixes of the three forecast screens, in screen order 1 to 3.
        String[] stores = {"Pref_CurrWeather_Speak_", "Pref_WeatherFC3H_Speak_", "Pref_DailyForecast_Speak_"};
        for (int n = 0; n < 3; n++) {
            PreferenceFragmentCompat f = open(n + 1);
            String s = stores[n], item = "pref_SpeakItem_" + SCREENS[n], vol = "pref_SpeakVolume_" + SCREENS[n];
            // One click each turns RainSnow off and Wind on; the reads below pass the opposite
            // default, so a key that was never written fails.
            f.findPreference(item + "_RainSnow").performClick();
            f.findPreference(item + "_Wind").performClick();
            f.findPreference(vol + "_VolSet").performClick();
            assertEquals("15", f.findPreference(vol + "_VolValue").getSummary());
            slide(f, vol + "_VolValue", 7);
            assertFalse(prefs.getBoolean(s + "RainSnow", true));
            assertTrue(prefs.getBoolean(s + "Wind", false) && prefs.getBoolean(s + "VolSet", false));
            assertEquals(7, prefs.getInt(s + "VolValue", 0));
            assertEquals("7", f.findPreference(vol + "_VolValue").getSummary());
            // For screen 1 the expected list begins "Pref_CurrWeather_Speak_RainSnow"; the three
            // clicks and the slide must each announce exactly one name, in that order.
            assertEquals("[" + s + "RainSnow, " + s + "Wind, " + s + "VolSet, " + s + "VolValue]", announced().toString());
        }
    }

    @Test
    public void informationUpdateSettingsAreSavedAndAnnounced() {
        // Seeded before opening so the screen reads it at start; the summary is then expected to
        // show 30 seconds, not 45.
        prefs.edit().putInt("Pref_Weather_Udate_NotifyTime", 45).commit();
        PreferenceFragmentCompat f = open(4);
        String sec = app.getString(R.string.txt_Second);
        assertEquals("30" + sec, f.findPreference("pref_InformationUpdate_NotifyUpdate_Time").getSummary());
        // Entry 1 is the summary shown before any choice is made.
        assertEquals(entry(R.array.pref_List_UpdateInterval_Entries, 1), f.findPreference("pref_InformationUpdate_UpdateInterval").getSummary());
        // This stores the int 120, and the summary moves to entry 2.
        pick(f, "pref_InformationUpdate_UpdateInterval", "120");
        f.findPreference("pref_InformationUpdate_OnlyWifi").performClick();
        f.findPreference("pref_InformationUpdate_NotifyUpdate").performClick();
        // Bar position 19 is stored as 20 and shown as "20" with the seconds suffix.
        slide(f, "pref_InformationUpdate_NotifyUpdate_Time", 19);
        f.findPreference("pref_InformationUpdate_AutoLocation").performClick();
        assertEquals(120, prefs.getInt("Pref_Weather_Udate_Interval", 0));
        assertEquals(entry(R.array.pref_List_UpdateInterval_Entries, 2), f.findPreference("pref_InformationUpdate_UpdateInterval").getSummary());
        assertTrue(prefs.getBoolean("Pref_Weather_Udate_OnlyWifi", false));
        assertTrue(prefs.getBoolean("Pref_Weather_Udate_NotifyUpdate", false));
        assertEquals(20, prefs.getInt("Pref_Weather_Udate_NotifyTime", 0));
        assertEquals("20" + sec, f.findPreference("pref_InformationUpdate_NotifyUpdate_Time").getSummary());
        assertTrue(prefs.getBoolean("Pref_Weather_Udate_AutoLocation", false));
        // Five changes give five announcements, in the order they were made.
        assertEquals("[Pref_Weather_Udate_Interval, Pref_Weather_Udate_OnlyWifi, Pref_Weather_Udate_NotifyUpdate, "
                + "Pref_Weather_Udate_NotifyTime, Pref_Weather_Udate_AutoLocation]", announced().toString());

        // the location-settings entry opens the system's location settings through a chooser
        f.findPreference("pref_InformationUpdate_LocationSetting").performClick();
        // The started intent is a chooser whose real target travels in EXTRA_INTENT.
        Intent chooser = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, target.getAction());
    }

    @Test
    public void voiceEngineListRateAndPitchDialogsAndTest() {
        // The screen reads TTS availability when it opens, so it is set first; with it true, the
        // engine list is enabled.
        prefs.edit().putBoolean("Pref_Temp_TTSEngine_Available", true).commit();
        PreferenceFragmentCompat f = open(5);
        assertTrue(f.findPreference("pref_VoiceEngine").isEnabled());
        assertNotNull(f.findPreference("pref_Settings_VoiceEngine_VoiceRate"));
        // Engine value 0 replaces the rate and pitch items with the interval and
        // zero-pronunciation items; value 1 swaps them back.
        pick(f, "pref_VoiceEngine", "0");
        assertEquals(0, prefs.getInt("Pref_VoiceEngine", 1));
        assertNull(f.findPreference("pref_Settings_VoiceEngine_VoiceRate"));
        assertNotNull(f.findPreference("pref_Settings_VoiceEngine_VoiceInterval"));
        assertNotNull(f.findPreference("pref_Settings_VoiceEngine_ZeroPronuncication"));
        pick(f, "pref_VoiceEngine", "1");
        assertEquals(1, prefs.getInt("Pref_VoiceEngine", 0));
        assertNull(f.findPreference("pref_Settings_VoiceEngine_VoiceInterval"));
        // As on the update screen, bar position n saves n+1: 11 gives a rate of 12, and 4 gives a
        // pitch of 5.
        slide(f, "pref_Settings_VoiceEngine_VoiceRate", 11);
        slide(f, "pref_Settings_VoiceEngine_VoicePitch", 4);
        assertEquals(12, prefs.getInt("Pref_VoiceRate", 0));
        assertEquals(5, prefs.getInt("Pref_VoicePitch", 0));
        assertEquals("12", f.findPreference("pref_Settings_VoiceEngine_VoiceRate").getSummary());
        // Every pick announces, so choosing the same key twice gives two entries.
        assertEquals("[Pref_VoiceEngine, Pref_VoiceEngine, Pref_VoiceRate, Pref_VoicePitch]", announced().toString());
        f.findPreference("pref_Settings_VoiceEngine_VoiceText").performClick();
        f.findPreference("pref_VoiceEngine_ReloadEngine").performClick();
        // announced emptied the list, so the voice test and the engine reload are the first two
        // broadcasts.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(APP + "EVENT_OSTTSENGINE_VOICETEST", sent.get(0).getAction());
        assertEquals(APP + "EVENT_OSTTSENGINE_RELOADENGINE", sent.get(1).getAction());

        // an interval chosen for the built-in voice still shows after switching engines and back
        pick(f, "pref_VoiceEngine", "0");
        // "500" sits at index 2 of the interval values; that entry must still be the summary after
        // switching engines and back.
        pick(f, "pref_Settings_VoiceEngine_VoiceInterval", "500");
        pick(f, "pref_VoiceEngine", "1");
        pick(f, "pref_VoiceEngine", "0");
        assertEquals(entry(R.array.pref_List_VoiceInterval_Entries, 2), f.findPreference("pref_Settings_VoiceEngine_VoiceInterval").getSummary());
    }

    @Test
    public void withoutTtsTheScreenForcesTheAppsOwnVoiceUntilAReloadSucceeds() {
        // Engine 1 is stored while TTS is marked unavailable.
        prefs.edit().putInt("Pref_VoiceEngine", 1).putBoolean("Pref_Temp_TTSEngine_Available", false).commit();
        PreferenceFragmentCompat f = open(5);
        // Opening alone rewrites the engine to 0 and announces it, with no tap needed.
        assertEquals(0, prefs.getInt("Pref_VoiceEngine", 1));
        assertEquals("[Pref_VoiceEngine]", announced().toString());
        assertFalse(f.findPreference("pref_VoiceEngine").isEnabled());
        assertEquals(app.getString(R.string.msg_TTSVoiceEngine_NotAbvailable), f.findPreference("pref_VoiceEngine").getSummary());
        assertNull(f.findPreference("pref_Settings_VoiceEngine_VoiceRate"));
        assertNotNull(f.findPreference("pref_Settings_VoiceEngine_VoiceInterval"));

        // the service's answer to a reload, now with TTS
        prefs.edit().putBoolean("Pref_Temp_TTSEngine_Available", true).commit();
        // setPackage limits the broadcast to this app's receivers; idle delivers it to the screen.
        app.sendBroadcast(new Intent(APP + "EVENT_OSTTSENGINE_RELOADRETURN").setPackage(app.getPackageName()));
        idle();
        assertTrue(f.findPreference("pref_VoiceEngine").isEnabled());
        // Once enabled again, the summary shows entry 0, matching the engine value the screen
        // forced.
        assertEquals(entry(R.array.pref_List_VoiceEngine_Entries, 0), f.findPreference("pref_VoiceEngine").getSummary());
    }

    @Test
    public void otherSettingsAndTheHolidaysDialog() {
        PreferenceFragmentCompat f = open(6);
        // Each value is one of the list's entry values; e.g. "24" stores the int 24 and shows
        // entry 1 as the summary.
        pick(f, "pref_OtherSettings_TimeFormat", "24");
        pick(f, "Pref_OtherSettings_TemperatureUnit", "1");
        pick(f, "Pref_OtherSettings_WindSpeedUnit", "2");
        pick(f, "Pref_OtherSettings_PrecipitationAmountUnit", "1");
        pick(f, "pref_OtherSettings_AudioFocus", "1");
        pick(f, "pref_Option_HolidayLocale", "US");
        // Each click flips one stored flag; the reads below pass the opposite default, so an
        // unsaved flag fails.
        f.findPreference("pref_OtherSettings_StopSpeakByScreenFlash").performClick();
        f.findPreference("pref_OtherSettings_PlaySoundBeforeSpeak").performClick();
        assertEquals(24, prefs.getInt("Pref_TimeFormat", 0));
        assertEquals(1, prefs.getInt("Pref_Temperature_Unit", 0));
        assertEquals(2, prefs.getInt("Pref_WindSpeed_Unit", 0));
        assertEquals(1, prefs.getInt("Pref_PrecipitationAmount_Unit", 0));
        assertEquals(1, prefs.getInt("Pref_AudioFocus", 0));
        assertEquals("US", prefs.getString("Pref_Holidaylocale", ""));
        assertTrue(prefs.getBoolean("Pref_StopSpeak_ByScreenFlash", false));
        assertFalse(prefs.getBoolean("Pref_PlaySound_BeforeSpeak", true));
        assertEquals(entry(R.array.pref_List_TimeFormat_Entries, 1), f.findPreference("pref_OtherSettings_TimeFormat").getSummary());
        assertEquals("[Pref_TimeFormat, Pref_Temperature_Unit, Pref_WindSpeed_Unit, Pref_PrecipitationAmount_Unit, "
                + "Pref_AudioFocus, Pref_Holidaylocale, Pref_StopSpeak_ByScreenFlash, Pref_PlaySound_BeforeSpeak]",
                announced().toString());

        // Japan's holidays (stored in lower case), one valid additional holiday, one with month 0
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Slots 2 and 5 of the additional holidays: slot 2 is 15 June of this year, while slot 5
        // has month 0, which is not a valid month.
        prefs.edit().putString("Pref_Holidaylocale", "jp")
                .putBoolean("Pref_additionalholidays_set_2", true).putInt("Pref_additionalholidays_year_2", year)
                .putInt("Pref_additionalholidays_month_2", 6).putInt("Pref_additionalholidays_day_2", 15)
                .putBoolean("Pref_additionalholidays_set_5", true).putInt("Pref_additionalholidays_year_5", year)
                .putInt("Pref_additionalholidays_month_5", 0).putInt("Pref_additionalholidays_day_5", 3).commit();
        f.findPreference("pref_Option_ShowHolidays").performClick();
        idle();
        // The holiday list is a platform android.app.AlertDialog, so it is found through
        // ShadowAlertDialog rather than through the fragment manager.
        android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        // The dialog's view is a ScrollView whose first child is the TextView holding the list.
        ScrollView scroll = (ScrollView) shadowOf(shown).getView();
        String text = ((TextView) scroll.getChildAt(0)).getText().toString();
        // The list spans this year and the next, so the same date must appear for both years.
        assertTrue(text, text.contains(year + "/02/11") && text.contains((year + 1) + "/02/11"));
        // %04d matches the zero-padded year used in the text.
        assertTrue(text, text.contains(String.format("%04d/06/15", year)));
        assertFalse(text, text.contains(year + "/00/03"));
        // Showing the dialog clears the set flag of the invalid slot 5.
        assertFalse(prefs.getBoolean("Pref_additionalholidays_set_5", true));
    }
}
