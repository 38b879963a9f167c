/*
 * Shows one settings category chosen by the caller. onCreate reads a category number from the
 * launching Intent, sets the matching action bar title and places the matching preference fragment
 * in the content area. A wait spinner is shown while that fragment loads. A broadcast receiver,
 * registered first, dismisses the spinner when the finish-spinner event arrives, and onPause holds
 * back while the spinner is still showing. The receiver is registered in onCreate and unregistered
 * in onDestroy, and the Up button just finishes the activity.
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
//設定画面 設定項目分類画面 表示用アクティビティクラス
//==============================================================================
public class Activity_Settings_Base extends AppCompatActivity {
    /**
     * Category number from the PARAM_SETTINGSFRAGMENT_NO extra. Values 1 to 6 select a fragment; a
     * missing extra reads as 0, which selects none.
     */
    private int mSettingFragmentNo;						//表示項目No
    private Context mContext = null;							//コンテキスト
    /**
     * Created in onCreate and shared with the receiver, which dismisses it, and with onPause,
     * which checks whether it is still showing.
     */
    private ProgressFragment mWaitProgressDialog = null;		//待機用スピナー
    /** アクティビティ生成時の処理　*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //コンテキスト値の取得
        mContext = this;
        //呼び出し元から表示項目Noを取得
        Intent intent = getIntent();
        //　パラメータの取得(例：パラメータがなければ0を代入）
        mSettingFragmentNo = intent.getIntExtra("PARAM_SETTINGSFRAGMENT_NO", 0);

        //イベントレシーバの登録
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        // Registered before the spinner is created and shown, so the event that closes it is
        // already being listened for. The receiver field is set by this point because field
        // initializers run before onCreate.
        VoiceWeatherLib.MyRegisterReceiver(mContext, SettingsBaseEventReceiver, filter);

        //待機スピナー作成
        mWaitProgressDialog = VoiceWeatherLib.MakeWaitSpinnerDialog(mContext);

        //アクションバーの左側にUpナビゲーションの設定
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //待機スピナー表示開始
        VoiceWeatherLib.ShowSpinnerDialog(this, mWaitProgressDialog);

        // 　ユーザの選択項目No.ごとの設定画面表示処理
        switch (mSettingFragmentNo) {

            //現在の天気情報関連の設定画面表示
            case 1:
                //アクションバータイトルの設定
                if (actionBar != null) actionBar.setTitle(R.string.ActivityName_Settings_CurrentWeather);
                // The spinner shown just above stays up until an EVENT_FINISH_WAITSPINNER
                // broadcast reaches SettingsBaseEventReceiver. replace on android.R.id.content
                // puts the category's preference fragment in place of whatever fragment was there,
                // and commit schedules the change rather than running it at once.
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new PrefFragment_Settings_CurrentWeather())
                        .commit();
                break;

            //3時間天気予報関連の設定画面表示
            case 2:		//3時間ごとの天気予報
                if (actionBar != null) actionBar.setTitle(R.string.ActivityName_Settings_WeatherForecast3H);
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new PrefFragment_Settings_WeatherForecast3H())
                        .commit();
                break;

            //数日後の天気予報関連の設定画面表示
            case 3:
                if (actionBar != null) actionBar.setTitle(R.string.ActivityName_Settings_DailyForecast);
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new PrefFragment_Settings_DailyForecast())
                        .commit();
                break;

            //情報取得更新関連の設定画面表示
            case 4:
                if (actionBar != null) actionBar.setTitle(R.string.ActivityName_Settings_InformationUpdate);
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new PrefFragment_Settings_InformationUpdate())
                        .commit();
                break;

            //音声読み上げエンジン関連の設定画面表示
            case 5:
                if (actionBar != null) actionBar.setTitle(R.string.ActivityName_Settings_VoiceEngine);
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new PrefFragment_Settings_VoiceEngine())
                        .commit();
                break;

            //その他の設定関連の設定画面表示
            case 6:
                if (actionBar != null) actionBar.setTitle(R.string.ActivityName_Settings_Others);
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new PrefFragment_Settings_Others())
                        .commit();
                break;
            // Any other number, including 0 from a missing extra, adds no fragment and leaves the
            // action bar title unchanged; the spinner shown above still waits for its finish
            // event.
            default:
                break;
        }
    }

    /** アクティビティ廃棄処理　*/
    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(SettingsBaseEventReceiver);
        super.onDestroy();
    }
    //********************************************************************************************//
    //------------------------------------------------------------------------------------------//
    // 待機スピナー表示中であれば、しばらく待つ
    @Override
    protected void onPause() {
        // Only a spinner that was created and still reports itself as showing makes the pause call
        // into VoiceWeatherLib before the normal pause handling.
        if(mWaitProgressDialog != null && mWaitProgressDialog.isShowing()){
            VoiceWeatherLib.WaitForAWhileForWaitDialog();
        }
        super.onPause();
    }

    /**
     * 待機スピナー終了イベントを受け取るイベントレシーバ。
     */
    private BroadcastReceiver SettingsBaseEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the finish-spinner action is acted on; any other action reaching this receiver
            // is ignored.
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
    //アクションバーの戻るボタン処理に関する制御(アクティビティを終了する)・・・
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow enabled in onCreate arrives as android.R.id.home. Finishing returns to
            // the activity that started this one, and true marks the item as handled.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
