/*
 * Shows the region list of location selection on a screen of its own, with an Up arrow in the
 * action bar that closes the screen and returns to whatever opened it.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

//==============================================================================
//地点選択 メイン画面(地方一覧 PrefFragment_LocationList_Main) 表示用アクティビティクラス
//==============================================================================
public class Activity_LocationList_Main extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //アクションバーの左側にUpナビゲーションの設定
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the Up arrow and
        // the title are then skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.ActivityName_LocationSet);
        }

        // 地方一覧のフラグメント表示。フラグメントが EVENT_FINISH_WAITSPINNER を送り、開いた側のスピナーを閉じる
        if (savedInstanceState == null) {
            // Only on a first creation: after a recreation the FragmentManager puts the old
            // fragment back, and a new one would replace it and drop its state.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PrefFragment_LocationList_Main())
                    .commit();
        }
    }

    //アクションバーの戻るボタン処理
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow arrives as android.R.id.home; finishing returns to the screen below instead
        // of starting a new parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
