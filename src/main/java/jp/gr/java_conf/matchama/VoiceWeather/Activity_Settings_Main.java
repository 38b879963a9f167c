/*
 * Hosts the top-level settings screen. onCreate registers a receiver for the finish-spinner event,
 * shows a wait spinner and loads PrefFragment_Settings_Main into the content area. The spinner is
 * dismissed when that event arrives, and onPause waits on it while it is showing. onDestroy
 * unregisters the receiver, and the Up button finishes the activity.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

//==============================================================================
//設定画面 メイン画面 表示用アクティビティクラス
//==============================================================================
public class Activity_Settings_Main extends AppCompatActivity {
    private Context mContext = null;//コンテキスト
    /**
     * Shared between onCreate, which creates and shows it, the receiver, which dismisses it, and
     * onPause, which checks it.
     */
    private ProgressFragment mWaitProgressDialog = null;			//待機用スピナー
    /** アクティビティ生成時の処理 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //コンテキスト値の取得
        mContext = this;

        //イベントレシーバの登録
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        // Registered before the spinner is shown, so the event that closes it is already being
        // listened for. The spinner then stays up until EVENT_FINISH_WAITSPINNER is received.
        VoiceWeatherLib.MyRegisterReceiver(mContext, VoiceWeatherSettingsEventReceiver, filter);

        //待機スピナー作成
        mWaitProgressDialog = VoiceWeatherLib.MakeWaitSpinnerDialog(mContext);

        //アクションバーの左側にUpナビゲーションの設定
        ActionBar actionBar = getSupportActionBar();
        // Enables the Up arrow that onOptionsItemSelected handles as android.R.id.home.
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        //待機スピナー表示開始
        VoiceWeatherLib.ShowSpinnerDialog(this, mWaitProgressDialog);
        // 　設定メイン画面のフラグメント表示
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PrefFragment_Settings_Main())
                .commit();
    }

    /** アクティビティ廃棄処理 */
    @Override
    protected void onDestroy() {
        //イベントレシーバの登録解除
        unregisterReceiver(VoiceWeatherSettingsEventReceiver);
        super.onDestroy();
    }
    //********************************************************************************************//
    //------------------------------------------------------------------------------------------//
    /**待機スピナー表示中であれば、しばらく待つ*/
    @Override
    protected void onPause() {
        // Only a spinner that exists and is still showing makes the pause wait in VoiceWeatherLib.
        if(mWaitProgressDialog != null && mWaitProgressDialog.isShowing()){
            VoiceWeatherLib.WaitForAWhileForWaitDialog();
        }
        super.onPause();
    }

    /**
     * 待機スピナー終了イベントを受け取るイベントレシーバ。
     */
    private BroadcastReceiver VoiceWeatherSettingsEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions other than the finish-spinner event fall through and are ignored.
            String action = intent.getAction();
            //待機スピナーダイアログの表示終了
            if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER".equals(action)) {
                //待機スピナーの終了
                VoiceWeatherLib.DismissSpinnerDialog(mWaitProgressDialog);
            }
        }
    };
    //------------------------------------------------------------------------------------------//
    //********************************************************************************************//
    //アクションバーの戻るボタン処理に関する制御・・・
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Closes this screen and reports the Up item as handled.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
