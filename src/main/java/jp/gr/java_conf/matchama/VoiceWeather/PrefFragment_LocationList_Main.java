/*
 * Shows a preference screen that lists regions, and starts Activity_LocationList_Sub for the
 * region whose entry is tapped. One click listener turns the tapped entry's key into a region
 * number and passes it as the extra "PARAM_LOCCODE_REGION_NO". A wait spinner is shown before the
 * launch. onCreate registers a receiver for the finish-spinner action, and onCreateView sends that
 * broadcast, so a spinner left open is closed once this list is built. mContext and
 * mWaitProgressDialog are set in onCreate, and every later callback relies on them.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class PrefFragment_LocationList_Main extends PreferenceFragmentCompat
{
    /**
     * Activity captured in onCreate. It registers and unregisters the receiver, sends broadcasts
     * and builds the launch intent, so it must be set before onCreateView runs.
     */
    private Context mContext = null;

    /**
     * Created once per fragment instance and reused for every region tap. It is closed only
     * through the finish-spinner broadcast handler below.
     */
    private ProgressFragment mWaitProgressDialog = null;

    /**
     * Left empty because the preferences are loaded in onCreate instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //プリファレンスのロード
        addPreferencesFromResource(R.xml.pref_locationlist_mian);

        mContext = this.getActivity();
        // Registration here is paired with the unregisterReceiver call in onDestroy, which uses
        // the same context and receiver object.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        VoiceWeatherLib.MyRegisterReceiver(mContext, LocationListEventReceiver, iFilter);

        mWaitProgressDialog = VoiceWeatherLib.MakeWaitSpinnerDialog(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Click listeners are attached before the base class builds the list view, so every entry
        // is wired up by the time it can be tapped.
        CreatePreferenceProc(mContext);

        //待機スピナーを閉じる
        SendFinishWaitSpinnerIntent();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // Must stay paired with the registration in onCreate, because Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        mContext.unregisterReceiver(LocationListEventReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // The library wait helper runs only when the spinner exists and is still visible at pause
        // time. A null or hidden spinner skips it.
        if ((mWaitProgressDialog != null) && (mWaitProgressDialog.isShowing()))
            VoiceWeatherLib.WaitForAWhileForWaitDialog();

        super.onPause();
    }

    private void SendFinishWaitSpinnerIntent()
    {
        Intent intent = new Intent();
        // setPackage limits delivery to receivers in this app. Delivery is asynchronous, so the
        // spinner closes after the current lifecycle call returns, not inside it.
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        mContext.sendBroadcast(intent);
    }

    //地域ごとの処理
    private void CreatePreferenceProc(final Context context)
    {
        // A single listener is shared by all twelve region entries and tells them apart only by
        // preference key.
        Preference.OnPreferenceClickListener prefListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Stays 0 for any key the switch does not list, which skips both the spinner and
                // the launch below.
                int iRegionno = 0;

                String tKey = preference.getKey();
                // Example: tapping the entry keyed "pref_Location_KantoChihou" sets 120, shows the
                // spinner and starts the sub screen with extra value 120.
                switch (tKey)
                {
                    case "pref_Location_Present":
                        iRegionno = 910;
                        break;
                    case "pref_Location_World":
                        iRegionno = 900;
                        break;
                    case "pref_Location_KyushuOkinawaChihou":
                        iRegionno = 190;
                        break;
                    case "pref_Location_ShikokuChihou":
                        iRegionno = 180;
                        break;
                    case "pref_Location_ChugokuChihou":
                        iRegionno = 170;
                        break;
                    case "pref_Location_KinkiChihou":
                        iRegionno = 160;
                        break;
                    case "pref_Location_TokaiChihou":
                        iRegionno = 150;
                        break;
                    case "pref_Location_HokurikuChihou":
                        iRegionno = 140;
                        break;
                    case "pref_Location_ShinetsuChihou":
                        iRegionno = 130;
                        break;
                    case "pref_Location_KantoChihou":
                        iRegionno = 120;
                        break;
                    case "pref_Location_TouhokuChihou":
                        iRegionno = 110;
                        break;
                    case "pref_Location_Hokkaido":
                        iRegionno = 100;
                        break;
                }

                //Wait Spinner Dialog表示
                if(0 != iRegionno) {
                    // The spinner is shown before startActivity so it covers the launch. The
                    // finish-spinner receiver at the end of this class closes it.
                    VoiceWeatherLib.ShowSpinnerDialog((AppCompatActivity) getActivity(), mWaitProgressDialog);

                    //地点選択サブ画面の起動
                    Intent intent = new Intent(mContext, Activity_LocationList_Sub.class);
                    // Extra name matches the key that PrefFragment_LocationList_Present reads from
                    // its arguments.
                    intent.putExtra("PARAM_LOCCODE_REGION_NO", iRegionno);
                    startActivity(intent);
                }
                // Returns true for every key, including unmatched ones, so the click always counts
                // as handled.
                return true;
            }
        };

        // findPreference returns null when a key is absent from the loaded XML. The null checks
        // below simply leave such entries without a listener.
        Preference prefHokkaido;
        prefHokkaido = findPreference("pref_Location_Hokkaido");         //北海道
        Preference prefTohoku = findPreference("pref_Location_TouhokuChihou");
        Preference prefKanto = findPreference("pref_Location_KantoChihou");
        Preference prefShinetsu = findPreference("pref_Location_ShinetsuChihou");
        Preference prefHokuriku = findPreference("pref_Location_HokurikuChihou");
        Preference prefTokai = findPreference("pref_Location_TokaiChihou");
        Preference prefKinki = findPreference("pref_Location_KinkiChihou");
        Preference prefChugoku = findPreference("pref_Location_ChugokuChihou");
        Preference prefShikoku = findPreference("pref_Location_ShikokuChihou");
        Preference prefKyushuOkinawa = findPreference("pref_Location_KyushuOkinawaChihou");
        Preference prefWorld = findPreference("pref_Location_World");
        Preference prefPresent = findPreference("pref_Location_Present");


        if (null != prefHokkaido)
            prefHokkaido.setOnPreferenceClickListener(prefListener);

        if (null != prefTohoku)
            prefTohoku.setOnPreferenceClickListener(prefListener);

        if (null != prefKanto)
            prefKanto.setOnPreferenceClickListener(prefListener);

        if (null != prefShinetsu)
            prefShinetsu.setOnPreferenceClickListener(prefListener);

        if (null != prefHokuriku)
            prefHokuriku.setOnPreferenceClickListener(prefListener);

        if (null != prefTokai)
            prefTokai.setOnPreferenceClickListener(prefListener);

        if (null != prefKinki)
            prefKinki.setOnPreferenceClickListener(prefListener);

        if (null != prefChugoku)
            prefChugoku.setOnPreferenceClickListener(prefListener);

        if (null != prefShikoku)
            prefShikoku.setOnPreferenceClickListener(prefListener);

        if (null != prefKyushuOkinawa)
            prefKyushuOkinawa.setOnPreferenceClickListener(prefListener);

        if (null != prefWorld)
            prefWorld.setOnPreferenceClickListener(prefListener);

        if (null != prefPresent)
            prefPresent.setOnPreferenceClickListener(prefListener);
    }

    /**
     * Reacts only to the finish-spinner action and ignores anything else delivered to it.
     */
    private BroadcastReceiver LocationListEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER".equals(intent.getAction())) {
                //待機スピナーの終了
                VoiceWeatherLib.DismissSpinnerDialog(mWaitProgressDialog);
            }
        }
    };
}
