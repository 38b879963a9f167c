/*
 * On any broadcast that has an action, starts VoiceWeatherService with trigger 4 and a fixed data
 * URI, but only when the required permissions and the exact-alarm permission are all granted.
 * Otherwise it shows a long toast asking the user to start the app. A handler on the main looper
 * shows the messages queued by ShowMessage, using the context saved in onReceive.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

public class VoiceWeatherBroadCastReceiver extends BroadcastReceiver {

    /**
     * Saved on every onReceive so that the main-thread handler has a context for its screen check
     * and for the toast.
     */
    private Context mContext = null;

    // プロセス開始時の確認や更新等の処理をトーストを使用して表示する
    private Toast mToast = null;
    private int miToastLength = 0;
    /**
     * Drops the message while the screen is off. Otherwise it cancels the previous toast and shows
     * the errormsg string with the length last set by ShowMessage. Returning true marks every
     * message as handled.
     */
    private final Handler ToastMsghandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            boolean isScreenOn = VoiceWeatherLib.IsScreenOn(mContext);
            if (!isScreenOn) {
                return true;
            }

            if (mToast != null) {
                mToast.cancel();
            }

            if (msg == null) {
                return true;
            }
            if (msg.getData() == null) {
                return true;
            }
            try {
                String strErrorMsg = msg.getData().getString("errormsg");
                mToast = Toast.makeText(mContext, strErrorMsg, miToastLength);
                mToast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    });

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        // インテントがない場合(起動イベントでない場合)は何もせずに処理を終了する
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        boolean bNecessaryPermission = PermissionsLib.CheckAllNecessaryPermissions(context);
        // The exact-alarm grant is checked on its own, and failing either check blocks the service
        // start.
        if (!PermissionsLib.IsGrantPermisson_ScheduleExactAlaem(context)) {
            bNecessaryPermission = false;
        }

        if (bNecessaryPermission) {
            Intent serviceIntent = new Intent(context, VoiceWeatherService.class);
            serviceIntent.putExtra("PARAM_SERVICE_TRIGGER", 4);

            Uri uri = Uri.parse("SCHEME://VOICEWEATHER_SERVICE/NORMAL");
            serviceIntent.setData(uri);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Request code 30000 differs from the 20000 used by the timer receiver, so the two
                // service PendingIntents are not treated as the same one.
                PendingIntent pendingIntent = PendingIntent.getService(context, 30000, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } else {
            Toast.makeText(context, R.string.msg_StartAppForNewPermission, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * メッセージコールバックからのMessage表示に使用
     * @param strMessage 表示したい文字列
     * @param iLength Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    private void ShowMessage(String strMessage, int iLength) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("errormsg", strMessage);
        msg.setData(bundle);
        // The length is kept in a field rather than in the message, so the most recent call sets
        // the length for any message still pending.
        miToastLength = iLength;
        ToastMsghandler.sendMessage(msg);
    }
}
