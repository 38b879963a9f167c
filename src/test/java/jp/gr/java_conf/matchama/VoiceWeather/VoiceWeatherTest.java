/*
 * Walks the app's screens as a user meets them under Robolectric. splashAnswering and
 * answerPermissions play a new user's answers to the splash's explanation dialog and permission
 * request, and the tests then follow the intents of started activities. The main test runs
 * VoiceWeatherService against a WeatherServerStub until the three tabs fill. It prints each tab's
 * rows and checks the action-bar subtitle against saved update times. Other tests cover the two
 * ways the splash closes the app and the spinner each menu entry shows.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The splash as a new user meets it, and the main screen's tabs, 'last updated' text and menu. */
@RunWith(RobolectricTestRunner.class)
public class VoiceWeatherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        // idleFor runs every task due within the next 600 ms, so delayed posts fire, not only
        // those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Starts the splash and presses the explanation dialog's button. */
    private Activity_Splash splashAnswering(int button) {
        Activity_Splash splash = Robolectric.buildActivity(Activity_Splash.class).setup().get();
        // Right after setup, the latest dialog is the explanation.
        AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
        explain.getButton(button).performClick();
        idle();
        return splash;
    }

    /** Answers the permission request, granting all but the permission named by deny. */
    private static void answerPermissions(Activity_Splash splash, Application app, String deny) {
        ShadowActivity.PermissionsRequest req = shadowOf(splash).getLastRequestedPermission();
        // The splash must ask with request code 1000, and the same code is passed back in the
        // result.
        assertEquals(1000, req.requestCode);
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // A null deny grants everything, since equals(null) is false.
            boolean granted = !req.requestedPermissions[i].equals(deny);
            // Granted permissions are also recorded on the application, so later permission checks
            // agree with the results passed back.
            if (granted) shadowOf(app).grantPermissions(req.requestedPermissions[i]);
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Calls the splash's result callback directly, with the permission names as they were
        // requested.
        splash.onRequestPermissionsResult(1000, req.requestedPermissions, results);
        idle();
    }

    /**
     * The tour the README names: a new user goes through the splash to the main screen, whose three tabs show
     * the weather of WeatherServerStub (started here on loopback) and are printed.
     */
    @Test
    public void newUserGoesThroughSplashToMainScreenWithThreeTabs() throws Exception {
        WeatherServerStub stub = new WeatherServerStub().start();
        app.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE).edit()
                .putString("Pref_Weather_Api_BaseUrl", stub.getBaseUrl()).commit();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Activity_Splash splash = splashAnswering(DialogInterface.BUTTON_POSITIVE);
        // Still the explanation dialog; it is kept to prove that the next dialog is a different
        // one.
        AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
        answerPermissions(splash, app, null);

        // the battery (Doze) dialog, then the main screen
        AlertDialog doze = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(explain, doze);
        doze.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(VoiceWeather.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        VoiceWeather main = Robolectric.buildActivity(VoiceWeather.class, next).setup().get();
        idle();
        // The main screen starts the service with trigger 1; the test runs that intent itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(1, service.getIntExtra("PARAM_SERVICE_TRIGGER", 0));
        ViewPager2 pager = main.findViewById(R.id.vp_main);
        assertEquals(3, pager.getAdapter().getItemCount());
        List<String> pages = new ArrayList<String>();
        // The pager's fragments are children of the fragment at android.R.id.content, so they are
        // listed through its child manager.
        Fragment owner = main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        for (Fragment f : owner.getChildFragmentManager().getFragments()) pages.add(f.getClass().getSimpleName());
        assertEquals(3, pages.size());
        assertTrue(pages.contains("Fragment_Main_CurrentWeather"));
        assertTrue(pages.contains("Fragment_Main_WeatherForecast"));
        assertTrue(pages.contains("Fragment_Main_DailyForecast"));

        // the service the main screen started answers the tabs with the stand-in's weather
        ServiceController<VoiceWeatherService> controller =
                Robolectric.buildService(VoiceWeatherService.class, service).create().startCommand(0, 1);
        int[] tables = {R.id.tableLayout_currentweather, R.id.tableLayout_weatherlist, R.id.tableLayout_dailylist};
        // Polls for up to 400*25 ms = 10 s until the daily table has its first row and at least
        // one more.
        for (int i = 0; (i < 400) && (rows(main, tables[2]).size() < 2); i++) {
            Thread.sleep(25);
            idle();
        }
        for (int i = 0; i < tables.length; i++) {
            List<String> rows = rows(main, tables[i]);
            System.out.println("== tab " + (i + 1) + ": " + pages.get(i));
            for (String row : rows) System.out.println(row);
            // The first row is skipped as a header; the rest must contain a digit.
            assertTrue(rows.toString(), rows.size() > 1 && String.join(" ", rows.subList(1, rows.size())).matches(".*\\d.*"));
        }
        controller.destroy();
        stub.stop();

        // 'last updated': the request shows the saved time of the page on screen, not another page's
        long t = 1700000000000L;
        // Current is saved as 0 and daily as t. On the current page the subtitle must show the
        // no-data text, and on page 2 it must show t formatted.
        app.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE).edit()
                .putLong("Pref_Temp_Display_CurrentWeather_DateTime", 0L)
                .putLong("Pref_Temp_Display_DailyForecast_DateTime", t).commit();
        app.sendBroadcast(new Intent("jp.gr.java_conf.matchama.VoiceWeather.EVENT_UPDATEDATETIME_REQUEST")
                .setPackage(app.getPackageName()));
        idle();
        String subtitle = main.getSupportActionBar().getSubtitle().toString();
        assertTrue(subtitle, subtitle.contains(app.getString(R.string.txt_Table_Data_None)));
        // Page 2 is the daily tab; false switches pages without a smooth scroll.
        pager.setCurrentItem(2, false);
        idle();
        subtitle = main.getSupportActionBar().getSubtitle().toString();
        assertTrue(subtitle, subtitle.contains(VoiceWeatherLib.getUpdateDateString(main, t)));
    }

    @Test
    public void deniedPermissionIsNamedAndOkClosesTheApp() {
        Activity_Splash splash = splashAnswering(DialogInterface.BUTTON_POSITIVE);
        // Only the phone permission is denied, so the message must name it and not location.
        answerPermissions(splash, app, android.Manifest.permission.READ_PHONE_STATE);

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        String msg = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        assertTrue(msg, msg.contains(app.getString(R.string.msg_PermissionExplain_Phone)));
        assertFalse(msg, msg.contains(app.getString(R.string.msg_PermissionExplain_Location)));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(splash.isFinishing());
        assertFalse(startedMain(splash));
    }

    @Test
    public void explanationNoClosesTheApp() {
        Activity_Splash splash = splashAnswering(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        // Answering no closes the splash before any permission request is made.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertFalse(startedMain(splash));
    }

    /** The texts of each row of a tab's table, a line a row. */
    private static List<String> rows(VoiceWeather main, int tableId) {
        List<String> rows = new ArrayList<String>();
        ViewGroup table = main.findViewById(tableId);
        // A missing table yields an empty list instead of an exception.
        for (int r = 0; (table != null) && (r < table.getChildCount()); r++) {
            StringBuilder line = new StringBuilder();
            collectTexts(table.getChildAt(r), line);
            // Rows with no visible text are left out.
            if (line.length() > 0) rows.add(line.toString().trim());
        }
        return rows;
    }

    private static void collectTexts(View view, StringBuilder line) {
        // Only visible TextViews, including subclasses such as buttons, contribute text, collected
        // depth first.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            line.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), line);
        }
    }

    private static boolean startedMain(Activity_Splash splash) {
        // Drains the queue of started activities and reports whether any of them targets the main
        // screen.
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(VoiceWeather.class.getName())) return true;
        }
        return false;
    }

    @Test
    public void eachMenuEntryOpensItsScreenUnderTheSpinner() {
        VoiceWeather main = Robolectric.buildActivity(VoiceWeather.class).setup().get();
        idle();
        int[] ids = {R.id.menu_main_settings, R.id.menu_main_timerschedule, R.id.menu_main_location};
        Class<?>[] screens = {Activity_Settings_Main.class, Activity_TimerScheduleList.class,
                Activity_LocationList_Main.class};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(shadowOf(main).clickMenuItem(ids[i]));
            idle();
            // The spinner must be showing right after the click, before the next screen opens.
            assertTrue(spinnerShowing(main));
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // the screen opened says so, and the main screen's spinner closes
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), next).setup();
            idle();
            assertFalse(screens[i].getSimpleName(), spinnerShowing(main));
        }
    }

    private static boolean spinnerShowing(VoiceWeather main) {
        // Looks for a showing ProgressFragment among the main screen's own fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProgressFragment && ((ProgressFragment) f).isShowing()) return true;
        }
        return false;
    }
}
