/*
 * Drives VoiceWeatherService end to end under Robolectric. Each test starts a WeatherServerStub
 * and commits its base URL to the app's preferences. It then starts the service with a trigger
 * intent, or hands the running service a new one, and waits for the three UPDATED broadcasts or
 * for tabs and widgets to show the stub's temperatures. Waiting is done by await, which idles the
 * main looper between polls. Expected texts are recomputed with WeatherServerStub.temperature
 * rather than fixed in the test, and ShadowLocationServices.sLocation supplies the device location
 * the service reads. tearDown destroys the service before stopping the stub.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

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
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** VoiceWeatherService against WeatherServerStub on loopback; the device's location is ShadowLocationServices. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceWeatherServiceTest.ShadowLocationServices.class)
public class VoiceWeatherServiceTest {
    private static final String ACT = "jp.gr.java_conf.matchama.VoiceWeather.";
    /**
     * Indexed by kind: 0 current, 1 3-hour, 2 daily. updated(kind) and awaitUpdated both depend on
     * this order.
     */
    private static final String[] UPDATED = {ACT + "EVENT_CURRENTWEATHER_UPDATED", ACT + "EVENT_WEATHERFORECAST_UPDATED",
            ACT + "EVENT_DAILYFORECAST_UPDATED"};
    private static final int PARIS = 2988507;       // city.db, nearest to the location below
    private static final int NAHA = 1856035;        // city.db and the Okinawa list, far from the big cities

    /**
     * Any other method on the proxied client returns null; only getLastLocation answers, with an
     * already completed Task.
     */
    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        /**
         * Null until a test sets it, in which case getLastLocation completes with a null location.
         */
        static Location sLocation;

        @Implementation
        public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                    new Class<?>[]{FusedLocationProviderClient.class},
                    (proxy, method, args) -> method.getName().equals("getLastLocation") ? Tasks.forResult(sLocation) : null);
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final WeatherServerStub mStub = new WeatherServerStub();
    /**
     * Stays null until the first startService, so tearDown only destroys a service that was
     * actually built.
     */
    private ServiceController<VoiceWeatherService> mService = null;
    /**
     * The first value of the Tokyo list. The boot and refresh tests expect this city's weather
     * when no other city has been chosen.
     */
    private int mTokyo;

    @Before
    public void setUp() throws Exception {
        mStub.start();
        // Written with commit, which is synchronous, so the stub's address is already stored when
        // the service first starts.
        pref().edit().putString("Pref_Weather_Api_BaseUrl", mStub.getBaseUrl()).commit();
        mTokyo = Integer.parseInt(mApp.getResources().getStringArray(R.array.pref_List_Location_Tokyo_Values)[0]);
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

    /** Starts the service, or hands the running one the next intent. */
    private void startService(Intent intent) {
        // The first call builds the service, runs onCreate and starts it with startId 1. Later
        // calls reuse the same controller with startId 2, so the service gets another
        // onStartCommand without a second onCreate.
        if (mService == null) {
            mService = Robolectric.buildService(VoiceWeatherService.class, intent).create().startCommand(0, 1);
        } else {
            mService.withIntent(intent).startCommand(0, 2);
        }
    }

    private Intent trigger(int trigger) {
        return new Intent(mApp, VoiceWeatherService.class).putExtra("PARAM_SERVICE_TRIGGER", trigger);
    }

    private void locationChanged(int cityId) {
        // The broadcast is limited to the app's own package and carries the new city id. Callers
        // then wait for that city's UPDATED broadcasts.
        mApp.sendBroadcast(new Intent(ACT + "EVENT_LOCATION_CHANGED").setPackage(mApp.getPackageName()).putExtra("PARAM_CITY_ID", cityId));
    }

    /** Runs the main looper until condition holds, for up to 10 s (the service and the tabs work on their own threads). */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 25 ms give the 10 s limit. Each round idles the looper before checking, so
        // results posted by other threads are delivered first. A timeout returns false instead of
        // throwing, so callers decide whether to assert.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A missing view yields "" rather than an exception, so await conditions simply keep
        // polling.
        return (view == null) ? "" : view.getText().toString();
    }

    /** The last UPDATED broadcast of kind (0 current, 1 3-hour, 2 daily), or null. */
    private Intent updated(int kind) {
        Intent last = null;
        // The broadcast list is copied before iterating because the service's threads may add to
        // it meanwhile. The scan runs to the end so the latest match wins: after Osaka and then
        // Paris, Paris's broadcasts are returned.
        for (Intent intent : new ArrayList<>(shadowOf(mApp).getBroadcastIntents())) {
            if (UPDATED[kind].equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /** Waits for all three UPDATED broadcasts for cityId and returns their record counts. */
    private int[] awaitUpdated(int cityId) throws InterruptedException {
        int[] counts = new int[3];
        // The condition holds only when the latest broadcast of every kind names cityId. Counts
        // are overwritten on each poll, so the returned values come from the poll that succeeded.
        boolean done = await(() -> {
            for (int kind = 0; kind < 3; kind++) {
                Intent intent = updated(kind);
                // A stale broadcast for the previous city fails the check, so a city change is not
                // mistaken for done.
                if ((intent == null) || (VoiceWeatherLib.GetWeatherMainData(intent).mCityId != cityId)) {
                    return false;
                }
                counts[kind] = intent.getIntExtra("PARAM_WEATHERDATA_COUNT", 0);
            }
            return true;
        });
        assertTrue("no UPDATED broadcasts for city " + cityId, done);
        return counts;
    }

    /** The stub's temperature text of cityId at epoch second t. */
    private String temp(int cityId, long t) {
        return VoiceWeatherLib.getTemeratureText(mApp, WeatherServerStub.temperature(cityId, t), 0);
    }

    /** The stub's temperatures now, at the first 3-hour slot, and today's max and min. */
    private String[] expected(int cityId) {
        // Worked example for now = 1700000000. The 3-hour slot is 157407*10800 + 10800 =
        // 1700006400. The day starts at 19675*86400 = 1699920000 (UTC). The max is then read at
        // 1699970400 (14:00) and the min at 1699927200 (02:00).
        long now = System.currentTimeMillis() / 1000;
        long day = now / 86400 * 86400;
        return new String[]{temp(cityId, now), temp(cityId, now / 10800 * 10800 + 10800), temp(cityId, day + 14 * 3600),
                temp(cityId, day + 2 * 3600)};
    }

    private void assertCityWeather(int cityId) throws InterruptedException {
        // A known city yields 1 current, 40 3-hour and 7 daily records. The current temperature is
        // checked at the record's own mDate within 0.001, so the check doesn't depend on when the
        // fetch ran.
        assertArrayEquals(new int[]{1, 40, 7}, awaitUpdated(cityId));
        VoiceWeatherLib.WeatherDataClass current = VoiceWeatherLib.GetWeatherData(updated(0), "PARAM_WEATHERDATA_DATA_0");
        assertEquals(WeatherServerStub.temperature(cityId, current.mDate), current.mTemperature, 0.001);
    }

    @Test
    public void threeTabsShowTheStubsWeatherForTheChosenCity() throws Exception {
        startService(trigger(1));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Each tab is added with commitNow so its view exists before getView is called below.
        Fragment[] tabs = {new Fragment_Main_CurrentWeather(), new Fragment_Main_WeatherForecast(), new Fragment_Main_DailyForecast()};
        for (Fragment tab : tabs) {
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        }
        int[] ids = {R.id.txt_currentweather_temperature, R.id.txt_weatherforecast3h_temperature, R.id.txt_dailyforecast_tempmax};
        String[] expected = expected(mTokyo);
        for (int i = 0; i < 3; i++) {
            View root = tabs[i].getView();
            int id = ids[i];
            String want = expected[i];
            // The result of await is ignored on purpose; the assertEquals that follows reports the
            // actual text if the wait timed out.
            await(() -> want.equals(text(root, id)));
            assertEquals(expected[i], text(root, id));
        }
        // The current tab also shows the city id, which is Tokyo's by default.
        assertEquals(Integer.toString(mTokyo), text(tabs[0].getView(), R.id.tv_CurrentWeather_CityId));
    }

    @Test
    public void aCityFromTheJapanListTheWorldListOrThePresentLocationShowsItsWeather() throws Exception {
        startService(trigger(1));
        // Osaka comes from the Japan list. Paris, reached further down through the device
        // location, stands for the world case.
        int osaka = Integer.parseInt(mApp.getResources().getStringArray(R.array.pref_List_Location_Osaka_Values)[0]);
        locationChanged(osaka);
        assertCityWeather(osaka);

        // present location: the refresh alarm looks up the city nearest to the device's last location
        ShadowLocationServices.sLocation = new Location("gps");
        ShadowLocationServices.sLocation.setLatitude(48.85);
        ShadowLocationServices.sLocation.setLongitude(2.35);
        // The fine-location permission and the AutoLocation preference are both set before trigger
        // 2. The service must then store PARIS as the last location city.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pref().edit().putBoolean("Pref_Weather_Udate_AutoLocation", true).commit();
        startService(trigger(2));
        assertCityWeather(PARIS);
        assertEquals(PARIS, pref().getInt("Pref_Temp_Last_Loc_CityId", 0));
    }

    @Test
    public void thePresentLocationScreenChoosesTheNearestCityWhoseWeatherIsShown() throws Exception {
        startService(trigger(1));
        ShadowLocationServices.sLocation = new Location("gps");
        ShadowLocationServices.sLocation.setLatitude(26.21);
        ShadowLocationServices.sLocation.setLongitude(127.68);
        // Opens the location sub-list for region 910 with the device placed near Naha.
        AppCompatActivity screen = Robolectric.buildActivity(Activity_LocationList_Sub.class,
                new Intent(mApp, Activity_LocationList_Sub.class).putExtra("PARAM_LOCCODE_REGION_NO", 910)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat list = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        list.findPreference("pref_LocationSelection_FindNearByCity").performClick();
        // Confirms the first dialog. The second dialog must name the nearest city, and confirming
        // it stores NAHA as the chosen city and fetches its weather.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(sure).getMessage().toString().contains("Naha"));
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertCityWeather(NAHA);
        assertEquals(NAHA, pref().getInt("Pref_Location_CityId", 0));
    }

    @Test
    public void anUnknownCityIdShowsNoData() throws Exception {
        startService(trigger(1));
        // An id the stub doesn't know still produces all three broadcasts, each with zero records
        // and a current get-date of 0.
        locationChanged(90000001);
        assertArrayEquals(new int[]{0, 0, 0}, awaitUpdated(90000001));
        assertEquals(0, VoiceWeatherLib.GetWeatherMainData(updated(0)).mGetDate);
    }

    @Test
    public void theBootReceiverStartsTheServiceWhichFetchesAndSetsTheAlarm() throws Exception {
        // Permissions and exact alarms are allowed before the boot broadcast so that the service
        // can schedule its alarm and the final check can find it.
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        new VoiceWeatherBroadCastReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver only records a service start under Robolectric; the test runs that intent
        // itself.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(4, started.getIntExtra("PARAM_SERVICE_TRIGGER", 0));
        startService(started);
        assertCityWeather(mTokyo);
        assertNotNull(shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void theRefreshAlarmFetchesAndSetsTheNextAlarm() throws Exception {
        // With an interval of 30, the next alarm should fall at now + 30*60*1000 = 1,800,000 ms,
        // checked with a one-minute tolerance.
        pref().edit().putInt("Pref_Weather_Udate_Interval", 30).commit();
        new TimerAlarmBroadcastReceiver().onReceive(mApp, new Intent(ACT + "EVENT_TIMER_UPDATEWEATHERINFO"));
        Intent[] started = new Intent[1];
        // The receiver's service start is polled because it may arrive after onReceive returns.
        await(() -> (started[0] = shadowOf(mApp).getNextStartedService()) != null);
        assertEquals(2, started[0].getIntExtra("PARAM_SERVICE_TRIGGER", 0));
        startService(started[0]);
        assertCityWeather(mTokyo);

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 30 * 60 * 1000L, alarm.getTriggerAtMs(), 60 * 1000L);
        // The alarm's PendingIntent targets TimerAlarmBroadcastReceiver with the same refresh
        // action, so each refresh sets up the next one.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(TimerAlarmBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(ACT + "EVENT_TIMER_UPDATEWEATHERINFO", fired.getAction());
    }

    @Test
    public void eachWidgetShowsTheWeather() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(mApp);
        // Views are re-inflated on every update, so getViewFor shows the latest RemoteViews.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        int[] widgets = {shadowOf(manager).createWidget(AppWidgetCurrentWeather.class, R.layout.layout_appwidgetcurrentweather),
                shadowOf(manager).createWidget(AppWidgetWeatherForecast3h.class, R.layout.layout_appwidgetweatherforecast3h),
                shadowOf(manager).createWidget(AppWidgetDailyForecast.class, R.layout.layout_appwidgetdailyforecast)};
        String unit = VoiceWeatherLib.GetTemperatureUnitText(mApp, 0);
        String[] expected = expected(mTokyo);
        // The daily widget shows max/min followed by the unit in one text; the other two widgets
        // show a single temperature plus the unit.
        String[] texts = {expected[0] + unit, expected[1] + unit, expected[2] + "/" + expected[3] + unit};
        int[] textIds = {R.id.widget_txt_temp, R.id.widget_txt_temp_1st, R.id.widget_txt_temp_1st};
        int[] imageIds = {R.id.VoiceWeatherImage, R.id.VoiceWeatherImage_1st, R.id.VoiceWeatherImage_1st};
        // The widget type sent with trigger 3, one per widget in the same order as widgets.
        int[] types = {1, 10, 20};
        for (int i = 0; i < 3; i++) {
            startService(trigger(3).putExtra("PARAM_APPWIDGET_TYPE", types[i]));
            int widget = widgets[i];
            int id = textIds[i];
            String want = texts[i];
            await(() -> want.equals(text(shadowOf(manager).getViewFor(widget), id)));
            assertEquals(texts[i], text(shadowOf(manager).getViewFor(widget), id));
            // the provider's click intents are kept
            assertNotNull(shadowOf((View) shadowOf(manager).getViewFor(widget).findViewById(imageIds[i])).getOnClickListener());
        }
    }
}
