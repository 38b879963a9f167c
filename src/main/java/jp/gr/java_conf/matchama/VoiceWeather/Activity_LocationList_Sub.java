/*
 * Hosts one of three location-list preference fragments, chosen by the region code in the
 * launching intent, with a wait spinner shown while it loads. onCreate registers a receiver for
 * the finish-spinner broadcast, creates and shows the spinner, and then installs the fragment with
 * the region code as its argument. When the broadcast arrives the receiver dismisses the spinner,
 * and onDestroy unregisters the receiver.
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
import androidx.preference.PreferenceFragmentCompat;

public class Activity_LocationList_Sub extends AppCompatActivity
{
    private Context mContext = null;
    /**
     * Created once per activity. It is shown in onCreate, dismissed by the receiver and checked in
     * onPause.
     */
    private ProgressFragment mWaitProgressDialog = null;
    /**
     * Region code from the launching intent; it is 0 when the extra is absent.
     */
    private int mRegionCode;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this;
        Intent myIntent = getIntent();
        mRegionCode = myIntent.getIntExtra("PARAM_LOCCODE_REGION_NO", 0);

        /** BroadcastReceiver作成 */
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        // The receiver is registered before the spinner is shown and the fragment is attached.
        VoiceWeatherLib.MyRegisterReceiver(mContext, LocationListSubEventReceiver, filter);

        /** ProgressFragmentのインスタンスをActivityで保持しておく */
        mWaitProgressDialog = VoiceWeatherLib.MakeWaitSpinnerDialog(mContext);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.ActivityName_LocationSet);
        }

        VoiceWeatherLib.ShowSpinnerDialog(this, mWaitProgressDialog);
        PreferenceFragmentCompat frg;
        // Codes 900 and 910 each select their own fragment class. Every other code, including the
        // default 0, uses PrefFragment_LocationList_Sub.
        if (mRegionCode == 900)
        {
            frg = new PrefFragment_LocationList_World();
        }
        else if (mRegionCode == 910)
        {
            frg = new PrefFragment_LocationList_Present();
        }
        else
        {
            frg = new PrefFragment_LocationList_Sub();
        }
        // The region code is passed on to the fragment under the same key it arrived with.
        Bundle bundle = new Bundle();
        bundle.putInt("PARAM_LOCCODE_REGION_NO", mRegionCode);
        frg.setArguments(bundle);
        // The fragment replaces the window's content root, so this activity sets no layout of its
        // own.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, frg).commit();
    }

    @Override
    public void onDestroy()
    {
        // Undoes the registration made in onCreate, before the superclass teardown.
        unregisterReceiver(LocationListSubEventReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // If the spinner is still showing when the activity pauses,
        // VoiceWeatherLib.WaitForAWhileForWaitDialog is called before super.onPause.
        if (mWaitProgressDialog != null)
        {
            if (mWaitProgressDialog.isShowing())
            {
                VoiceWeatherLib.WaitForAWhileForWaitDialog();
            }
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // =================================================================================================================
    // ProgressFragment表示抑止機構の実装
    // =================================================================================================================
    private BroadcastReceiver LocationListSubEventReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the finish-spinner action dismisses the spinner; any other action is ignored.
            if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER".equals(intent.getAction()))
            {
                /** Activity → Activity間で利用 */
                VoiceWeatherLib.DismissSpinnerDialog(mWaitProgressDialog);
            }
        }
    };
}
