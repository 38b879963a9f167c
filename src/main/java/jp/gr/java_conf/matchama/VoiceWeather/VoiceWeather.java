/*
 * Starts the weather service, then shows three swipeable pages under tappable tab labels and keeps
 * the action bar subtitle on the last update time of the visible page. A receiver registered in
 * onCreate and removed in onDestroy handles two app broadcasts. An update time request re-reads
 * the saved time of the visible page, and the finish spinner event closes the wait spinner that
 * the menu shows before opening another screen. The nested pager fragment reports page changes
 * through ChangePage, which keeps mPageNo in step for those reads.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

//==============================================================================
//メイン画面：現在の天気・3時間予報・日次予報の3タブを表示するアクティビティクラス
//==============================================================================
public class VoiceWeather extends AppCompatActivity {
    /** 日次予報の最高/最低気温の文字の影の色 (Fragment_Main_DailyForecast の setShadowLayer) */
    public static final int DEF_SHADOW_TEMP_COLOR = Color.DKGRAY;

    private Context mContext = null;//コンテキスト
    /**
     * Built once in onCreate and reused for every menu launch, so a later show and dismiss act on
     * the same fragment.
     */
    private ProgressFragment mWaitProgressDialog = null;			//待機用スピナー
    /** 表示中のページ 0:現在の天気 1:3時間予報 2:日次予報 */
    private int mPageNo = 0;

    /** アクティビティ生成時の処理 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        //サービス起動 (trigger 1:アプリ起動)。タブの要求に答えるのはサービスなので、ページより先に起動する
        Intent serviceIntent = new Intent(mContext, VoiceWeatherService.class);
        serviceIntent.putExtra("PARAM_SERVICE_TRIGGER", 1);
        // From API 26 the service is started as a foreground service, and it then has to call
        // startForeground within the system's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }

        //イベントレシーバの登録
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_UPDATEDATETIME_REQUEST");
        filter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        // Registered on the activity itself so the unregisterReceiver call in onDestroy matches
        // it; from API 33 it is not exported, so other apps cannot send it these actions.
        VoiceWeatherLib.MyRegisterReceiver(mContext, VoiceWeatherMainEventReceiver, filter);

        //待機スピナー作成
        mWaitProgressDialog = VoiceWeatherLib.MakeWaitSpinnerDialog(mContext);

        //タブ(ViewPager2)を持つフラグメントの表示。再生成時は FragmentManager が戻す
        if (savedInstanceState == null) {
            // Only on a first creation; after a recreation the FragmentManager restores the pager
            // fragment, and a new one would replace it and lose its state.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new Fragment_Main_Pager())
                    .commit();
        }
    }

    /** アクティビティ廃棄処理 */
    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(VoiceWeatherMainEventReceiver);
        super.onDestroy();
    }

    /**待機スピナー表示中であれば、しばらく待つ*/
    @Override
    protected void onPause() {
        if (mWaitProgressDialog != null && mWaitProgressDialog.isShowing()) {
            VoiceWeatherLib.WaitForAWhileForWaitDialog();
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /** メニュー：地点選択・タイマースケジュール・設定の各画面を待機スピナー付きで開く */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> screen;
        int id = item.getItemId();
        if (id == R.id.menu_main_location) {
            screen = Activity_LocationList_Main.class;
        } else if (id == R.id.menu_main_timerschedule) {
            screen = Activity_TimerScheduleList.class;
        } else if (id == R.id.menu_main_settings) {
            screen = Activity_Settings_Main.class;
        } else {
            // Other items go to the superclass so its default handling still applies.
            return super.onOptionsItemSelected(item);
        }
        // 開いた画面が EVENT_FINISH_WAITSPINNER を送ってスピナーを閉じる
        VoiceWeatherLib.ShowSpinnerDialog(this, mWaitProgressDialog);
        startActivity(new Intent(mContext, screen));
        return true;
    }

    /**
     * ページ切替時：そのページの最終更新日時を表示する
     */
    void ChangePage(int position) {
        // mPageNo must be set before DisplayUpdateDateTime, which uses it to choose the preference
        // key.
        mPageNo = position;
        DisplayUpdateDateTime();
    }

    /**
     * 表示中のページの最終更新日時をアクションバーのサブタイトルに表示する。
     * 更新日時の表示要求はページ番号を持たず、裏のページからも届くので、各ページが要求前に保存した
     * 日時(SaveDisplay...DateTime)のうち表示中のページのものを表示する。
     */
    private void DisplayUpdateDateTime() {
        // Key order follows page order, so keys[mPageNo] picks the page's time; mPageNo must stay
        // within 0..2.
        final String[] keys = {"Pref_Temp_Display_CurrentWeather_DateTime",
                "Pref_Temp_Display_WeatherFC3H_DateTime", "Pref_Temp_Display_DailyForecast_DateTime"};
        SharedPreferences settings = getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
        // A key never saved reads as 0 and shows the no-data text.
        long t = settings.getLong(keys[mPageNo], 0L);
        String strUpdate;
        if (t > 0) strUpdate = VoiceWeatherLib.getUpdateDateString(mContext, t);
        else strUpdate = getString(R.string.txt_Table_Data_None);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setSubtitle(getString(R.string.txt_Main_UpdateDateTime, strUpdate));
    }

    /**
     * 更新日時表示要求・待機スピナー終了イベントを受け取るイベントレシーバ。
     */
    private BroadcastReceiver VoiceWeatherMainEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The constant's equals is used, so an intent with a null action matches neither
            // branch.
            if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_UPDATEDATETIME_REQUEST".equals(action)) {
                DisplayUpdateDateTime();
            } else if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER".equals(action)) {
                // DismissSpinnerDialog does nothing when the spinner is not showing, so an extra
                // finish event is harmless.
                VoiceWeatherLib.DismissSpinnerDialog(mWaitProgressDialog);
            }
        }
    };

    //==============================================================================
    // 3タブの ViewPager2 を持つフラグメント (SlidePageAdapter は Fragment を取るため)
    //==============================================================================
    public static class Fragment_Main_Pager extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            View view = inflater.inflate(R.layout.layout_main, container, false);
            final TextView[] tabs = {view.findViewById(R.id.tv_main_tab_0),
                    view.findViewById(R.id.tv_main_tab_1), view.findViewById(R.id.tv_main_tab_2)};

            // 並び順 0:現在の天気 1:3時間予報 2:日次予報
            ArrayList<Fragment> fragments = new ArrayList<Fragment>();
            fragments.add(new Fragment_Main_CurrentWeather());
            fragments.add(new Fragment_Main_WeatherForecast());
            fragments.add(new Fragment_Main_DailyForecast());
            SlidePageAdapter adapter = new SlidePageAdapter(this);
            // getItemCount がリストを読むので、setAdapter より前に渡す
            adapter.SetFragmentsArray(fragments, null);

            final ViewPager2 viewPager = view.findViewById(R.id.vp_main);
            // アダプタは作成済みのインスタンスを返すので、3ページとも破棄させない
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(adapter);
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    for (int i = 0; i < tabs.length; i++) {
                        // Only the selected tab is bold; every other tab is set back to normal on
                        // each change.
                        tabs[i].setTypeface(null, (i == position) ? Typeface.BOLD : Typeface.NORMAL);
                    }
                    ((VoiceWeather) requireActivity()).ChangePage(position);
                }
            });
            for (int i = 0; i < tabs.length; i++) {
                // A final copy per iteration gives each listener its own page index, since the
                // loop variable cannot be captured.
                final int page = i;
                tabs[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the page actually changes, onPageSelected runs and updates the tab
                        // styles and the subtitle.
                        viewPager.setCurrentItem(page);
                    }
                });
            }
            return view;
        }
    }
}
