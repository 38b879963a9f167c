/*
 * Shows the main settings list, where each of six entries, when tapped, passes the shared wait
 * dialog to VoiceWeatherLib.ShowSpinnerDialog and starts Activity_Settings_Base with
 * PARAM_SETTINGSFRAGMENT_NO set to 1 through 6. onCreate loads the preference XML, registers a
 * receiver for the EVENT_FINISH_WAITSPINNER action and builds the dialog. onCreateView attaches
 * the click listeners and then broadcasts that same action inside the app's package, so the
 * receiver hands the dialog to DismissSpinnerDialog. mContext and mWaitProgressDialog are set in
 * onCreate and read by the listeners, the receiver, onPause and onDestroy, so they depend on
 * onCreate having run first.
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
import androidx.preference.PreferenceScreen;

public class PrefFragment_Settings_Main extends PreferenceFragmentCompat {
    /**
     * Host activity captured in onCreate and used to build intents, send the broadcast and
     * unregister the receiver; it stays null until onCreate runs.
     */
    private Context mContext = null;
    /**
     * A single dialog instance is shared by all six click listeners, the receiver and onPause, so
     * showing and dismissing always act on the same object.
     */
    private ProgressFragment mWaitProgressDialog = null;

    /**
     * Registered with a filter holding only the finish action, yet it still checks the action so
     * any other intent does nothing.
     */
    private BroadcastReceiver VoiceWeatherSettingsEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Putting the constant first makes a null action compare false instead of throwing.
            if("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER".equals(action)){
                VoiceWeatherLib.DismissSpinnerDialog(mWaitProgressDialog);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences are loaded here while onCreatePreferences stays empty; the
        // findPreference lookups in onCreateView rely on this resource already being added.
        addPreferencesFromResource(R.xml.pref_settings_main);

        mContext = this.getActivity();
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        // Registration happens before onCreateView sends the broadcast, so the first finish event
        // reaches this receiver.
        VoiceWeatherLib.MyRegisterReceiver(mContext, VoiceWeatherSettingsEventReceiver, filter);

        // The dialog is created after the receiver is registered, but it is only used once a click
        // or a broadcast arrives, so this order is enough.
        mWaitProgressDialog = VoiceWeatherLib.MakeWaitSpinnerDialog(mContext);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    /**
     * The listeners are hooked and the finish broadcast is sent before super builds the view, so
     * any spinner left showing is handed to DismissSpinnerDialog each time this view is created.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        /*****************************************************************************************
         * プリファレンス設定
         ****************************************************************************************/
        CreatePreferenceProc(mContext);

        /*****************************************************************************************
         * スピナー画面を消すための通知
         ****************************************************************************************/
        SendFinishWaitSpinnerIntent();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Unregisters through mContext, the same activity that was passed when the receiver was
        // registered.
        mContext.unregisterReceiver(VoiceWeatherSettingsEventReceiver);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The wait only runs when a dialog exists and is on screen; if the dialog is null or
        // hidden, the fragment pauses at once.
        if(mWaitProgressDialog != null && mWaitProgressDialog.isShowing()) {
            VoiceWeatherLib.WaitForAWhileForWaitDialog();
        }

        super.onPause();
    }

    /************************************************************************************************
     * 各設定画面への遷移
     ***********************************************************************************************/
    private void CreatePreferenceProc(Context context) {
        // Each lookup is null-checked, so a key missing from pref_settings_main just gets no
        // listener rather than crashing.
        final PreferenceScreen ScreenPref_1 = findPreference("pref_Setting_CurrentWeather");
        if(ScreenPref_1 != null) {
            ScreenPref_1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The spinner is shown before startActivity so it covers the launch, and it
                    // stays up until a finish broadcast reaches the receiver.
                    VoiceWeatherLib.ShowSpinnerDialog((AppCompatActivity) getActivity(), mWaitProgressDialog);

                    Intent intentSub = new Intent(mContext, Activity_Settings_Base.class);
                    // The number chooses the screen: CurrentWeather is 1, WeatherForecast3H is 2,
                    // DailyForecast is 3, InformationUpdate is 4, VoiceEngine is 5 and Others is
                    // 6.
                    intentSub.putExtra("PARAM_SETTINGSFRAGMENT_NO", 1);
                    startActivity(intentSub);

                    // Returning true marks the click as handled, so the preference's default click
                    // handling is skipped.
                    return true;
                }
            });
        }
        final PreferenceScreen ScreenPref_2 = findPreference("pref_Setting_WeatherForecast3H");
        if(ScreenPref_2 != null) {
            ScreenPref_2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    VoiceWeatherLib.ShowSpinnerDialog((AppCompatActivity) getActivity(), mWaitProgressDialog);

                    Intent intentSub = new Intent(mContext, Activity_Settings_Base.class);
                    intentSub.putExtra("PARAM_SETTINGSFRAGMENT_NO", 2);
                    startActivity(intentSub);

                    return true;
                }
            });
        }
        final PreferenceScreen ScreenPref_3 = findPreference("pref_Setting_DailyForecast");
        if(ScreenPref_3 != null) {
            ScreenPref_3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    VoiceWeatherLib.ShowSpinnerDialog((AppCompatActivity) getActivity(), mWaitProgressDialog);

                    Intent intentSub = new Intent(mContext, Activity_Settings_Base.class);
                    intentSub.putExtra("PARAM_SETTINGSFRAGMENT_NO", 3);
                    startActivity(intentSub);

                    return true;
                }
            });
        }
        final PreferenceScreen ScreenPref_4 = findPreference("pref_Setting_InformationUpdate");
        if(ScreenPref_4 != null) {
            ScreenPref_4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    VoiceWeatherLib.ShowSpinnerDialog((AppCompatActivity) getActivity(), mWaitProgressDialog);

                    Intent intentSub = new Intent(mContext, Activity_Settings_Base.class);
                    intentSub.putExtra("PARAM_SETTINGSFRAGMENT_NO", 4);
                    startActivity(intentSub);

                    return true;
                }
            });
        }
        final PreferenceScreen ScreenPref_5 = findPreference("pref_Setting_VoiceEngine");
        if(ScreenPref_5 != null) {
            ScreenPref_5.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    VoiceWeatherLib.ShowSpinnerDialog((AppCompatActivity) getActivity(), mWaitProgressDialog);

                    Intent intentSub = new Intent(mContext, Activity_Settings_Base.class);
                    intentSub.putExtra("PARAM_SETTINGSFRAGMENT_NO", 5);
                    startActivity(intentSub);

                    return true;
                }
            });
        }
        final PreferenceScreen ScreenPref_6 = findPreference("pref_Setting_Others");
        if(ScreenPref_6 != null) {
            ScreenPref_6.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    VoiceWeatherLib.ShowSpinnerDialog((AppCompatActivity) getActivity(), mWaitProgressDialog);

                    Intent intentSub = new Intent(mContext, Activity_Settings_Base.class);
                    intentSub.putExtra("PARAM_SETTINGSFRAGMENT_NO", 6);
                    startActivity(intentSub);

                    return true;
                }
            });
        }
    }

    /************************************************************************************************
     * ブロードキャストを送信
     ***********************************************************************************************/
    private void SendFinishWaitSpinnerIntent() {
        Intent intent = new Intent();
        // Limiting the intent to this app's package keeps the broadcast inside the app, where it
        // reaches the receiver registered in onCreate.
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        // sendBroadcast returns at once and does not wait for the receiver, so the dialog is
        // dismissed after this method has returned.
        mContext.sendBroadcast(intent);
    }
}
