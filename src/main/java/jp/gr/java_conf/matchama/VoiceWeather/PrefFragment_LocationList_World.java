/*
 * Shows the world countries stored in the app database as a preference list, and lets the user
 * pick a city in the chosen country as the new location. onCreate loads the screen XML, registers
 * a receiver for the finish-spinner broadcast and builds the wait spinner. onCreateView then fills
 * the category from the database and sends that same broadcast. A country click loads its cities
 * into a list dialog, and a city click opens a yes/no confirmation. Yes shows the spinner,
 * broadcasts the location change with the numeric city id and finishes the activity. Errors and
 * empty results reach the user as toasts posted through a main-looper handler.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.List;

public class PrefFragment_LocationList_World extends PreferenceFragmentCompat {

    //////////////////////////
    // メンバ変数、定数
    //////////////////////////

    private Context             mContext = null;
    /**
     * True when the default locale is Japan; decides whether each country row shows the Japanese
     * name or the other name column.
     */
    private boolean             mbJpLocale;
    /**
     * Last toast shown. It is cancelled before the next one is made, so a new message replaces the
     * old one instead of queuing behind it.
     */
    private Toast               mToast = null;
    /**
     * Set by ShowMessage and read by the handler when it processes the message. The length is not
     * carried inside the message itself.
     */
    private int                 miToastLength = 0;
    private int                 mRegionCode = 0;
    private ListView            mCityListView = null;
    /**
     * City list dialog, kept so that a city click and onDestroy can dismiss it.
     */
    private Dialog              mCitySelectDialog = null;
    /**
     * Adapter behind the city list; the item click listener reads the tapped city from it by
     * position.
     */
    private CityNameListAdapter mCityListAdapter = null;
    private AlertDialog.Builder mDialogBuilder = null;
    /**
     * Shown when a location change is confirmed, and dismissed by the finish-spinner receiver.
     */
    private ProgressFragment    mWaitProgressDialog = null;


    //////////////////////////
    // メソッド・コンストラクタ
    //////////////////////////

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey){
        // 何もしない
    }


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Every later helper and the receiver registration below use this activity context.
        mContext = this.getActivity();
        Bundle  bd = getArguments();
        if (bd != null){
            // Region number passed in the fragment arguments; it stays 0 when no arguments were
            // given.
            mRegionCode = bd.getInt("PARAM_LOCCODE_REGION_NO");
        }else{
            mRegionCode = 0;
        }
        // The XML must define the category pref_Category_LocationSelection_World, which
        // CreatePreferenceProc fills with countries.
        addPreferencesFromResource(R.xml.pref_locationlist_country);

        // 表示メッセージ言語設定取得
        mbJpLocale = VoiceWeatherLib.isDefaultLocaleJapan();

        // ModalSpinner終了イベントのリスナを登録
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the fragment.
        VoiceWeatherLib.MyRegisterReceiver(mContext, LocationListEventReceiver, intentFilter);

        // Wait中のModalSpinnerダイアログの構築
        mWaitProgressDialog = VoiceWeatherLib.MakeWaitSpinnerDialog(mContext);
    }


    /**
     * The finish-spinner broadcast goes out only after the country list is built. This fragment's
     * own receiver answers it by dismissing mWaitProgressDialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // プリファレンスの構築
        CreatePreferenceProc(mContext);

        // ModalSpinnerを消す
        SendFinishWaitSpinnerIntent();

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate through VoiceWeatherLib.MyRegisterReceiver.
        mContext.unregisterReceiver(LocationListEventReceiver);
        // A city list still showing is closed with its screen.
        if (mCitySelectDialog != null) {
            mCitySelectDialog.dismiss();
        }
        super.onDestroy();
    }


    @Override
    public void onPause() {
        // If the wait spinner is on screen, a library wait runs before the pause continues.
        if (mWaitProgressDialog != null) {
            if (mWaitProgressDialog.isShowing()) {
                // Waitダイアログ表示中はしばらく待つ
                VoiceWeatherLib.WaitForAWhileForWaitDialog();
            }
        }
        super.onPause();
    }


    // プリファレンスの構築
    private void CreatePreferenceProc(Context context){
        // Preference Category
        PreferenceCategory prefLocList = (PreferenceCategory)findPreference("pref_Category_LocationSelection_World");

        // DB CDF生成
        ArrayList<DatabaseLib.CountryStruct>    arCountData = new ArrayList<DatabaseLib.CountryStruct>();
        // Fills arCountData. It returns -1 on a database error, 0 when no country exists, and any
        // other value on success.
        int iDBRetCode = DatabaseLib.GetCountryListFromDB(mContext, arCountData, mbJpLocale);
        boolean bSuccess = false;
        String strErrorMsg;
        if (iDBRetCode == -1) {
            // DBアクセスエラー
            strErrorMsg = getResources().getString(R.string.msg_Database_GetError);
        } else if (iDBRetCode == 0) {
            // 国データなし
            strErrorMsg = getResources().getString(R.string.msg_Database_No_Country_Data);
        } else {
            // 読み込み完了
            strErrorMsg = "";
            bSuccess = true;
        }

        // On failure the category gets one title-only row holding the message, the same message is
        // toasted, and no country rows are added.
        if (!bSuccess){
            if (!strErrorMsg.isEmpty()) {
                if (prefLocList != null) {
                    CreateMessageOnlyPreferenceScreen(context, prefLocList, strErrorMsg);
                }

                // エラーメッセージを表示する
                ShowMessage(strErrorMsg, Toast.LENGTH_LONG);
            }

            return;
        }

        if (prefLocList != null) {
            MakeCountrySelectPreference(mContext, prefLocList, arCountData);
        }
    }


    // エラーメッセージのみPreferenceを作成する
    public void CreateMessageOnlyPreferenceScreen(Context context, PreferenceCategory oParentPreferenceCategory, String strErrorMsg){
        // A bare preference screen serves only as a display row; its title carries the text.
        PreferenceScreen ret = getPreferenceManager().createPreferenceScreen(context);
        ret.setTitle(strErrorMsg);
        oParentPreferenceCategory.addPreference(ret);
    }

    // 国選択リスト用のpreferenceを構築する
    public void MakeCountrySelectPreference(Context context, PreferenceCategory oParentPreferenceCategory, List<DatabaseLib.CountryStruct> arCountData){
        // Preferenceをループ生成
        for (int i=0; i<arCountData.size(); i++) {
            String strCountyCode = "";
            String strCountryName = "";
            String strCountryNameJP = "";

            // 取得したDBの国データを1つポインタする
            DatabaseLib.CountryStruct ptrCountryObj = arCountData.get(i);

            // ポインタした国データメンバを各変数に入れる
            strCountyCode = ptrCountryObj.strCountyCode;
            strCountryName = ptrCountryObj.strCountryName;
            strCountryNameJP = ptrCountryObj.strCountryNameJP;

            // PreferenceScreenを作る
            Preference pref = getPreferenceManager().createPreferenceScreen(context);

            // Preferenceにメンバを割り当て
            pref.setKey(strCountyCode);
            // The title follows the locale: with a Japan locale a country shows strCountryNameJP,
            // otherwise strCountryName. The key is the country code either way.
            if (mbJpLocale == true){
                // 日本語ロケール
                pref.setTitle(strCountryNameJP);
            }else{
                // 非日本語ロケール
                pref.setTitle(strCountryName);
            }

            // Preferenceクリックリスナ登録
            pref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener(){
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The key is the country code set when the row was built, trimmed
                            // before the city lookup.
                            String strCountryCode = preference.getKey().trim();

                            WorldLocationSelectProcess(context, strCountryCode);

                            // Returning false reports the click as not consumed, so the default
                            // click handling still runs.
                            return false;
                        }
                    });

            // PreferenceCategoryに追加
            oParentPreferenceCategory.addPreference(pref);
        }
    }


    // 海外都市選択プロセス（都市リスト作成～ポップアップ）
    private void WorldLocationSelectProcess(Context context, String strCountryCode){
        // DB操作CDT生成
        ArrayList<DatabaseLib.CityStruct> arCityData = new ArrayList<DatabaseLib.CityStruct>();
        // Fills arCityData for the country and returns the count. Fewer than one city ends with a
        // short toast and no dialog.
        int iCityCount = DatabaseLib.GetCityListFromDB(context, arCityData, strCountryCode);
        if (iCityCount < 1) {
            ShowMessage(getString(R.string.msg_Database_No_City_Data), Toast.LENGTH_SHORT);
            return;
        }

        CreateWorldCityArrayListProc(context, arCityData);
    }


    // 海外都市リストCDTセットとポップアップ生成
    private void CreateWorldCityArrayListProc(Context context, List<DatabaseLib.CityStruct> arCityData) {
        // CDT準備
        List<VoiceWeatherLib.CityNameListClass> cityList = new ArrayList<VoiceWeatherLib.CityNameListClass>();

        // 都市データ構築
        for (int i = 0; i < arCityData.size(); i++) {
            // 取得したDBの都市データを1つポインタする
            DatabaseLib.CityStruct ptrCityObj = arCityData.get(i);

            // ポインタした都市データメンバを各変数に入れる
            String strCityName = ptrCityObj.strCityName;
            // Only the name, id and coordinates are copied into the list objects the adapter
            // shows.
            String strCityId = ptrCityObj.strCityId;
            String strLat = ptrCityObj.strLat;
            String strLon = ptrCityObj.strLon;

            // CityNameListClassオブジェクト作成
            VoiceWeatherLib.CityNameListClass oneCityInfoClass = new VoiceWeatherLib.CityNameListClass();
            oneCityInfoClass.setCityId(strCityId);
            oneCityInfoClass.setCityName(strCityName);
            oneCityInfoClass.setLat(strLat);
            oneCityInfoClass.setLon(strLon);

            // arrayListに登録
            cityList.add(oneCityInfoClass);
        }

        // ポップアップ生成
        if (mCityListAdapter != null) {
            mCityListAdapter = null;
        }
        if (mCitySelectDialog != null) {
            mCitySelectDialog = null;
        }
        if (mCitySelectDialog != null) {
            mCitySelectDialog = null;
        }
        mCityListView = new ListView(mContext);
        mCitySelectDialog = new Dialog(mContext);

        // ダイアログビルダ生成
        mDialogBuilder = new AlertDialog.Builder(context);

        // テキストリソース読み込み
        String strTitle = this.getString(R.string.txt_CityNameListTitle);
        String strCancel = this.getString(R.string.txt_Cancel);

        // ダイアログ設定
        mDialogBuilder.setTitle(strTitle);

        // 「キャンセル」ボタンの設定
        mDialogBuilder.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog; no field changes.
            public void onClick(DialogInterface dialog, int whichButton) {
                /* キャンセル時の処理はとくになし */
            }
        });

        // レイアウトのビューを作成
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated ListView replaces the one created above and is the view the dialog
        // displays.
        mCityListView = (ListView) inflater.inflate(R.layout.layout_simplelistview, null);

        //リスト項目がクリックされた時の処理
        mCityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // These empty defaults remain if the adapter returns no item for the position.
                String strCityKey = "";
                String strCityName = "";

                // アダプタ内のArrayListに格納されたインスタンスを1つポインタする
                VoiceWeatherLib.CityNameListClass adapterObj = mCityListAdapter.getItem(position);
                if (adapterObj != null) {
                    strCityName = adapterObj.getCityName();
                    strCityKey = adapterObj.getCityId();
                }

                // The list closes before the confirmation opens.
                if (mCitySelectDialog != null) {
                    //リストビューを閉じる処理
                    mCitySelectDialog.dismiss();
                }

                // 都市IDを数値に変換する
                int iCityId = Integer.parseInt(strCityKey);

                // 地域変更確認ダイアログを出す
                MakeSureLocationChange(mContext, iCityId, strCityName);
            }
        });

        // アダプタ生成
        mCityListAdapter = new CityNameListAdapter(context, R.layout.layout_citynamelist);
        // アダプタ追加
        mCityListAdapter.addAll(cityList);

        //データを設定する
        mCityListView.setAdapter(mCityListAdapter);

        //Builderにレイアウトを設定する
        mDialogBuilder.setView(mCityListView);

        //Builderからダイアログを作成して表示する
        mCitySelectDialog = mDialogBuilder.show();
    }


    // 地域変更ダイアログ表示
    private void MakeSureLocationChange(final Context context, final int cityId, String strCityName){
        //文字テキストリソース取得
        String strAlertTitle = this.getString(R.string.msg_ChangeLocation_Dialog_Title);
        // The message is the pre text, the city name and the post text joined, e.g. pre + Paris +
        // post.
        String strAlertMsg = this.getString(R.string.msg_ChangeLocation_Dialog_MessagePre)+strCityName+this.getString(R.string.msg_ChangeLocation_Dialog_MessagePost);
        String strOK = this.getString(R.string.txt_Yes);
        String strNG = this.getString(R.string.txt_No);

        AlertDialog.Builder alertDlg = new AlertDialog.Builder(context);
        //AlertDialogの設定
        alertDlg.setTitle(strAlertTitle);
        alertDlg.setMessage(strAlertMsg);
        alertDlg.setIcon(android.R.drawable.ic_dialog_alert);
        alertDlg.setPositiveButton(strOK, new DialogInterface.OnClickListener() {
            // Yes shows the spinner, broadcasts the change and finishes the activity, in that
            // order. The spinner goes away when a finish-spinner broadcast reaches the receiver.
            public void onClick(DialogInterface dialog, int which) {
                // ModalSpinner表示
                VoiceWeatherLib.ShowSpinnerDialog((AppCompatActivity)getActivity(), mWaitProgressDialog);

                // 地域変更イベントトリガ送信
                SendLocationChangeEvent(context, cityId);

                // 画面を終了させる
                try{
                    // Any exception from finishing, such as getActivity() returning null once
                    // detached, is printed and otherwise ignored.
                    getActivity().finish();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        alertDlg.setNegativeButton(strNG,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelの場合は何もしない
                    }
                });
        // The back key can dismiss the dialog, which has the same effect as No.
        alertDlg.setCancelable(true);
        alertDlg.create().show();
    }


    // 地域変更イベントトリガ送信
    private void SendLocationChangeEvent(Context context, int cityId){
        // 地域設定変更イベント送信
        Intent intent = new Intent();
        // Limiting the broadcast to this app's package keeps the location change inside the app.
        intent.setPackage(context.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_LOCATION_CHANGED");
        // Receivers read the new location from PARAM_CITY_ID as an int.
        intent.putExtra("PARAM_CITY_ID", cityId);
        context.sendBroadcast(intent);
    }

    // 画面にToast表示メッセージ送信を行う
    private void ShowMessage(String msgtext, int len) {
        // The text travels in the message bundle under errormsg, the key the handler reads.
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("errormsg", msgtext);
        msg.setData(data);

        // 表示時間設定
        miToastLength = len;

        //handlerに送る
        ToastMsghandler.sendMessage(msg);
    }

    // 画面メッセージ表示ハンドラ（トーストオンリ）
    private final Handler ToastMsghandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // While the screen is off, the message is dropped rather than kept for later.
            if (VoiceWeatherLib.IsScreenOn(mContext) == false) {
                // 画面がOFFのときはToastを表示しない
                return true;
            }

            // いままで表示していたToastをCancel
            if (mToast != null){
                // Cancelling first means at most the latest toast from this screen is visible.
                mToast.cancel();
            }

            // メッセージ受信
            if (msg != null) {
                if (msg.getData() != null) {
                    try {
                        // メッセージを表示する
                        String emsg = msg.getData().getString("errormsg");
                        // A failure while building or showing the toast is printed, and the
                        // message is still reported as handled.
                        mToast = Toast.makeText(mContext, emsg, miToastLength);
                        mToast.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return true;
        }
    });


    // Waitダイアログを閉じるためのイベント送信
    private void SendFinishWaitSpinnerIntent(){
        Intent intent = new Intent();
        // Scoped to this package; the receiver registered in onCreate picks it up.
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        mContext.sendBroadcast(intent);
    }


    /**
     * ModalSpinner終了イベント用のBroadcastレシーバ
     */
    private BroadcastReceiver LocationListEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();

            // Only the finish-spinner action is acted on; any other action is ignored.
            if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER".equals(strAction)){
                // ModalSpinnerを削除する（VoiceWeatherLib.ShowSpinnerDialog()の逆、削除）
                VoiceWeatherLib.DismissSpinnerDialog(mWaitProgressDialog);
            }
        }
    };
}
