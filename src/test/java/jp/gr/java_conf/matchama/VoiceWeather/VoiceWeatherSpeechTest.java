/*
 * Tests what VoiceWeatherService says, with weather from WeatherServerStub. startService
 * initialises the service's TextToSpeech by calling its init listener with a chosen status. Tab
 * taps, widget clicks, schedule alarms and voice-test broadcasts then make the service speak, and
 * the tests read the texts the TTS shadow recorded. For the built-in voice they read the raw clips
 * ShadowClips saw played. Preferences written before each action pick the unit, schedule, voice
 * engine and zero reading. setUp clears sPlayed, and tearDown destroys the service before stopping
 * the stub.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.gr.java_conf.matchama.VoiceWeather.VoiceWeatherServiceTest.await;
import static jp.gr.java_conf.matchama.VoiceWeather.VoiceWeatherServiceTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The speech half of VoiceWeatherService, against WeatherServerStub; the built-in voice's clips are recorded by ShadowClips. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceWeatherSpeechTest.ShadowClips.class)
public class VoiceWeatherSpeechTest {
    private static final String ACT = "jp.gr.java_conf.matchama.VoiceWeather.";
    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday (1) gives "sun". The entries build the
     * Pref_Schedule_<day>_<n> keys.
     */
    private static final String[] DAYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};

    /** Records the raw resources SoundPool plays, in order. */
    @Implements(SoundPool.class)
    public static class ShadowClips extends ShadowSoundPool {
        /**
         * Synchronized because clips may be played from the service's threads while the test
         * thread reads the list.
         */
        static final List<Integer> sPlayed = Collections.synchronizedList(new ArrayList<>());
        /**
         * Kept per SoundPool instance. A sound id that was never loaded maps to 0.
         */
        private final SparseIntArray mRes = new SparseIntArray();

        @Implementation
        protected int load(Context context, int resId, int priority) {
            int id = super.load(context, resId, priority);
            mRes.put(id, resId);
            return id;
        }

        @Implementation
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerIId) {
            sPlayed.add(mRes.get(soundId));
            return super._play(soundId, left, right, priority, loop, rate, playerIId);
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final WeatherServerStub mStub = new WeatherServerStub();
    private ServiceController<VoiceWeatherService> mService = null;

    @Before
    public void setUp() throws Exception {
        mStub.start();
        pref().edit().putString("Pref_Weather_Api_BaseUrl", mStub.getBaseUrl()).commit();
        ShadowClips.sPlayed.clear();
    }

    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
        mStub.stop();
    }

    private SharedPreferences pref() {
        return mApp.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
    }

    /** Starts the service (or hands it the next intent) and, the first time, initialises its TTS with status. */
    private void startService(Intent intent, int ttsStatus) {
        if (mService == null) {
            mService = Robolectric.buildService(VoiceWeatherService.class, intent).create().startCommand(0, 1);
            // Calls the init listener of the last TextToSpeech created, during the service's
            // create, with ttsStatus. This happens only on the first start; later intents reuse
            // the already initialised engine.
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(ttsStatus);
        } else {
            mService.withIntent(intent).startCommand(0, 2);
        }
    }

    private Intent trigger(int trigger) {
        return new Intent(mApp, VoiceWeatherService.class).putExtra("PARAM_SERVICE_TRIGGER", trigger);
    }

    private void send(Intent intent) {
        mApp.sendBroadcast(intent.setPackage(mApp.getPackageName()));
        // Idling the main looper lets the receivers handle the broadcast before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> spoken() {
        // Reads the most recently created engine, which after a reload is the new instance.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** Waits for the n-th spoken text and returns it. */
    private static String awaitSpoken(int n) throws InterruptedException {
        // n counts from 1, so awaitSpoken(2) waits until at least two texts have been spoken.
        assertTrue("nothing spoken", await(() -> spoken().size() >= n));
        return spoken().get(n - 1);
    }

    private String city() {
        // The first Tokyo entry, the city name the checked utterances begin with.
        return mApp.getResources().getStringArray(R.array.pref_List_Location_Tokyo_Entries)[0];
    }

    @Test
    public void aTapOnEachTabsRowSpeaksItsRecordInTheChosenUnit() throws Exception {
        // Unit 1 is set before the start, so every tab's speech must say "degrees Fahrenheit".
        pref().edit().putInt("Pref_Temperature_Unit", 1).commit();
        startService(trigger(1), TextToSpeech.SUCCESS);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Fragment[] tabs = {new Fragment_Main_CurrentWeather(), new Fragment_Main_WeatherForecast(), new Fragment_Main_DailyForecast()};
        int[] rows = {R.id.Row_CurrentWeather_Weather, R.id.Row_WeatherForecast3H_Weather, R.id.Row_DailyForecast_Weather};
        int[] temps = {R.id.txt_currentweather_temperature, R.id.txt_weatherforecast3h_temperature, R.id.txt_dailyforecast_tempmin};
        int[] descs = {R.id.txt_currentweather_desc, R.id.txt_weatherforecast3h_desc, R.id.txt_dailyforecast_desc};
        for (int i = 0; i < 3; i++) {
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tabs[i]).commitNow();
            View root = tabs[i].getView();
            int temp = temps[i];
            // The test waits for the temperature text so the row has a record to speak before it
            // is tapped.
            assertTrue(await(() -> !text(root, temp).isEmpty()));
            View row = root.findViewById(rows[i]);
            // A down/up pair at (0,0) is dispatched to the row as raw touch events.
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            // Each tap adds one utterance, so tab i's speech is text i+1.
            String said = awaitSpoken(i + 1);
            assertTrue(said, said.startsWith(city() + ", "));
            assertTrue(said, said.contains(text(root, descs[i]) + ", "));
            assertTrue(said, said.contains(text(root, temp) + " degrees Fahrenheit"));
        }
        // The daily utterance must name both the max and the min between " high " and " low ".
        assertTrue(spoken().get(2), spoken().get(2).contains(" high " + text(tabs[2].getView(), R.id.txt_dailyforecast_tempmax) + " low "));
    }

    @Test
    public void aWidgetTapSpeaksItsSlot() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(mApp);
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        // The widget is created before the service starts so the type-10 update reaches it.
        int widget = shadowOf(manager).createWidget(AppWidgetWeatherForecast3h.class, R.layout.layout_appwidgetweatherforecast3h);
        startService(trigger(3).putExtra("PARAM_APPWIDGET_TYPE", 10), TextToSpeech.SUCCESS);
        String unit = VoiceWeatherLib.GetTemperatureUnitText(mApp, 0);
        assertTrue(await(() -> text(shadowOf(manager).getViewFor(widget), R.id.widget_txt_temp_2nd).endsWith(unit)));
        // The unit suffix is stripped so the number can be found in speech, which says "degrees
        // Celsius" under the default unit 0.
        String temp = text(shadowOf(manager).getViewFor(widget), R.id.widget_txt_temp_2nd).replace(unit, "");

        // A click on the second slot's image must speak that slot's temperature.
        shadowOf(manager).getViewFor(widget).findViewById(R.id.VoiceWeatherImage_2nd).performClick();
        String said = awaitSpoken(1);
        assertTrue(said, said.contains(", " + temp + " degrees Celsius"));
    }

    @Test
    public void aScheduleSwitchedOnSetsItsAlarmWhichSpeaksOnItsWeekdaysOnly() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        startService(trigger(1), TextToSpeech.SUCCESS);
        // Worked example: at 08:32:17 the schedule time becomes 08:27:00.000 today. That has
        // already passed, so the alarm must fire at exactly 08:27:00.000 tomorrow.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, -5);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // Read from a fresh Calendar, so the shift applied to at doesn't change the weekday.
        String today = DAYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        // Schedule 3 is switched on with type 1 at that time, flagged for today's weekday only.
        pref().edit().putBoolean("Pref_Schedule_onoff_3", true).putInt("Pref_Schedule_type_3", 1)
                .putInt("Pref_Schedule_hour_3", at.get(Calendar.HOUR_OF_DAY)).putInt("Pref_Schedule_minute_3", at.get(Calendar.MINUTE))
                .putBoolean("Pref_Schedule_" + today + "_3", true).commit();
        Intent onoff = new Intent(ACT + "EVENT_SCHEDULE_TIMER_ONOFF").putExtra("PARAM_SCHEDULE_NO", 3);
        // The same onoff intent is reused further down with state false.
        send(onoff.putExtra("PARAM_SCHEDULE_STATE", true));

        // 5 minutes ago, so tomorrow at that time
        ShadowAlarmManager.ScheduledAlarm alarm = scheduleAlarm();
        at.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());
        assertTrue(alarm.isAllowWhileIdle());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(TimerAlarmBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(3, fired.getIntExtra("PARAM_SCHEDULE_NO", -1));

        // on today's weekday: the service is started with trigger 11 and speaks the current weather
        new TimerAlarmBroadcastReceiver().onReceive(mApp, fired);
        Intent[] started = new Intent[1];
        assertTrue(await(() -> (started[0] = shadowOf(mApp).getNextStartedService()) != null));
        assertEquals(11, started[0].getIntExtra("PARAM_SERVICE_TRIGGER", 0));
        // The status passed here has no effect because the service already exists; only the intent
        // is delivered.
        startService(started[0], 0);
        assertTrue(awaitSpoken(1).startsWith(city() + ", "));

        // another day only: silent
        pref().edit().putBoolean("Pref_Schedule_" + today + "_3", false)
                .putBoolean("Pref_Schedule_" + DAYS[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) % 7] + "_3", true).commit();
        // On a day that isn't flagged, the receiver's run is detected by a new
        // EVENT_SCHEDULE_TIMER_ONOFF broadcast. The sleep leaves time for any late service start,
        // and then no start and still only one utterance are asserted.
        int onoffs = onoffCount();
        new TimerAlarmBroadcastReceiver().onReceive(mApp, fired);
        assertTrue(await(() -> onoffCount() > onoffs));
        Thread.sleep(300);
        assertNull(shadowOf(mApp).getNextStartedService());
        assertEquals(1, spoken().size());

        // Switching the schedule off must remove its alarm, which scheduleAlarm then reports as
        // null.
        send(onoff.putExtra("PARAM_SCHEDULE_STATE", false));
        assertNull(scheduleAlarm());
    }

    private ShadowAlarmManager.ScheduledAlarm scheduleAlarm() {
        // Returns the first alarm whose saved intent action is EVENT_TIMER_SCHEDULE, or null if
        // there is none.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if ((ACT + "EVENT_TIMER_SCHEDULE").equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private int onoffCount() {
        return (int) shadowOf(mApp).getBroadcastIntents().stream().filter(i -> (ACT + "EVENT_SCHEDULE_TIMER_ONOFF").equals(i.getAction())).count();
    }

    @Test
    public void aDailyScheduleSpeaksItsDayRepeated() throws Exception {
        // Schedule 4 speaks the day 2 days ahead and repeats once, so the second utterance must
        // equal the first.
        pref().edit().putInt("Pref_Schedule_dailyforecast_date_4", 2).putInt("Pref_Schedule_dailyforecast_repeat_4", 1).commit();
        startService(trigger(13).putExtra("PARAM_SCHEDULE_NO", 4), TextToSpeech.SUCCESS);
        String said = awaitSpoken(2);
        assertEquals(said, spoken().get(0));
        // the stub's daily records are today, tomorrow, ...: record 2 of the daily UPDATED broadcast
        Intent daily = null;
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            // Keeps the last daily broadcast. Record 2 in it is the day 2 days ahead, matching
            // date 2.
            daily = (ACT + "EVENT_DAILYFORECAST_UPDATED").equals(intent.getAction()) ? intent : daily;
        }
        String max = VoiceWeatherLib.getTemeratureText(mApp, VoiceWeatherLib.GetWeatherData(daily, "PARAM_WEATHERDATA_DATA_2").mTemperatureMax, 0);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        // The weekday name comes from txt_Speech_DayOfWeek, indexed by DAY_OF_WEEK - 1 of today
        // plus 2 days.
        assertTrue(said, said.contains(mApp.getResources().getStringArray(R.array.txt_Speech_DayOfWeek)[day.get(Calendar.DAY_OF_WEEK) - 1]));
        assertTrue(said, said.contains(" high " + max + " low "));
    }

    @Test
    public void theVoiceTestSpeaksWithTtsAndWithTheBuiltInVoiceReadingZeroAsTheScreenShows() throws Exception {
        // An intent with no trigger extra only creates the service and initialises its engine.
        startService(new Intent(mApp, VoiceWeatherService.class), TextToSpeech.SUCCESS);
        Intent voiceTest = new Intent(ACT + "EVENT_OSTTSENGINE_VOICETEST");
        send(voiceTest);
        assertEquals("This is a voice test, Clear sky, 10.5 degrees Celsius", awaitSpoken(1));

        // the stored reading 0 counts in a Japanese locale only; elsewhere the screen shows, and the voice reads, 1
        pref().edit().putInt("Pref_VoiceEngine", 0).putInt("Pref_VoiceInterval", 0).putInt("Pref_ZeroPronunciation", 0).commit();
        Locale locale = Locale.getDefault();
        try {
            // The first pass runs in the default locale and expects voice_zero_zero. The locale is
            // then switched, so the second pass runs under Locale.JAPAN and expects
            // voice_zero_rei. Both passes play the seven clips of "clear, 10.5 degrees Celsius".
            for (int zero : new int[]{R.raw.voice_zero_zero, R.raw.voice_zero_rei}) {
                ShadowClips.sPlayed.clear();
                send(voiceTest);
                assertTrue(await(() -> ShadowClips.sPlayed.size() >= 7));
                assertEquals(Arrays.asList(R.raw.sound_beforespeak, R.raw.voice_clear, R.raw.voice_one, zero, R.raw.voice_point,
                        R.raw.voice_five, R.raw.voice_celsius), ShadowClips.sPlayed);
                Locale.setDefault(Locale.JAPAN);
            }
        } finally {
            // Restores the default locale even when an assertion fails, so later tests aren't
            // affected.
            Locale.setDefault(locale);
        }
        // Only the first voice test went through TTS; the two built-in passes added no text.
        assertEquals(1, spoken().size());
    }

    @Test
    public void theReloadAnswersAndWritesTheEngineState() throws Exception {
        // An ERROR init must write false to the availability flag, which is read with a default of
        // true so that a missing write fails the test.
        startService(new Intent(mApp, VoiceWeatherService.class), TextToSpeech.ERROR);
        assertFalse(pref().getBoolean("Pref_Temp_TTSEngine_Available", true));
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The reload shuts the first engine down and creates a second one. RELOADRETURN is
        // broadcast only after the new engine's init succeeds, which also writes the flag back to
        // true.
        send(new Intent(ACT + "EVENT_OSTTSENGINE_RELOADENGINE"));
        TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotSame(first, second);
        assertTrue(shadowOf(first).isShutdown());
        assertFalse(shadowOf(mApp).getBroadcastIntents().stream().anyMatch(i -> (ACT + "EVENT_OSTTSENGINE_RELOADRETURN").equals(i.getAction())));
        shadowOf(second).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(pref().getBoolean("Pref_Temp_TTSEngine_Available", false));
        assertTrue(shadowOf(mApp).getBroadcastIntents().stream().anyMatch(i -> (ACT + "EVENT_OSTTSENGINE_RELOADRETURN").equals(i.getAction())));
    }
}
