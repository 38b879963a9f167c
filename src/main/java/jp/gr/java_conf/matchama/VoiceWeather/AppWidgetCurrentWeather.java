/*
 * Drives the current-weather home screen widget, which shows one image. When the widget is first
 * enabled or receives an update, PermissionsLib is checked. If both checks pass,
 * VoiceWeatherService starts with trigger 3 and widget type 1. Otherwise Activity_Splash opens (on
 * enable) or a toast appears (on update). Each update rebuilds the RemoteViews from
 * layout_appwidgetcurrentweather and binds a tap on VoiceWeatherImage to an in-package broadcast
 * that carries the same widget type.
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
public class AppWidgetCurrentWeather extends AppWidgetProvider {
    private Context mContext = null;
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
        // Runs when the first instance of this widget is placed. Both permission checks must pass,
        // or no service is started here and the splash activity opens instead.
        if(PermissionsLib.CheckAllNecessaryPermissions(context) && PermissionsLib.IsGrantPermisson_ScheduleExactAlaem(context) == true) {
            StartServiceByAppwidgetUpdate(context);
        }else {
            Intent intent = new Intent(context, Activity_Splash.class);
            // A receiver's Context is not an Activity, so starting an activity from it needs a new
            // task.
            intent.addFlags(intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        super.onEnabled(context);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the update action is intercepted. The service start comes before super.onReceive,
        // which dispatches this same action to onUpdate, so the service starts first and the views
        // are rebuilt afterwards.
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
     * Android 12 (S) and later wraps the intent in a PendingIntent and sends it at once. Android 8
     * to 11 uses startForegroundService, which obliges the service to call startForeground soon
     * after it starts. Older releases use plain startService. Request code 10001 keeps this
     * PendingIntent apart from the other widgets' 10010 and 10020, because PendingIntent identity
     * ignores extras.
     */
    private void StartServiceByAppwidgetUpdate(Context context){
        PendingIntent penIntent = null;
        Intent giveToServiceIntent = new Intent(context,VoiceWeatherService.class);
        giveToServiceIntent.putExtra("PARAM_SERVICE_TRIGGER", 3);
        giveToServiceIntent.putExtra("PARAM_APPWIDGET_TYPE", 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            penIntent = PendingIntent.getService(context, 10001,giveToServiceIntent, PendingIntent.FLAG_IMMUTABLE);
            try {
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

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        // Construct the RemoteViews object
        RemoteViews remoteviews = new RemoteViews(context.getPackageName(), R.layout.layout_appwidgetcurrentweather);
        // Must run before the views are pushed, because the click binding travels inside the
        // RemoteViews.
        RegisterAppWidgetClickPendingIntent(context,remoteviews);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteviews);
    }

    public static void RegisterAppWidgetClickPendingIntent(Context context,RemoteViews remoteviews){
        PendingIntent penIntent = null;
        // setPackage limits delivery to receivers in this app. The type value 1 separates this
        // widget's taps from the forecast widgets, which use the same action with 10 and 20.
        Intent intent = new Intent("jp.gr.java_conf.matchama.VoiceWeather.EVENT_APPWIDGET_CLICKED");
        intent.putExtra("PARAM_APPWIDGET_TYPE", 1);
        intent.setPackage(context.getPackageName());
        penIntent = PendingIntent.getBroadcast(context, 1,intent, PendingIntent.FLAG_IMMUTABLE);
        remoteviews.setOnClickPendingIntent(R.id.VoiceWeatherImage, penIntent);
    }
}
