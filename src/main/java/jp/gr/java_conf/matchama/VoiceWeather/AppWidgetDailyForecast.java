/*
 * Drives the daily-forecast widget, which has seven image cells. Enabling or updating it checks
 * PermissionsLib, then either starts VoiceWeatherService with trigger 3 and widget type 20, or
 * falls back to Activity_Splash (on enable) or a toast (on update). Every update inflates
 * layout_appwidgetdailyforecast and gives each of the seven cells its own click broadcast. Each
 * broadcast carries type 20 and a cell number from 21 to 27, so one shared receiver can tell which
 * day was tapped.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidgetDailyForecast extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        // Called only when the first instance of this widget appears. Both checks must pass;
        // otherwise the user is sent to the splash activity and no service starts.
        if(PermissionsLib.CheckAllNecessaryPermissions(context) && PermissionsLib.IsGrantPermisson_ScheduleExactAlaem(context) == true) {
            StartServiceByAppwidgetUpdate(context);
        }else {
            Intent intent = new Intent(context, Activity_Splash.class);
            // Needed because a receiver's Context has no activity task of its own.
            intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The service is started before super.onReceive. The base class routes this same update
        // action to onUpdate, so the click bindings are rebuilt right after the service launch.
        if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            if(PermissionsLib.CheckAllNecessaryPermissions(context) && PermissionsLib.IsGrantPermisson_ScheduleExactAlaem(context) == true) {
                StartServiceByAppwidgetUpdate(context);
            }else{
                //Toast→口頭利用などデザイン考慮する
                Toast.makeText(context, R.string.msg_StartAppForNewPermission, Toast.LENGTH_LONG).show();
            }
        }
        super.onReceive(context, intent);
    }

    /**
     * Same launch path as the other widgets: a PendingIntent sent immediately on Android 12 and
     * later, startForegroundService on 8 to 11, and startService before that. Type 20 and request
     * code 10020 keep this launch separate from the current-weather (1, 10001) and 3-hour (10,
     * 10010) widgets.
     */
    private void StartServiceByAppwidgetUpdate(Context context){
        PendingIntent penIntent = null;
        Intent giveToServiceIntent = new Intent(context,VoiceWeatherService.class);
        giveToServiceIntent.putExtra("PARAM_SERVICE_TRIGGER", 3);
        giveToServiceIntent.putExtra("PARAM_APPWIDGET_TYPE", 20);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            penIntent = PendingIntent.getService(context, 10020,giveToServiceIntent, PendingIntent.FLAG_IMMUTABLE);
            try {
                // A cancelled PendingIntent is only logged, so the service does not start on this
                // update.
                penIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(giveToServiceIntent);
            } else {
                context.startService(giveToServiceIntent);
            }
        }
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Each widget id gets its own freshly built RemoteViews, with the same seven click
            // bindings.
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,int appWidgetId) {
        // Construct the RemoteViews object
        RemoteViews remoteviews = new RemoteViews(context.getPackageName(), R.layout.layout_appwidgetdailyforecast);
        // The bindings must be set before updateAppWidget, because they are sent as part of the
        // RemoteViews.
        RegisterAppWidgetClickPendingIntent(context,remoteviews);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteviews);
    }

    public static void RegisterAppWidgetClickPendingIntent(Context context,RemoteViews remoteviews){
        // Builds seven broadcasts that differ only in the extra PARAM_APPWIDGET_DAILYFORECAST_NO.
        // PendingIntent matching ignores extras, so each one needs a distinct request code; here
        // the code equals the cell number. If all seven shared one code, FLAG_IMMUTABLE without an
        // update flag would return the first PendingIntent for every cell, and each tap would
        // report 21. The cell number is 20 plus the position, so the third cell sends 23.
        PendingIntent penIntent = null;

        //1st
        Intent intent1st = new Intent("jp.gr.java_conf.matchama.VoiceWeather.EVENT_APPWIDGET_CLICKED");
        // Type 20 tells the shared receiver that the tap came from this widget and not from the
        // 3-hour one, which sends 10.
        intent1st.putExtra("PARAM_APPWIDGET_TYPE", 20);
        intent1st.putExtra("PARAM_APPWIDGET_DAILYFORECAST_NO", 21);
        // Restricting the broadcast to this package keeps the implicit action from reaching other
        // apps.
        intent1st.setPackage(context.getPackageName());
        penIntent = PendingIntent.getBroadcast(context, 21, intent1st, PendingIntent.FLAG_IMMUTABLE);
        remoteviews.setOnClickPendingIntent(R.id.VoiceWeatherImage_1st, penIntent);

        //2nd
        Intent intent2nd = new Intent("jp.gr.java_conf.matchama.VoiceWeather.EVENT_APPWIDGET_CLICKED");
        intent2nd.putExtra("PARAM_APPWIDGET_TYPE", 20);
        intent2nd.putExtra("PARAM_APPWIDGET_DAILYFORECAST_NO", 22);
        intent2nd.setPackage(context.getPackageName());
        penIntent = PendingIntent.getBroadcast(context, 22, intent2nd, PendingIntent.FLAG_IMMUTABLE);
        remoteviews.setOnClickPendingIntent(R.id.VoiceWeatherImage_2nd, penIntent);

        //3rd
        Intent intent3rd = new Intent("jp.gr.java_conf.matchama.VoiceWeather.EVENT_APPWIDGET_CLICKED");
        intent3rd.putExtra("PARAM_APPWIDGET_TYPE", 20);
        intent3rd.putExtra("PARAM_APPWIDGET_DAILYFORECAST_NO", 23);
        intent3rd.setPackage(context.getPackageName());
        penIntent = PendingIntent.getBroadcast(context, 23, intent3rd, PendingIntent.FLAG_IMMUTABLE);
        remoteviews.setOnClickPendingIntent(R.id.VoiceWeatherImage_3rd, penIntent);

        //4th
        Intent intent4th = new Intent("jp.gr.java_conf.matchama.VoiceWeather.EVENT_APPWIDGET_CLICKED");
        intent4th.putExtra("PARAM_APPWIDGET_TYPE", 20);
        intent4th.putExtra("PARAM_APPWIDGET_DAILYFORECAST_NO", 24);
        intent4th.setPackage(context.getPackageName());
        penIntent = PendingIntent.getBroadcast(context, 24, intent4th, PendingIntent.FLAG_IMMUTABLE);
        remoteviews.setOnClickPendingIntent(R.id.VoiceWeatherImage_4th, penIntent);

        //5th
        Intent intent5th = new Intent("jp.gr.java_conf.matchama.VoiceWeather.EVENT_APPWIDGET_CLICKED");
        intent5th.putExtra("PARAM_APPWIDGET_TYPE", 20);
        intent5th.putExtra("PARAM_APPWIDGET_DAILYFORECAST_NO", 25);
        intent5th.setPackage(context.getPackageName());
        penIntent = PendingIntent.getBroadcast(context, 25, intent5th, PendingIntent.FLAG_IMMUTABLE);
        remoteviews.setOnClickPendingIntent(R.id.VoiceWeatherImage_5th, penIntent);

        //6th
        Intent intent6th = new Intent("jp.gr.java_conf.matchama.VoiceWeather.EVENT_APPWIDGET_CLICKED");
        intent6th.putExtra("PARAM_APPWIDGET_TYPE", 20);
        intent6th.putExtra("PARAM_APPWIDGET_DAILYFORECAST_NO", 26);
        intent6th.setPackage(context.getPackageName());
        penIntent = PendingIntent.getBroadcast(context, 26, intent6th, PendingIntent.FLAG_IMMUTABLE);
        remoteviews.setOnClickPendingIntent(R.id.VoiceWeatherImage_6th, penIntent);

        //7th
        Intent intent7th = new Intent("jp.gr.java_conf.matchama.VoiceWeather.EVENT_APPWIDGET_CLICKED");
        intent7th.putExtra("PARAM_APPWIDGET_TYPE", 20);
        intent7th.putExtra("PARAM_APPWIDGET_DAILYFORECAST_NO", 27);
        intent7th.setPackage(context.getPackageName());
        penIntent = PendingIntent.getBroadcast(context, 27, intent7th, PendingIntent.FLAG_IMMUTABLE);
        // The seventh cell is the last one; the layout is expected to contain
        // VoiceWeatherImage_1st through _7th.
        remoteviews.setOnClickPendingIntent(R.id.VoiceWeatherImage_7th, penIntent);
    }


}
