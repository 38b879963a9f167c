/*
 * Builds and runs the voice engine settings screen. The engine list, reload row and parameter
 * category come from an XML resource, and the stored values come from the "VoiceWeather_Pref"
 * shared preferences. Each time the view is created, the parameter category is rebuilt in code:
 * engine value 1 gets rate and pitch seek bars, and any other value gets an interval list and a
 * zero-pronunciation list; both sets also get a voice test row. Every accepted change is written
 * with commit() and then announced as an in-package EVENT_SETTING_CHANGED broadcast. A receiver
 * registered in onCreate refreshes the engine list when a reload-return broadcast arrives.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import org.xmlpull.v1.XmlPullParser;

//
// 音声エンジン設定画面フラグメント
//
public class PrefFragment_Settings_VoiceEngine extends PreferenceFragmentCompat {
    // パラメータ
    private Context mContext = null;
    private Handler mHandler = null;
    /**
     * Selected engine, loaded from "Pref_VoiceEngine" in CreatePreferenceProc. It decides which
     * parameter rows exist: 1 gives rate, pitch and test, and any other value gives interval, zero
     * pronunciation and test. It is set to 0 whenever the availability flag is false.
     */
    private int mVoiceEngine = 1;
    /**
     * Mirrors "Pref_VoiceRate", which defaults to 10. It feeds the rate seek bar summary and
     * default, and that seek bar is limited to the range 1 to 20.
     */
    private int mVoiceRate = 10;
    /**
     * Mirrors "Pref_VoicePitch", which defaults to 10. The pitch seek bar uses the same 1 to 20
     * range as the rate seek bar.
     */
    private int mVoicePitch = 10;
    /**
     * Mirrors "Pref_VoiceInterval". The change listener replaces any value missing from the value
     * array with 0 before it is stored here.
     */
    private int mVoiceInterval = 0;                        // 無音時間
    /**
     * Mirrors "Pref_ZeroPronunciation". It is only used for the summary when the default locale is
     * Japanese; otherwise the summary shows the entry for value 1.
     */
    private int mZeroPronunciation = 0;                    // 「０」専用発音

    //==============================================================================================
    // Override method
    //==============================================================================================

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    /**
     * Only the pitch and rate keys are passed on as custom keys. When the library call returns
     * true, it has handled the dialog for this preference, and the framework's default dialog is
     * skipped.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // preferenceの種類によって処理を変える
        String[] includeCustomPrefKeys = new String[]{
                "pref_Settings_VoiceEngine_VoicePitch",
                "pref_Settings_VoiceEngine_VoiceRate"
        };

        // シークバーダイアログはこちらを差し込むだけで対応
        if (CustomDialogLib.DisplaySeekBarDialogFragment(this, preference, preference.getKey(), includeCustomPrefKeys)) {
            // Returning here stops super from opening a second, default dialog for the same
            // preference.
            return;
        }

        // 既定のダイアログを表示
        super.onDisplayPreferenceDialog(preference);
    }

    //==============================================================================================
    // Lifecycle method
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    // 初回起動時に呼ばれる
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The XML hierarchy is loaded here, before onCreateView runs CreatePreferenceProc. Every
        // findPreference call there needs the category and list keys to exist already.
        super.onCreate(savedInstanceState);

        // xmlから設定を作る
        addPreferencesFromResource(R.xml.pref_voiceengine);

        // 必要な変数を作っておく
        mContext = getActivity();
        // The Handler is bound to the main looper, so anything posted through it runs on the UI
        // thread.
        mHandler = new Handler(Looper.getMainLooper());

        // BroadCastRecceiver登録（エンジンリロード完了通知）
        IntentFilter intentFilter = new IntentFilter();                                        // レシーバー作成
        // This is the only action the receiver acts on; it signals that a requested TTS engine
        // reload has returned.
        intentFilter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_OSTTSENGINE_RELOADRETURN"); //「エンジンリロードからの復帰」インテント
        // The receiver is registered for the fragment's whole lifetime and unregistered in
        // onDestroy. A reload return that arrives while the screen is open refreshes the engine
        // list.
        VoiceWeatherLib.MyRegisterReceiver(mContext, SettingsEventReceiver, intentFilter);    //　登録

    }

    /**
     * The whole parameter setup is redone each time a view is created, so stored values are read
     * again on every return to this screen. mContext must already be set by onCreate. The
     * spinner-finish broadcast goes out only after the rows are built, and super then creates the
     * list view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 設定項目を再構築する（Prefとか）
        CreatePreferenceProc(mContext);

        // 待ちくるくるを終了するためのインテント送信
        SendFinishWaitSpinnerIntent();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    //----------------------------------------------------------------------------------------------
    // 終了
    //----------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        // This undoes the registration made in onCreate; mContext is the activity captured there.
        mContext.unregisterReceiver(SettingsEventReceiver);
        super.onDestroy();
    }

    //==============================================================================================
    // Subroutine
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    // 設定項目を再構築する
    //----------------------------------------------------------------------------------------------
    private void CreatePreferenceProc(Context context) {
        // 共有プリファレンスの準備
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "VoiceWeather_Pref", Context.MODE_PRIVATE);

        // 記録されたパラメータの取得
        mVoiceEngine = sharedPrefs.getInt("Pref_VoiceEngine", 1);
        // The availability flag defaults to false, so if the key was never written, the screen
        // acts as if no TTS engine loaded.
        boolean tts_available = sharedPrefs.getBoolean("Pref_Temp_TTSEngine_Available", false);
        // TTSエンジンが読込できなかった場合の処理
        if (tts_available == false) {
            // Example: the stored engine is 1 and the flag is false. The engine becomes 0 in
            // memory and in storage, and a "Pref_VoiceEngine" change event is sent. The parameter
            // category is then built with interval and zero-pronunciation rows.
            mVoiceEngine = 0;
            // commit() writes synchronously, so the stored 0 is in place before the change
            // broadcast on the next line goes out.
            sharedPrefs.edit().putInt("Pref_VoiceEngine", mVoiceEngine).commit();
            SendSettingChangeEvent(context, "Pref_VoiceEngine");       // 設定変更発行
        }
        // These defaults (10, 10, 0, 0) match the field initialisers and apply when a key has
        // never been stored.
        mVoiceRate = sharedPrefs.getInt("Pref_VoiceRate", 10);
        mVoicePitch = sharedPrefs.getInt("Pref_VoicePitch", 10);
        mVoiceInterval = sharedPrefs.getInt("Pref_VoiceInterval", 0);
        mZeroPronunciation = sharedPrefs.getInt("Pref_ZeroPronunciation", 0);

        //==========================================================================================
        // 音声合成エンジンリスト
        //==========================================================================================
        // 選択肢を配列から作成
        ListPreference listPreference_VoiceEngine = (ListPreference) findPreference("pref_VoiceEngine");
        // A null check is needed because findPreference returns null if the XML resource lacks the
        // key. In that case the list setup and its listener are skipped entirely.
        if (listPreference_VoiceEngine != null) {
            // Entry値 (表示される文字列), Value値
            String[] entryStrings = context.getResources().getStringArray(R.array.pref_List_VoiceEngine_Entries);
            String[] valueStrings = context.getResources().getStringArray(R.array.pref_List_VoiceEngine_Values);

            // 順次配列から現在の値と一致する選択項目を表示
            String summaryText = "";
            // Each value string is parsed as an int, so the value array must contain only integers
            // or parseInt throws. Example: with hypothetical values {"0","1"} and mVoiceEngine 1,
            // index 1 matches and entry 1 becomes the summary. With no match, the summary stays
            // empty and the list value is left untouched.
            for (int index = 0; index < valueStrings.length; index++) {
                if (Integer.parseInt(valueStrings[index]) == mVoiceEngine) {
                    summaryText = entryStrings[index];

                    // defaultValueをセットする必要がある
                    listPreference_VoiceEngine.setDefaultValue(valueStrings[index]);
                    // Setting the value as well as the default makes the list dialog open with the
                    // stored engine already selected.
                    listPreference_VoiceEngine.setValue(valueStrings[index]);

                    // 永続化対象とする
                    listPreference_VoiceEngine.setPersistent(true);

                    // The search stops at the first match, so a duplicated value string always
                    // resolves to its first entry.
                    break;
                }
            }

            // 取得したテキストを表示に使ってもらう
            listPreference_VoiceEngine.setSummary(summaryText);

            // 必要なlistener登録
            listPreference_VoiceEngine.setOnPreferenceChangeListener(new ListPreference.OnPreferenceChangeListener() {
                // The new value arrives as the selected value string. Returning true lets the
                // ListPreference accept it. Storage goes through mContext, while resource lookups
                // and events use the captured context argument.
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // 値の取得
                    int intValue = Integer.parseInt((String) newValue);

                    // 共有プリファレンスの準備
                    SharedPreferences sharedPrefs = mContext.getSharedPreferences(
                            "VoiceWeather_Pref", Context.MODE_PRIVATE);

                    // 選択肢を配列から作成
                    // Entry値 (表示される文字列), Value値
                    String[] entryStrings = context.getResources().getStringArray(R.array.pref_List_VoiceEngine_Entries);
                    String[] valueStrings = context.getResources().getStringArray(R.array.pref_List_VoiceEngine_Values);

                    // 順次配列から現在の値と一致する選択項目を表示
                    String summaryText = "";
                    // The index is declared outside the loop so that, after the loop, a value
                    // equal to the array length shows that nothing matched.
                    int index;
                    for (index = 0; index < valueStrings.length; index++) {
                        if (Integer.parseInt(valueStrings[index]) == intValue) {
                            summaryText = entryStrings[index];

                            // 永続化対象とする
                            preference.setPersistent(true);

                            break;
                        }
                    }
                    // 不正値の場合のフェイルセーフ
                    if (index >= valueStrings.length) {
                        // Example: a hypothetical "5" that is not in the value array makes
                        // intValue 1. The summary remains the empty string, and 1 is what gets
                        // stored and broadcast.
                        intValue = 1;
                    }

                    // The field must be updated before ChangeVoiceEngineSettingsPreferenceDisplay
                    // runs, because that method picks the row set by testing mVoiceEngine.
                    mVoiceEngine = intValue;

                    // プリファレンスに設定
                    ((ListPreference) preference).setSummary(summaryText);
                    // The new value is stored before the event is sent, so anything reacting to
                    // the broadcast reads the new engine from storage.
                    sharedPrefs.edit().putInt("Pref_VoiceEngine", mVoiceEngine).commit();

                    // 音声エンジン変更。設定変更通知
                    SendSettingChangeEvent(context, "Pref_VoiceEngine");

                    // Preferenceの編集画面更新
                    ChangeVoiceEngineSettingsPreferenceDisplay(context);

                    // Returning true accepts the change. The category has already been rebuilt for
                    // the new engine by the call above.
                    return true;
                }
            });

        }

        //==========================================================================================
        // 音声合成エンジン再読み込み
        //==========================================================================================
        PreferenceScreen preferenceScreen_ReloadEngine = (PreferenceScreen) findPreference("pref_VoiceEngine_ReloadEngine");
        // The reload row comes from the XML; if the key is absent, no click handling is installed.
        if (preferenceScreen_ReloadEngine != null) {
            // The summary is set from a string resource each time the screen is rebuilt.
            preferenceScreen_ReloadEngine.setSummary(R.string.txt_Preference_ReloadEngine_Summary);
            preferenceScreen_ReloadEngine.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // TTSエンジンの再ロード
                    Intent intent = new Intent();
                    // Restricting the broadcast to this app's own package keeps the reload request
                    // inside the app.
                    intent.setPackage(mContext.getPackageName());
                    intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_OSTTSENGINE_RELOADENGINE");
                    // Only the request is sent here. Completion comes back as the RELOADRETURN
                    // broadcast, which SettingsEventReceiver hands to TTSReloadCompleteProcess.
                    mContext.sendBroadcast(intent);

                    // Returning true marks the click as handled, so no further click processing
                    // takes place.
                    return true;
                }
            });
        }

        //==========================================================================================
        // その他の設定
        //==========================================================================================
        // 表示項目の更新
        ChangeAllPreferenceDisplay(mContext);

        // 項目の再表示
        ChangeVoiceEnginControls(tts_available);
    }

    //----------------------------------------------------------------------------------------------
    // 音声合成エンジンリロードが終わったときの画面更新処理
    //----------------------------------------------------------------------------------------------
    private void TTSReloadCompleteProcess(Context context) {
        // 共有プリファレンスの準備
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "VoiceWeather_Pref", Context.MODE_PRIVATE);

        // 記録されたパラメータの取得
        boolean tts_available = sharedPrefs.getBoolean("Pref_Temp_TTSEngine_Available", false);
        // TTSエンジンが読込できているなら表示値更新
        ListPreference listPreference_VoiceEngine = (ListPreference) findPreference("pref_VoiceEngine");
        // Only the engine list is refreshed here. Matching uses the in-memory mVoiceEngine, not a
        // fresh read of "Pref_VoiceEngine". The parameter category is not rebuilt, and the rate
        // and pitch seek bars keep their current enabled state.
        if (listPreference_VoiceEngine != null) {
            // With TTS available, the same lookup as in CreatePreferenceProc restores the entry
            // text, default and value. An unmatched engine leaves an empty summary.
            if (tts_available == true) {
                // 選択肢を配列から作成
                // Entry値 (表示される文字列), Value値
                String[] entryStrings = context.getResources().getStringArray(R.array.pref_List_VoiceEngine_Entries);
                String[] valueStrings = context.getResources().getStringArray(R.array.pref_List_VoiceEngine_Values);

                // 順次配列から現在の値と一致する選択項目を表示
                String summaryText = "";
                for (int index = 0; index < valueStrings.length; index++) {
                    if (Integer.parseInt(valueStrings[index]) == mVoiceEngine) {
                        summaryText = entryStrings[index];

                        // defaultValueをセットする必要がある
                        listPreference_VoiceEngine.setDefaultValue(valueStrings[index]);
                        listPreference_VoiceEngine.setValue(valueStrings[index]);

                        // 永続化対象とする
                        listPreference_VoiceEngine.setPersistent(true);

                        break;
                    }
                }

                // 取得したテキストを表示に使ってもらう
                listPreference_VoiceEngine.setSummary(summaryText);
            } else {
                // サマリーを「使用できない」にする
                listPreference_VoiceEngine.setSummary(getString(R.string.msg_TTSVoiceEngine_NotAbvailable));
            }
            // The list can only be opened again once the refreshed flag reports the engine as
            // available.
            listPreference_VoiceEngine.setEnabled(tts_available);
        }
    }

    //----------------------------------------------------------------------------------------------
    // 音声エンジン関連のコントロール表示変更
    //----------------------------------------------------------------------------------------------
    private void ChangeVoiceEnginControls(boolean tts_available) {
        // 使用できない項目は無効化
        ListPreference listPreference_VoiceEngine = (ListPreference) findPreference("pref_VoiceEngine");
        // Runs after the rows are rebuilt. When TTS is unavailable, mVoiceEngine has already been
        // forced to 0, so the rate and pitch seek bars were never added; their lookups below
        // return null and are skipped.
        if (listPreference_VoiceEngine != null) {
            if (tts_available == false) {
                // サマリーを「使用できない」にする
                listPreference_VoiceEngine.setSummary(getString(R.string.msg_TTSVoiceEngine_NotAbvailable));
            }
            // The enabled state follows the flag in both directions, so an available engine
            // re-enables a list that an earlier pass disabled.
            listPreference_VoiceEngine.setEnabled(tts_available);
        }
        SeekBarDialogPreference seekBarDialogPreference_VoiceRate = (SeekBarDialogPreference) findPreference("pref_Settings_VoiceEngine_VoiceRate");
        if (seekBarDialogPreference_VoiceRate != null) {
            // This only has an effect when the seek bar exists, which requires engine 1 and
            // therefore an available engine.
            seekBarDialogPreference_VoiceRate.setEnabled(tts_available);
        }
        SeekBarDialogPreference seekBarDialogPreference_VoicePitch = (SeekBarDialogPreference) findPreference("pref_Settings_VoiceEngine_VoicePitch");
        if (seekBarDialogPreference_VoicePitch != null) {
            // This follows the same rule as the rate seek bar above.
            seekBarDialogPreference_VoicePitch.setEnabled(tts_available);
        }
    }

    //----------------------------------------------------------------------------------------------
    // すべてのプリファレンスの表示を変更する
    //----------------------------------------------------------------------------------------------
    private void ChangeAllPreferenceDisplay(Context context) {
        // 音声エンジン設定項目の表示更新
        ChangeVoiceEngineSettingsPreferenceDisplay(context);
    }

    //----------------------------------------------------------------------------------------------
    // 音声エンジン設定項目の表示変更
    //----------------------------------------------------------------------------------------------
    private void ChangeVoiceEngineSettingsPreferenceDisplay(Context context) {

        // 一旦項目を削除する
        DeletePrefFromCategory(context, "pref_Category_VoiceEngine_Param", "pref_Settings_VoiceEngine_VoiceInterval");
        // All five dynamic keys are removed before re-adding, so repeated rebuilds never duplicate
        // rows. Removing a key that is absent does nothing and returns false.
        DeletePrefFromCategory(context, "pref_Category_VoiceEngine_Param", "pref_Settings_VoiceEngine_VoiceRate");
        DeletePrefFromCategory(context, "pref_Category_VoiceEngine_Param", "pref_Settings_VoiceEngine_VoicePitch");
        DeletePrefFromCategory(context, "pref_Category_VoiceEngine_Param", "pref_Settings_VoiceEngine_VoiceText");
        DeletePrefFromCategory(context, "pref_Category_VoiceEngine_Param", "pref_Settings_VoiceEngine_ZeroPronuncication");

        // エンジン種別ごとの設定
        if (mVoiceEngine == 1) {
            // Android TTS用
            CreateVoiceRatePref(mContext);
            // Rows are added in call order, so the category shows rate, then pitch, then the voice
            // test row.
            CreateVoicePitchPref(mContext);
            CreateVoiceTestPref(mContext);
        } else {
            // 空白時間、0専用発音
            CreateVoiceIntervalPref(mContext);
            // The non-1 branch, which also covers the forced 0 when TTS is unavailable, shows
            // interval, zero pronunciation, and then the test row.
            CreateZeroPronunciationPref(mContext);
            CreateVoiceTestPref(mContext);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Create preference
    //----------------------------------------------------------------------------------------------
    // プリファレンス削除
    private boolean DeletePrefFromCategory(Context context, String categoryKey, String prefKey) {
        // プリファレンスカテゴリの取得
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(categoryKey);
        // If the category key is missing, nothing is removed and false is returned. The callers
        // above ignore the result.
        if (preferenceCategory != null) {
            Preference preference = preferenceCategory.findPreference(prefKey);
            if (preference != null) {
                // The result reports whether the category actually dropped the preference.
                return preferenceCategory.removePreference(preference);
            }
        }

        // This is reached when either the category or the preference under it is absent.
        return false;
    }

    //
    // 音声読上間隔リスト
    //
    private void CreateVoiceIntervalPref(Context context) {
        // リストプリファレンス専用作成処理
        CreateDynamicVoiceIntervalListPreference(context);

        // 選択肢を配列から作成
        ListPreference listPreference_VoiceInterval = (ListPreference) findPreference("pref_Settings_VoiceEngine_VoiceInterval");
        // The lookup returns null when the category was missing, because the new list was then
        // never attached.
        if (listPreference_VoiceInterval == null) {
            return;
        }

        // The summary is drawn from the in-memory value loaded by CreatePreferenceProc or changed
        // by the listener, not from the ListPreference's own stored value.
        ShowVoiceIntervalSummary(mVoiceInterval);

        // Preferenceの変更を検出した際のリスナーを設定
        listPreference_VoiceInterval.setOnPreferenceChangeListener(new ListPreference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // 値の取得
                int intValue = Integer.parseInt((String) newValue);

                // 共有プリファレンスの準備
                SharedPreferences sharedPrefs = context.getSharedPreferences(
                        "VoiceWeather_Pref", Context.MODE_PRIVATE);

                // Entry値 (表示される文字列), Value値
                String[] entryStrings = context.getResources().getStringArray(R.array.pref_List_VoiceInterval_Entries);
                // Entries and values are re-read from resources on each change and are matched by
                // position, so both arrays must stay the same length and order.
                String[] valueStrings = context.getResources().getStringArray(R.array.pref_List_VoiceInterval_Values);

                // 順次配列から現在の値と一致する選択項目を表示
                String summaryText = "";
                // As with the engine list, the counter survives the loop so an unmatched value can
                // be detected afterwards.
                int i;
                for (i = 0; i < valueStrings.length; i++) {
                    if (Integer.parseInt(valueStrings[i]) == intValue) {
                        summaryText = entryStrings[i];

                        // 永続化対象とする
                        preference.setPersistent(true);

                        break;
                    }
                }
                // フェイルセーフ
                if (i >= valueStrings.length) {
                    // An unknown value is stored as 0.
                    intValue = 0;
                }
                // The in-memory field follows, so a rebuild within this screen shows the new choice.
                mVoiceInterval = intValue;

                // プリファレンスに設定
                ((ListPreference) preference).setSummary(summaryText);
                // The stored value is intValue after the fail-safe, so storage and the in-memory
                // field always agree, and an unknown choice is stored as 0.
                sharedPrefs.edit().putInt("Pref_VoiceInterval", intValue).commit();
                // The storage key name travels in the event so that receivers can tell which
                // setting changed.
                SendSettingChangeEvent(context, "Pref_VoiceInterval");       // 設定変更発行

                // Accepting the change lets the ListPreference record the selection itself.
                return true;
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // 音声読上間隔リストプリファレンス作成
    //----------------------------------------------------------------------------------------------
    private void CreateDynamicVoiceIntervalListPreference(Context context) {

        // 選択肢を配列から作成
        String defaultValue = Integer.toString(0);

        // リストプリファレンスの作成
        ListPreference listPreference_VoiceInterval = new ListPreference(context);

        // キーの設定
        listPreference_VoiceInterval.setKey("pref_Settings_VoiceEngine_VoiceInterval");

        // タイトルの設定
        listPreference_VoiceInterval.setTitle(R.string.txt_List_VoiceInterval);

        // ダイアログのタイトルの設定
        listPreference_VoiceInterval.setDialogTitle(R.string.txt_List_VoiceIntervalDialogTitle);

        // 配列からの選択肢定義
        // Entry値 (表示される文字列), Value値
        String[] entryStrings = getResources().getStringArray(R.array.pref_List_VoiceInterval_Entries);
        // The entry and value arrays come from resources and pair up by position: entry k is shown
        // for value k.
        String[] valueStrings = getResources().getStringArray(R.array.pref_List_VoiceInterval_Values);
        listPreference_VoiceInterval.setEntries(entryStrings);
        listPreference_VoiceInterval.setEntryValues(valueStrings);
        // The default "0" matches the fallback used by the change listener and by the stored
        // value's own default.
        listPreference_VoiceInterval.setDefaultValue(defaultValue);

        // 追加位置カテゴリの取得
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_Category_VoiceEngine_Param");
        // If the category is missing, the list is simply not attached, and later lookups by its
        // key return null.
        if (preferenceCategory != null) {
            // 指定カテゴリにアイテム追加
            preferenceCategory.addPreference(listPreference_VoiceInterval);
        }
    }

    //----------------------------------------------------------------------------------------------
    // 音声読上間隔のサマリーにおける表示更新
    //----------------------------------------------------------------------------------------------
    private void ShowVoiceIntervalSummary(int intValue) {
        // The method returns early when the interval list was not attached, so calling it before
        // creation is harmless.
        ListPreference listPreference_VoiceInterval = (ListPreference) findPreference("pref_Settings_VoiceEngine_VoiceInterval");
        if (listPreference_VoiceInterval == null) {
            return;
        }

        // 選択肢を配列から作成
        // Entry値 (表示される文字列), Value値
        String[] entryStrings = getResources().getStringArray(R.array.pref_List_VoiceInterval_Entries);
        String[] valueStrings = getResources().getStringArray(R.array.pref_List_VoiceInterval_Values);

        // 順次配列から現在の値と一致する選択項目を表示
        String summaryText = "";
        for (int i = 0; i < valueStrings.length; i++) {
            // Example: with hypothetical values {"0","1","2"} and intValue 2, index 2 matches and
            // entry 2 becomes the summary. With no match, the summary is empty and the default is
            // left at "0".
            if (Integer.parseInt(valueStrings[i]) == intValue) {
                summaryText = entryStrings[i];

                // 選択肢が変更された場合のDefault値変更
                listPreference_VoiceInterval.setDefaultValue(valueStrings[i]);

                break;
            }
        }

        // 取得したテキストを表示に使ってもらう
        listPreference_VoiceInterval.setSummary(summaryText);

        // The summary text is set even when it is empty, so a stale entry from a previous value is
        // cleared.
        return;
    }

    //
    // 「０」の専用発音
    //
    private void CreateZeroPronunciationPref(Context context) {
        // リストプリファレンス専用作成処理
        CreateDynamicZeroPronunciationListPreference(context);

        // 選択肢を配列から作成
        ListPreference listPreference_ZeroPronunciation_Pref = (ListPreference) findPreference("pref_Settings_VoiceEngine_ZeroPronuncication");
        // This is null only when the category was missing and the new list was never attached.
        if (listPreference_ZeroPronunciation_Pref == null) {
            return;
        }

        // 日本語
        if (VoiceWeatherLib.isDefaultLocaleJapan()) {
            // Outside a Japanese default locale, the stored value is ignored for display and the
            // summary shows the entry for value 1.
            ShowZeroPronunciationSummary(mZeroPronunciation);
        } else {
            // 日本語以外
            ShowZeroPronunciationSummary(1);
        }

        // Preferenceの変更を検出した際のリスナーを設定
        listPreference_ZeroPronunciation_Pref.setOnPreferenceChangeListener(new ListPreference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // 値の取得
                int intValue = Integer.parseInt((String) newValue);

                // 共有プリファレンスの準備
                SharedPreferences sharedPrefs = context.getSharedPreferences(
                        "VoiceWeather_Pref", Context.MODE_PRIVATE);

                // Entry値 (表示される文字列), Value値
                String[] entryStrings = context.getResources().getStringArray(R.array.pref_List_ZeroPronunciation_Entries);
                String[] valueStrings = context.getResources().getStringArray(R.array.pref_List_ZeroPronunciation_Values);

                // 順次配列から現在の値と一致する選択項目を表示
                String summaryText = "";
                int i;
                for (i = 0; i < valueStrings.length; i++) {
                    if (Integer.parseInt(valueStrings[i]) == intValue) {
                        summaryText = entryStrings[i];

                        // 永続化対象とする
                        preference.setPersistent(true);

                        break;
                    }
                }
                // フェイルセーフ
                if (i >= valueStrings.length) {
                    // An unknown choice is stored as 0, the same default the list was created
                    // with.
                    intValue = 0;
                }
                // As in the interval listener, the in-memory field follows, so a rebuild within
                // this screen shows the new choice.
                mZeroPronunciation = intValue;

                // プリファレンスに設定
                ((ListPreference) preference).setSummary(summaryText);
                // The value after the fail-safe is written, then announced under
                // "Pref_ZeroPronunciation".
                sharedPrefs.edit().putInt("Pref_ZeroPronunciation", mZeroPronunciation).commit();
                SendSettingChangeEvent(context, "Pref_ZeroPronunciation");       // 設定変更発行

                return true;
            }
        });

        // 日本語以外は設定不可にする
        if (VoiceWeatherLib.isDefaultLocaleJapan()) {
            // The list can only be changed under a Japanese default locale. The listener is still
            // attached in both cases.
            listPreference_ZeroPronunciation_Pref.setEnabled(true);
        } else {
            // The list is disabled here, which fits the summary above showing value 1 instead of
            // the stored choice.
            listPreference_ZeroPronunciation_Pref.setEnabled(false);
        }
    }

    //----------------------------------------------------------------------------------------------
    // 「０」専用発音リストプリファレンス作成
    //----------------------------------------------------------------------------------------------
    private void CreateDynamicZeroPronunciationListPreference(Context context) {

        // 選択肢を配列から作成
        String defaultValue = Integer.toString(0);

        // リストプリファレンスの作成
        ListPreference listPreference_ZeroPronunication = new ListPreference(context);

        // キーの設定
        listPreference_ZeroPronunication.setKey("pref_Settings_VoiceEngine_ZeroPronuncication");

        // タイトルの設定
        listPreference_ZeroPronunication.setTitle(getString(R.string.txt_Pref_Title_OtherSettings_ZeroPronunciation));

        // ダイアログのタイトルの設定
        listPreference_ZeroPronunication.setDialogTitle(getString(R.string.txt_Pref_DialogTitle_OtherSettings_ZeroPronunciation));

        // 配列からの選択肢定義
        // Entry値 (表示される文字列), Value値
        String[] entryStrings = getResources().getStringArray(R.array.pref_List_ZeroPronunciation_Entries);
        String[] valueStrings = getResources().getStringArray(R.array.pref_List_ZeroPronunciation_Values);
        listPreference_ZeroPronunication.setEntries(entryStrings);
        listPreference_ZeroPronunication.setEntryValues(valueStrings);
        // The default "0" matches the listener's fallback and the stored default.
        listPreference_ZeroPronunication.setDefaultValue(defaultValue);

        // 追加位置カテゴリの取得
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_Category_VoiceEngine_Param");
        // Without the category, the list is never added, and CreateZeroPronunciationPref returns
        // after its lookup.
        if (preferenceCategory != null) {
            // 指定カテゴリにアイテム追加
            preferenceCategory.addPreference(listPreference_ZeroPronunication);
        }
    }

    //----------------------------------------------------------------------------------------------
    // 「０」専用発音のサマリーにおける表示更新
    //----------------------------------------------------------------------------------------------
    private void ShowZeroPronunciationSummary(int intValue) {
        // The key spelling must match the one used in creation and in DeletePrefFromCategory, or
        // rebuilds would not find and remove this row.
        ListPreference listPreference_ZeroPronunication = (ListPreference) findPreference("pref_Settings_VoiceEngine_ZeroPronuncication");
        if (listPreference_ZeroPronunication == null) {
            return;
        }

        // 選択肢を配列から作成
        // Entry値 (表示される文字列), Value値
        String[] entryStrings = getResources().getStringArray(R.array.pref_List_ZeroPronunciation_Entries);
        String[] valueStrings = getResources().getStringArray(R.array.pref_List_ZeroPronunciation_Values);

        // 順次配列から現在の値と一致する選択項目を表示
        String summaryText = "";
        for (int index = 0; index < valueStrings.length; index++) {
            // The first matching value wins. Its entry becomes the summary and its value string
            // becomes the default.
            if (Integer.parseInt(valueStrings[index]) == intValue) {
                summaryText = entryStrings[index];

                // 選択肢が変更された場合のDefault値変更
                listPreference_ZeroPronunication.setDefaultValue(valueStrings[index]);

                break;
            }
        }

        // 取得したテキストを表示に使ってもらう
        listPreference_ZeroPronunication.setSummary(summaryText);

        return;
    }

    //
    // 音声速度
    //
    private void CreateVoiceRatePref(Context context) {
        // シークバープリファレンス作成処理
        CreateDynamicVoiceRateSeekbarPreference(context);

        // The seek bar is looked up by key after being added, and is null only when the category
        // is missing.
        SeekBarDialogPreference seekBarDialogPreference_VoiceRate = (SeekBarDialogPreference) findPreference("pref_Settings_VoiceEngine_VoiceRate");
        if (seekBarDialogPreference_VoiceRate == null) {
            return;
        }

        // The seek bar starts from the stored rate, shown as a plain number and set as its
        // default.
        ShowVoiceRateSummary(mVoiceRate);

        // Preferenceの変更を検出した際のリスナーを設定
        seekBarDialogPreference_VoiceRate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // 値の取得
                Integer intValue = (Integer) newValue;

                // サマリー表示の変更
                String summaryText = Integer.toString(intValue);
                // newValue is cast straight to Integer, so the seek bar dialog must report an
                // Integer. The summary becomes the number itself, for example "12".
                SeekBarDialogPreference seekBarDialogPreference = (SeekBarDialogPreference) preference;
                seekBarDialogPreference.setSummary(summaryText);

                // 永続化対象とする
                seekBarDialogPreference.setPersistent(true);

                // デフォルト値設定
                seekBarDialogPreference.setDefault(intValue);

                // パラメータ変更と保持
                mVoiceRate = intValue;
                SharedPreferences sharedPrefs = context.getSharedPreferences(
                        "VoiceWeather_Pref", Context.MODE_PRIVATE);
                // The field and storage are both updated before the event is sent, so the next
                // rebuild and the receivers see the same rate.
                sharedPrefs.edit().putInt("Pref_VoiceRate", mVoiceRate).commit();
                // The event carries "Pref_VoiceRate" so receivers can tell which setting changed.
                SendSettingChangeEvent(context, "Pref_VoiceRate");       // 設定変更発行

                // Returning true accepts the new position.
                return true;
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // 音声速度シークバー作成
    //----------------------------------------------------------------------------------------------
    private void CreateDynamicVoiceRateSeekbarPreference(Context context) {

        // xmlのテンプレートからインスタンスを生成
        XmlPullParser parser = context.getResources().getLayout(R.layout.layout_preference_dialog_seekbar);
        // The seek bar layout resource is parsed as an attribute set for the constructor. The
        // settings that matter are then applied in code below.
        AttributeSet attributes = Xml.asAttributeSet(parser);

        // シークバープリファレンスの作成
        SeekBarDialogPreference seekBarDialogPreference_VoiceRate = new SeekBarDialogPreference(context, attributes);

        // キーの設定
        seekBarDialogPreference_VoiceRate.setKey("pref_Settings_VoiceEngine_VoiceRate");

        // タイトルの設定
        seekBarDialogPreference_VoiceRate.setTitle(R.string.txt_SeekBar_VoiceRate);

        // ダイアログのタイトルの設定
        seekBarDialogPreference_VoiceRate.setDialogTitle(R.string.txt_SeekBar_VoiceRate_DialogTitle);

        // ダイアログのメッセージ設定
        seekBarDialogPreference_VoiceRate.setDialogMessage(R.string.txt_SeekBar_VoiceRate_DialogMessage);

        // テキストカラー設定
        seekBarDialogPreference_VoiceRate.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

        // 最小値、最大値
        seekBarDialogPreference_VoiceRate.setMin(1);
        // The seek bar runs from 1 to 20, so the stored default of 10 sits at its midpoint.
        seekBarDialogPreference_VoiceRate.setMax(20);

        // 追加位置カテゴリの取得
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_Category_VoiceEngine_Param");
        // Without the category, the seek bar stays detached and CreateVoiceRatePref returns early.
        if (preferenceCategory != null) {
            // 指定カテゴリにアイテム追加
            preferenceCategory.addPreference(seekBarDialogPreference_VoiceRate);
        }
    }

    //----------------------------------------------------------------------------------------------
    // 音声速度のサマリーにおける表示更新
    //----------------------------------------------------------------------------------------------
    private void ShowVoiceRateSummary(int intValue) {
        // Returns silently when no rate seek bar is attached, for example when engine 0 is
        // selected.
        SeekBarDialogPreference seekBarDialogPreference_VoiceRate = (SeekBarDialogPreference) findPreference("pref_Settings_VoiceEngine_VoiceRate");
        if (seekBarDialogPreference_VoiceRate == null) {
            return;
        }

        // サマリー表示の変更
        String summaryText = Integer.toString(intValue);
        // The summary is just the decimal value, matching what the change listener writes.
        seekBarDialogPreference_VoiceRate.setSummary(summaryText);

        // デフォルト値設定
        seekBarDialogPreference_VoiceRate.setDefault(intValue);

        // The default is updated along with the summary, so the seek bar takes the stored rate as
        // its default.
        return;
    }

    //
    // 音声ピッチ
    //
    private void CreateVoicePitchPref(Context context) {
        // シークバープリファレンス作成処理
        CreateDynamicVoicePitchSeekbarPreference(context);

        // The same pattern as the rate row, keyed to the pitch seek bar.
        SeekBarDialogPreference seekBarDialogPreference_VoicePitch = (SeekBarDialogPreference) findPreference("pref_Settings_VoiceEngine_VoicePitch");
        if (seekBarDialogPreference_VoicePitch == null) {
            return;
        }

        // The pitch seek bar shows the stored pitch as its summary and default.
        ShowVoicePitchSummary(mVoicePitch);

        // Preferenceの変更を検出した際のリスナーを設定
        seekBarDialogPreference_VoicePitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            // As with rate, the Integer from the seek bar is shown, kept as the default, written
            // to "Pref_VoicePitch" and broadcast.
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // 値の取得
                Integer intValue = (Integer) newValue;

                // サマリー表示の変更
                String summaryText = Integer.toString(intValue);
                SeekBarDialogPreference seekBarDialogPreference = (SeekBarDialogPreference) preference;
                seekBarDialogPreference.setSummary(summaryText);

                // 永続化対象とする
                seekBarDialogPreference.setPersistent(true);

                // デフォルト値設定
                seekBarDialogPreference.setDefault(intValue);

                // パラメータ変更と保持
                mVoicePitch = intValue;
                SharedPreferences sharedPrefs = context.getSharedPreferences(
                        "VoiceWeather_Pref", Context.MODE_PRIVATE);
                // commit() finishes before the pitch change event is sent on the next line.
                sharedPrefs.edit().putInt("Pref_VoicePitch", mVoicePitch).commit();
                SendSettingChangeEvent(context, "Pref_VoicePitch");       // 設定変更発行

                // Returning true accepts the new pitch.
                return true;
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // 音声ピッチシークバー作成
    //----------------------------------------------------------------------------------------------
    private void CreateDynamicVoicePitchSeekbarPreference(Context context) {

        // xmlのテンプレートからインスタンスを生成
        XmlPullParser parser = context.getResources().getLayout(R.layout.layout_preference_dialog_seekbar);
        // The pitch seek bar is built from the same layout resource template as the rate seek bar.
        AttributeSet attributes = Xml.asAttributeSet(parser);

        // シークバープリファレンスの作成
        SeekBarDialogPreference seekBarDialogPreference_VoicePitch = new SeekBarDialogPreference(context, attributes);

        // キーの設定
        seekBarDialogPreference_VoicePitch.setKey("pref_Settings_VoiceEngine_VoicePitch");

        // タイトルの設定
        seekBarDialogPreference_VoicePitch.setTitle(R.string.txt_SeekBar_VoicePitch);

        // ダイアログのタイトルの設定
        seekBarDialogPreference_VoicePitch.setDialogTitle(R.string.txt_SeekBar_VoicePitch_DialogTitle);

        // ダイアログのメッセージ設定
        seekBarDialogPreference_VoicePitch.setDialogMessage(R.string.txt_SeekBar_VoicePitch_DialogMessage);

        // テキストカラー設定
        seekBarDialogPreference_VoicePitch.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

        // 最小値、最大値
        seekBarDialogPreference_VoicePitch.setMin(1);
        // Pitch uses the same 1 to 20 range as rate, with 10 as the stored default.
        seekBarDialogPreference_VoicePitch.setMax(20);

        // 追加位置カテゴリの取得
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_Category_VoiceEngine_Param");
        // A missing category leaves the pitch seek bar detached, and CreateVoicePitchPref then
        // returns early.
        if (preferenceCategory != null) {
            // 指定カテゴリにアイテム追加
            preferenceCategory.addPreference(seekBarDialogPreference_VoicePitch);
        }
    }

    //----------------------------------------------------------------------------------------------
    // 音声ピッチのサマリーにおける表示更新
    //----------------------------------------------------------------------------------------------
    private void ShowVoicePitchSummary(int intValue) {
        // Returns silently when no pitch seek bar is attached.
        SeekBarDialogPreference seekBarDialogPreference_VoicePitch = (SeekBarDialogPreference) findPreference("pref_Settings_VoiceEngine_VoicePitch");
        if (seekBarDialogPreference_VoicePitch == null) {
            return;
        }

        // サマリー表示の変更
        String summaryText = Integer.toString(intValue);
        seekBarDialogPreference_VoicePitch.setSummary(summaryText);

        // デフォルト値設定
        seekBarDialogPreference_VoicePitch.setDefault(intValue);

        return;
    }

    //
    // 音声テスト
    //
    private void CreateVoiceTestPref(Context context) {
        // プリファレンス作成処理
        CreateDynamicVoiceTestPreference(context);

        // The test row only exists if the category was found during creation.
        PreferenceScreen preferenceScreen_VoiceTest = (PreferenceScreen) findPreference("pref_Settings_VoiceEngine_VoiceText");
        if (preferenceScreen_VoiceTest == null) {
            return;
        }

        // A click only broadcasts a voice test request inside the package; the test itself runs in
        // whichever receiver handles that action.
        preferenceScreen_VoiceTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // 音声テスト開始
                Intent intent = new Intent();
                intent.setPackage(mContext.getPackageName());
                // The row does not pass the current rate, pitch or interval. Those values were
                // already written to shared preferences when they changed.
                intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_OSTTSENGINE_VOICETEST");
                mContext.sendBroadcast(intent);
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // 音声テストプリファレンス作成
    //----------------------------------------------------------------------------------------------
    private void CreateDynamicVoiceTestPreference(Context context) {
        // プリファレンス画面の作成
        PreferenceScreen voiceTest_Preference = getPreferenceManager().createPreferenceScreen(mContext);

        // キーの設定
        voiceTest_Preference.setKey("pref_Settings_VoiceEngine_VoiceText");

        // タイトルの設定
        voiceTest_Preference.setTitle(getString(R.string.txt_Preference_VoiceTest));

        // 追加位置カテゴリの取得
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_Category_VoiceEngine_Param");
        // The same key is added in both engine branches, and DeletePrefFromCategory removes it
        // before each rebuild.
        if (preferenceCategory != null) {
            // 指定カテゴリにアイテム追加
            preferenceCategory.addPreference(voiceTest_Preference);
        }
    }

    //==============================================================================================
    // 設定変更通知
    //==============================================================================================
    private void SendSettingChangeEvent(Context context, String settingName) {
        // 変更した項目名を通知
        Intent intent = new Intent();
        // Limiting the broadcast to this package keeps setting change events inside the app.
        intent.setPackage(context.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_SETTING_CHANGED");
        // The extra carries the shared preferences key that changed, for example
        // "Pref_VoiceEngine", so receivers know which value to re-read.
        intent.putExtra("PARAM_SETTING_NAME", settingName);
        context.sendBroadcast(intent);
    }

    //==============================================================================================
    // 待ちスピナー終了通知
    //==============================================================================================
    private void SendFinishWaitSpinnerIntent() {
        // This is sent from onCreateView once the rows are built, so the spinner is told to finish
        // only after the settings are in place.
        Intent intent = new Intent();
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        mContext.sendBroadcast(intent);
    }

    //==============================================================================================
    // BroadCastReceiver：音声合成エンジンリロード完了イベント処理
    //==============================================================================================
    private BroadcastReceiver SettingsEventReceiver = new BroadcastReceiver() {
        // The action is checked again inside onReceive, so only the reload-return event leads to
        // any processing.
        @Override
        public void onReceive(Context context, Intent intent) {
            // イベントの種類チェック
            if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_OSTTSENGINE_RELOADRETURN".equals(intent.getAction())) {   // TTSエンジンリロードが終了
                // Uses the receiver's context for the shared preferences and resource reads during
                // the list refresh.
                TTSReloadCompleteProcess(context);                                                       // リロード処理の実行
            }
        }
    };
}
