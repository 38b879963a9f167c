/*
 * Edits one repeating timer schedule chosen by the caller. onCreate reads the schedule number,
 * titles the screen with it and wires a Clear button to a confirmation dialog built once up front.
 * Confirming clears that schedule's stored preferences and broadcasts a cleared event carrying the
 * number. The last step of onCreate broadcasts the finish-spinner event that the settings
 * activities use to dismiss their wait spinners.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

//==============================================================================
//ユーザによる反復タイマー設定画面（アラーム設定画面）
//==============================================================================
public class Activity_TimerScheduleSettings extends AppCompatActivity {

    private Context mContext = null;            //コンテキスト
    /**
     * Zero-based schedule index from PARAM_SCHEDULE_NO; a missing extra reads as 0.
     */
    private int mScheduleNo = 0;             //設定したいアラームのNo
    /**
     * Built once in onCreate and reused for every Clear click; onDestroy dismisses it.
     */
    private AlertDialog mClearConfirmDialog = null;           //設定をクリアするかを問う確認ダイアログ

    /**
     * アクティビティ生成時の処理
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_schedulesettings);

        //コンテキスト取得
        mContext = this;
        //呼び出し元から、設定対象のスケジュールNoを取得
        Intent intent = getIntent();                    //スケジュールNoの指定
        mScheduleNo = intent.getIntExtra("PARAM_SCHEDULE_NO", 0);

        //クリア確認ダイアログの作成
        String title = getResources().getString(R.string.txt_Alarm_Set_ClearDialog_Title);
        String message = getResources().getString(R.string.txt_Alarm_Set_ClearDialog_Message);
        String ok = getResources().getString(R.string.txt_Yes);
        String no = getResources().getString(R.string.txt_No);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes clears the schedule and sends the cleared broadcast. No only closes the
                // dialog, as does cancelling with Back or a touch outside it.
                ClearTimerSettings();
            }
        });
        builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        builder.setCancelable(true);
        mClearConfirmDialog = builder.create();


        //タイトル表示更新
        TextView title_textview = (TextView) findViewById(R.id.tv_title);
        if (title_textview != null) {
            // Shown one-based: a schedule index of 0 gets the title prefix followed by 1.
            String target = this.getString(R.string.txt_Schedule_Set_Title_ScheduleNo) + Integer.toString(mScheduleNo+1);
            title_textview.setText(target);
        }
        //----- 選択したアラームをクリアするボタンを押下して、確認ダイアログを出す

        //選択したアラームをクリアする ボタンに、クリックリスナ( ダイアログ表示のみ）を設定
        ((Button) findViewById(R.id.btn_clear)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The click only opens the confirmation; nothing is cleared until Yes is pressed.
                mClearConfirmDialog.show();
            }
        });

        //アクションバーの左側にUpナビゲーションの設定
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Sent last in onCreate, once the layout and dialog are ready. The settings activities
        // dismiss their wait spinner on this event.
        SendFinishWaitSpinnerIntent();
    }

    @Override
    protected void onDestroy() {
        // A clear-confirm dialog still showing is closed with its activity.
        mClearConfirmDialog.dismiss();
        super.onDestroy();
    }

    //アクションバーの戻るボタン処理に関する制御・・・
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * 選択したスケジュールをクリアする
     */
    void ClearTimerSettings() {
        // The stored settings are cleared first, so the event sent next follows the change.
        VoiceWeatherLib.ClearTimerSettingsPreference(mContext, mScheduleNo);        //スケジュール設定値はクリア
        SendSettingClearEvent(mScheduleNo);
    }

    private void SendSettingClearEvent(int no) {
        Intent intent = new Intent();
        // setPackage limits delivery to receivers in this app. The schedule number travels in the
        // same PARAM_SCHEDULE_NO extra this activity was started with.
        intent.setPackage(getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SCHEDULESETTING_CLEARED");
        intent.putExtra("PARAM_SCHEDULE_NO", no);
        sendBroadcast(intent);
    }

    private void SendFinishWaitSpinnerIntent() {
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        // The same action string that Activity_Settings_Main and Activity_Settings_Base register
        // their receivers for.
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        sendBroadcast(intent);
    }


}
