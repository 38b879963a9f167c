/*
 * Drives the 3-hour forecast widget, which has four image cells. Enabling or updating it checks
 * PermissionsLib, then either starts VoiceWeatherService with trigger 3 and widget type 10, or
 * falls back to Activity_Splash (on enable) or a toast (on update). Each update inflates
 * layout_appwidgetweatherforecast3h and binds the four cells to broadcasts carrying type 10 and a
 * cell number from 11 to 14.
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
public class AppWidgetWeatherForecast3h extends AppWidgetProvider {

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
        // Runs when the first instance is added. If either permission check fails, the splash
        // activity opens and no service starts.
        if(PermissionsLib.CheckAllNecessaryPermissions(context) && PermissionsLib.IsGrantPermisson_ScheduleExactAlaem(context) == true) {
            StartServiceByAppwidgetUpdate(context);
        }else {
            Intent intent = new Intent(context, Activity_Splash.class);
            // Starting an activity from a receiver's Context requires a new task.
            intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The service launch precedes super.onReceive, which sends this same action on to onUpdate
        // to rebuild the views.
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
     * Android 12 and later sends a PendingIntent at once, Android 8 to 11 uses
     * startForegroundService, and older releases use startService. Type 10 with request code 10010
     * keeps this launch apart from the other two widgets' intents to the same service.
     */
    private void StartServiceByAppwidgetUpdate(Context context){
        PendingIntent penIntent = null;
        Intent giveToServiceIntent = new Intent(context,VoiceWeatherService.class);
        giveToServiceIntent.putExtra("PARAM_SERVICE_TRIGGER", 3);
        giveToServiceIntent.putExtra("PARAM_APPWIDGET_TYPE", 10);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            penIntent = PendingIntent.getService(context, 10010,giveToServiceIntent, PendingIntent.FLAG_IMMUTABLE);
            try {
                // If the PendingIntent has been cancelled the error is only logged, and this
                // update starts nothing.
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
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,int appWidgetId) {
        // Construct the RemoteViews object
        RemoteViews remoteviews = new RemoteViews(context.getPackageName(), R.layout.layout_appwidgetweatherforecast3h);
        // The click bindings are carried inside the RemoteViews, so they must be set before the
        // views are pushed.
        RegisterAppWidgetClickPendingIntent(context,remoteviews);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteviews);
    }

    public static void RegisterAppWidgetClickPendingIntent(Context context,RemoteViews remoteviews){
        // The four broadcasts differ only in PARAM_APPWIDGET_WEATHERFC3H_NO, and PendingIntent
        // matching ignores extras. Each therefore uses its cell number as a distinct request code.
        // With a shared code, every cell would reuse the first PendingIntent and report 11. The
        // number is 10 plus the position, so the fourth cell sends 14.
        PendingIntent penIntent = null;

        //1st
        Intent intent1st = new Intent("jp.gr.java_conf.matchama.VoiceWeather.EVENT_APPWIDGET_CLICKED");
        // Type 10 lets the shared receiver tell this widget's taps from the daily widget's, which
        // send type 20.
        intent1st.putExtra("PARAM_APPWIDGET_TYPE", 10);
        intent1st.putExtra("PARAM_APPWIDGET_WEATHERFC3H_NO", 11);
        // Keeps the implicit broadcast inside this app.
        intent1st.setPackage(context.getPackageName());
        penIntent = PendingIntent.getBroadcast(context, 11, intent1st, PendingIntent.FLAG_IMMUTABLE);
        remoteviews.setOnClickPendingIntent(R.id.VoiceWeatherImage_1st, penIntent);

        //2nd
        Intent intent2nd = new Intent("jp.gr.java_conf.matchama.VoiceWeather.EVENT_APPWIDGET_CLICKED");
        intent2nd.putExtra("PARAM_APPWIDGET_TYPE", 10);
        intent2nd.putExtra("PARAM_APPWIDGET_WEATHERFC3H_NO", 12);
        intent2nd.setPackage(context.getPackageName());
        penIntent = PendingIntent.getBroadcast(context, 12, intent2nd, PendingIntent.FLAG_IMMUTABLE);
        remoteviews.setOnClickPendingIntent(R.id.VoiceWeatherImage_2nd, penIntent);

        //3rd
        Intent intent3rd = new Intent("jp.gr.java_conf.matchama.VoiceWeather.EVENT_APPWIDGET_CLICKED");
        intent3rd.putExtra("PARAM_APPWIDGET_TYPE", 10);
        intent3rd.putExtra("PARAM_APPWIDGET_WEATHERFC3H_NO", 13);
        intent3rd.setPackage(context.getPackageName());
        penIntent = PendingIntent.getBroadcast(context, 13, intent3rd, PendingIntent.FLAG_IMMUTABLE);
        remoteviews.setOnClickPendingIntent(R.id.VoiceWeatherImage_3rd, penIntent);

        //4th
        Intent intent4th = new Intent("jp.gr.java_conf.matchama.VoiceWeather.EVENT_APPWIDGET_CLICKED");
        intent4th.putExtra("PARAM_APPWIDGET_TYPE", 10);
        intent4th.putExtra("PARAM_APPWIDGET_WEATHERFC3H_NO", 14);
        intent4th.setPackage(context.getPackageName());
        penIntent = PendingIntent.getBroadcast(context, 14, intent4th, PendingIntent.FLAG_IMMUTABLE);
        remoteviews.setOnClickPendingIntent(R.id.VoiceWeatherImage_4th, penIntent);
    }
}
