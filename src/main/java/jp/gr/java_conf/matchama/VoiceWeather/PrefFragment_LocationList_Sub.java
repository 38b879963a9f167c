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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

//-----------------------------------------------
// 地域設定画面のサブ用Fragmentクラス
//-----------------------------------------------
public class PrefFragment_LocationList_Sub extends PreferenceFragmentCompat {
	//-----------------------------------------------
	// 変数定義
	//-----------------------------------------------
	private Context mContext = null;			// コンテキスト
	private Toast mToast = null;				// Toastオブジェクト
	/**
	 * Holds a Toast length constant; callers here pass Toast.LENGTH_SHORT.
	 */
	private int miToastLength = 0;				// Toast表示長さ

	/**
	 * Read from the Entries resource of the selected region and shown in the list.
	 */
	private String[] mEntries = null;			// エントリ情報
	/**
	 * Read from the Values resource; each item is a city ID in text form, at the same position as
	 * its name in mEntries.
	 */
	private String[] mValues = null;			// バリュー情報
	/**
	 * One of 100 to 190 in steps of 10; it selects which region's preference XML is loaded.
	 */
	private int mRegionCode = 0;				// 地方コード

	private ListView mCityListView = null;		// 都市名一覧表示用リストビューオブジェクト
	private Dialog mCitySelectDialog = null;		// 都市名一覧表示用ダイアログオブジェクト
	private ArrayAdapter<String> mCityListAdapter = null;	// 都市名一覧表示用ArrayAdapterオブジェクト
	private AlertDialog.Builder mDialogBuilder = null;		// ダイアログオブジェクト
	private ProgressFragment mWaitProgressDialog = null;	// ProgressFragmentオブジェクト

	//------------------------------------------------------------
	// 地域コード（00〜49）と、各地域のEntries/Valuesリソースの対応表
	//------------------------------------------------------------
	private final int[] mLocCodeList = {
		0,  1,   2,  3,   4,   5,   6,   7,   8,   9,				// 道北  道央  道東  道南  青森  岩手  宮城  秋田  山形  福島
		10, 11,  12, 13,  14,  15,  16,  17,  18,  19,				// 茨城  群馬  栃木  千葉  埼玉  東京  神奈川  山梨  長野  新潟
		20, 21,  22, 23,  24,  25,  26,  27,  28,  29,				// 富山  石川  福井  静岡  岐阜  愛知  三重  滋賀  京都  奈良
		30, 31,  32, 33,  34,  35,  36,  37,  38,  39,				// 和歌山 大阪  兵庫  岡山  広島  鳥取  島根  山口  香川  徳島
		40, 41,  42, 43,  44,  45,  46,  47,  48,  49				    // 高知  愛媛  福岡  大分  佐賀  長崎  熊本  宮崎  鹿児島 沖縄
	};
	/**
	 * Each position here must match the same position in mLocCodeList and mLocValuesList,
	 * because LocationSelectProcess finds a code's index in that table and reads both resource IDs
	 * at that index. Adding, removing or reordering a region means editing all three arrays at the
	 * same position.
	 */
	private final int[] mLocEntriesList = {
		R.array.pref_List_Location_HokkaidoDouhoku_Entries,			// 道北  道央  道東  道南  青森  岩手  宮城  秋田  山形  福島
		R.array.pref_List_Location_HokkaidoDouou_Entries,
		R.array.pref_List_Location_HokkaidoDoutou_Entries,
		R.array.pref_List_Location_HokkaidoDounan_Entries,
		R.array.pref_List_Location_Aomori_Entries,
		R.array.pref_List_Location_Iwate_Entries,
		R.array.pref_List_Location_Miyagi_Entries,
		R.array.pref_List_Location_Akita_Entries,
		R.array.pref_List_Location_Yamagata_Entries,
		R.array.pref_List_Location_Fukushima_Entries,
		R.array.pref_List_Location_Ibaraki_Entries,					// 茨城  群馬  栃木  千葉  埼玉  東京  神奈川  山梨  長野  新潟
		R.array.pref_List_Location_Gunma_Entries,
		R.array.pref_List_Location_Tochigi_Entries,
		R.array.pref_List_Location_Chiba_Entries,
		R.array.pref_List_Location_Saitama_Entries,
		R.array.pref_List_Location_Tokyo_Entries,
		R.array.pref_List_Location_Kanagawa_Entries,
		R.array.pref_List_Location_Yamanashi_Entries,
		R.array.pref_List_Location_Nagano_Entries,
		R.array.pref_List_Location_Niigata_Entries,
		R.array.pref_List_Location_Toyama_Entries,					// 富山  石川  福井  静岡  岐阜  愛知  三重  滋賀  京都  奈良
		R.array.pref_List_Location_Ishikawa_Entries,
		R.array.pref_List_Location_Fukui_Entries,
		R.array.pref_List_Location_Shizuoka_Entries,
		R.array.pref_List_Location_Gifu_Entries,
		R.array.pref_List_Location_Aichi_Entries,
		R.array.pref_List_Location_Mie_Entries,
		R.array.pref_List_Location_Shiga_Entries,
		R.array.pref_List_Location_Kyoto_Entries,
		R.array.pref_List_Location_Nara_Entries,
		R.array.pref_List_Location_Wakayama_Entries,				// 和歌山 大阪  兵庫  岡山  広島  鳥取  島根  山口  香川  徳島
		R.array.pref_List_Location_Osaka_Entries,
		R.array.pref_List_Location_Hyogo_Entries,
		R.array.pref_List_Location_Okayama_Entries,
		R.array.pref_List_Location_Hiroshima_Entries,
		R.array.pref_List_Location_Tottori_Entries,
		R.array.pref_List_Location_Shimane_Entries,
		R.array.pref_List_Location_Yamaguchi_Entries,
		R.array.pref_List_Location_Kagawa_Entries,
		R.array.pref_List_Location_Tokushima_Entries,
		R.array.pref_List_Location_Kochi_Entries,					// 高知  愛媛  福岡  大分  佐賀  長崎  熊本  宮崎  鹿児島 沖縄
		R.array.pref_List_Location_Ehime_Entries,
		R.array.pref_List_Location_Fukuoka_Entries,
		R.array.pref_List_Location_Oita_Entries,
		R.array.pref_List_Location_Saga_Entries,
		R.array.pref_List_Location_Nagasaki_Entries,
		R.array.pref_List_Location_Kumamoto_Entries,
		R.array.pref_List_Location_Miyazaki_Entries,
		R.array.pref_List_Location_Kagoshima_Entries,
		R.array.pref_List_Location_Okinawa_Entries
	};
	/**
	 * Parallel to mLocEntriesList and mLocCodeList. For example, code 15 sits at index 15,
	 * so it selects the Tokyo Entries/Values pair; a shift in one array shows one region's names
	 * with another region's values.
	 */
	private final int[] mLocValuesList = {
		R.array.pref_List_Location_HokkaidoDouhoku_Values,			// 道北  道央  道東  道南  青森  岩手  宮城  秋田  山形  福島
		R.array.pref_List_Location_HokkaidoDouou_Values,
		R.array.pref_List_Location_HokkaidoDoutou_Values,
		R.array.pref_List_Location_HokkaidoDounan_Values,
		R.array.pref_List_Location_Aomori_Values,
		R.array.pref_List_Location_Iwate_Values,
		R.array.pref_List_Location_Miyagi_Values,
		R.array.pref_List_Location_Akita_Values,
		R.array.pref_List_Location_Yamagata_Values,
		R.array.pref_List_Location_Fukushima_Values,
		R.array.pref_List_Location_Ibaraki_Values,					// 茨城  群馬  栃木  千葉  埼玉  東京  神奈川  山梨  長野  新潟
		R.array.pref_List_Location_Gunma_Values,
		R.array.pref_List_Location_Tochigi_Values,
		R.array.pref_List_Location_Chiba_Values,
		R.array.pref_List_Location_Saitama_Values,
		R.array.pref_List_Location_Tokyo_Values,
		R.array.pref_List_Location_Kanagawa_Values,
		R.array.pref_List_Location_Yamanashi_Values,
		R.array.pref_List_Location_Nagano_Values,
		R.array.pref_List_Location_Niigata_Values,
		R.array.pref_List_Location_Toyama_Values,					// 富山  石川  福井  静岡  岐阜  愛知  三重  滋賀  京都  奈良
		R.array.pref_List_Location_Ishikawa_Values,
		R.array.pref_List_Location_Fukui_Values,
		R.array.pref_List_Location_Shizuoka_Values,
		R.array.pref_List_Location_Gifu_Values,
		R.array.pref_List_Location_Aichi_Values,
		R.array.pref_List_Location_Mie_Values,
		R.array.pref_List_Location_Shiga_Values,
		R.array.pref_List_Location_Kyoto_Values,
		R.array.pref_List_Location_Nara_Values,
		R.array.pref_List_Location_Wakayama_Values,					// 和歌山 大阪  兵庫  岡山  広島  鳥取  島根  山口  香川  徳島
		R.array.pref_List_Location_Osaka_Values,
		R.array.pref_List_Location_Hyogo_Values,
		R.array.pref_List_Location_Okayama_Values,
		R.array.pref_List_Location_Hiroshima_Values,
		R.array.pref_List_Location_Tottori_Values,
		R.array.pref_List_Location_Shimane_Values,
		R.array.pref_List_Location_Yamaguchi_Values,
		R.array.pref_List_Location_Kagawa_Values,
		R.array.pref_List_Location_Tokushima_Values,
		R.array.pref_List_Location_Kochi_Values,					// 高知  愛媛  福岡  大分  佐賀  長崎  熊本  宮崎  鹿児島 沖縄
		R.array.pref_List_Location_Ehime_Values,
		R.array.pref_List_Location_Fukuoka_Values,
		R.array.pref_List_Location_Oita_Values,
		R.array.pref_List_Location_Saga_Values,
		R.array.pref_List_Location_Nagasaki_Values,
		R.array.pref_List_Location_Kumamoto_Values,
		R.array.pref_List_Location_Miyazaki_Values,
		R.array.pref_List_Location_Kagoshima_Values,
		R.array.pref_List_Location_Okinawa_Values
	};

	//------------------------------------------------------------------------
	// onCreate
	/**
	* フラグメントが初めて作られた時に呼ばれる
	* 	引数：なし
	* 	出力：なし
	*/
	//------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getActivity();

		// --- Fragmentの引数を取得
		Bundle arguments = getArguments();
		if (arguments != null) {
			// getInt returns 0 when the key is absent, which falls through the switch below with
			// no screen loaded.
			mRegionCode = arguments.getInt("PARAM_LOCCODE_REGION_NO");
		} else {
			mRegionCode = 0;
		}

		// --- 地方ごとの表示XMLファイルを読み込むように切り替え
		switch (mRegionCode) {
			// Only the codes 100 to 190, in steps of 10, load a preference XML. Any other code,
			// including the 0 used when no arguments are given, loads nothing, so findPreference
			// finds no key and no listener is attached.
			case 100:					// 北海道
				addPreferencesFromResource(R.xml.pref_locationlist_jp_hokkaido);
				break;
			case 110:					// 東北
				addPreferencesFromResource(R.xml.pref_locationlist_jp_tohoku);
				break;
			case 120:					// 関東
				addPreferencesFromResource(R.xml.pref_locationlist_jp_kanto);
				break;
			case 130:					// 信越
				addPreferencesFromResource(R.xml.pref_locationlist_jp_shinetsu);
				break;
			case 140:					// 北陸
				addPreferencesFromResource(R.xml.pref_locationlist_jp_hokuriku);
				break;
			case 150:					// 東海
				addPreferencesFromResource(R.xml.pref_locationlist_jp_tokai);
				break;
			case 160:					// 近畿
				addPreferencesFromResource(R.xml.pref_locationlist_jp_kinki);
				break;
			case 170:					// 中国
				addPreferencesFromResource(R.xml.pref_locationlist_jp_chugoku);
				break;
			case 180:					// 四国
				addPreferencesFromResource(R.xml.pref_locationlist_jp_shikoku);
				break;
			case 190:					// 九州・沖縄
				addPreferencesFromResource(R.xml.pref_locationlist_jp_kyushuokinawa);
				break;
		}

		// --- インテントフィルタ作成
		IntentFilter intentFilter = new IntentFilter();
		// This action string must match the one sent in SendFinishWaitSpinnerIntent and the one
		// the parent screen listens for.
		intentFilter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");		// WaitSpinnerダイアログの表示終了イベントを受信
		// Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
		// This fragment also receives the broadcast it sends itself from onCreateView.
		VoiceWeatherLib.MyRegisterReceiver(mContext, LocationListEventReceiver, intentFilter);	// レシーバと連携するインテントフィルタを設定

		// --- 待ちダイアログ表示準備
		mWaitProgressDialog = VoiceWeatherLib.MakeWaitSpinnerDialog(mContext);
	}

	/**
	 * Left empty because the preference XML is chosen from the region code in onCreate.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

	//------------------------------------------------------------------------
	// onCreateView
	/* フラグメントのGUIが作られた時に呼ばれる
	* 	引数：inflater			レイアウト生成Inflater
	* 		 container			ViewGroup
	* 		 savedInstanceState	前回からの状態
	* 	出力：View変換結果
	*/
	//------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//### ここが起動時の設定画面描画処理 ###

		// --- CreatePreferenceProc
		CreatePreferenceProc(mContext);

		// --- 親元で表示しているWaitダイアログを終了させるための送信
		SendFinishWaitSpinnerIntent();

		// The listeners are attached before the view is built. They can be found here because the
		// preferences were already added in onCreate.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	//------------------------------------------------------------------------
	// onDestroy
	/**
	* フラグメントが破棄される時に呼ばれる
	* 	引数：なし
	* 	出力：なし
	*/
	//------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// --- ブロードキャスト受信停止
		mContext.unregisterReceiver(LocationListEventReceiver);
		// A city list still showing is closed with its screen.
		if (mCitySelectDialog != null) {
			mCitySelectDialog.dismiss();
		}

		// --- 親元の関数呼び出し
		super.onDestroy();
	}

	//------------------------------------------------------------------------
	// onPause
	/**
	* フラグメントが背面に回された時に呼ばれる
	* 	引数：なし
	* 	出力：なし
	*/
	//------------------------------------------------------------------------
	@Override
	public void onPause() {
		// --- Waitダイアログが表示中の場合、少し時間をおく
		if (mWaitProgressDialog != null && mWaitProgressDialog.isShowing()) {
			// This waits before super.onPause() while the spinner is still visible, so the
			// spinner's dismissal can finish first.
			VoiceWeatherLib.WaitForAWhileForWaitDialog();
		}

		// --- 親元の関数呼び出し
		super.onPause();
	}

	//------------------------------------------------------------------------
	// ■内部関数
	//------------------------------------------------------------------------

	//------------------------------------------------------------------------
	// CreatePreferenceProc
	/**
	* 地域設定用Preference設定
	* 	引数：fcontext		コンテキスト
	* 	出力：なし
	* */
	//------------------------------------------------------------------------
	private void CreatePreferenceProc(Context fcontext) {

		// --- PreferenceのKey一覧
		String[] locListPreferenceList = {
			"pref_LocationSelection_Hokkaido_Douhoku",					// 北海道
			"pref_LocationSelection_Hokkaido_Douou",
			"pref_LocationSelection_Hokkaido_Doutou",
			"pref_LocationSelection_Hokkaido_Dounan",
			"pref_LocationSelection_TouhokuChihou_Aomori",				// 東北
			"pref_LocationSelection_TouhokuChihou_Iwate",
			"pref_LocationSelection_TouhokuChihou_Miyagi",
			"pref_LocationSelection_TouhokuChihou_Akita",
			"pref_LocationSelection_TouhokuChihou_Yamagata",
			"pref_LocationSelection_TouhokuChihou_Fukushima",
			"pref_LocationSelection_KantoChihou_Ibaraki",				// 関東
			"pref_LocationSelection_KantoChihou_Gunma",
			"pref_LocationSelection_KantoChihou_Tochigi",
			"pref_LocationSelection_KantoChihou_Chiba",
			"pref_LocationSelection_KantoChihou_Saitama",
			"pref_LocationSelection_KantoChihou_Tokyo",
			"pref_LocationSelection_KantoChihou_Kanagawa",
			"pref_LocationSelection_KantoChihou_Yamanashi",
			"pref_LocationSelection_ShinetsuChihou_Nagano",				// 信越
			"pref_LocationSelection_ShinetsuChihou_Niigata",
			"pref_LocationSelection_HokurikuChihou_Toyama",				// 北陸
			"pref_LocationSelection_HokurikuChihou_Ishikawa",
			"pref_LocationSelection_HokurikuChihou_Fukui",
			"pref_LocationSelection_TokaiChihou_Shizuoka",				// 東海
			"pref_LocationSelection_TokaiChihou_Gifu",
			"pref_LocationSelection_TokaiChihou_Aichi",
			"pref_LocationSelection_TokaiChihou_Mie",
			"pref_LocationSelection_KinkiChihou_Shiga",					// 近畿
			"pref_LocationSelection_KinkiChihou_Kyoto",
			"pref_LocationSelection_KinkiChihou_Nara",
			"pref_LocationSelection_KinkiChihou_Wakayama",
			"pref_LocationSelection_KinkiChihou_Osaka",
			"pref_LocationSelection_KinkiChihou_Hyogo",
			"pref_LocationSelection_ChugokuChihou_Okayama",				// 中国
			"pref_LocationSelection_ChugokuChihou_Hiroshima",
			"pref_LocationSelection_ChugokuChihou_Tottori",
			"pref_LocationSelection_ChugokuChihou_Shimane",
			"pref_LocationSelection_ChugokuChihou_Yamaguchi",
			"pref_LocationSelection_ShikokuChihou_Kagawa",				// 四国
			"pref_LocationSelection_ShikokuChihou_Tokushima",
			"pref_LocationSelection_ShikokuChihou_Kochi",
			"pref_LocationSelection_ShikokuChihou_Ehime",
			"pref_LocationSelection_KyushuOkinawaChihou_Fukuoka",		// 九州・沖縄
			"pref_LocationSelection_KyushuOkinawaChihou_Oita",
			"pref_LocationSelection_KyushuOkinawaChihou_Saga",
			"pref_LocationSelection_KyushuOkinawaChihou_Nagasaki",
			"pref_LocationSelection_KyushuOkinawaChihou_Kumamoto",
			"pref_LocationSelection_KyushuOkinawaChihou_Miyazaki",
			"pref_LocationSelection_KyushuOkinawaChihou_Kagoshima",
			"pref_LocationSelection_KyushuOkinawaChihou_Okinawa"
		};
		// Parallel to locListPreferenceList: the key at index i maps to the code at index i. For
		// example, "pref_LocationSelection_KantoChihou_Tokyo" is at index 15 and gives code 15,
		// which must be the index of the Tokyo resources in the member tables.
		int[] locCodeList = {
			0,  1,   2,  3,   4,   5,   6,   7,   8,   9,				// 道北  道央  道東  道南  青森  岩手  宮城  秋田  山形  福島
			10, 11,  12, 13,  14,  15,  16,  17,  18,  19,				// 茨城  群馬  栃木  千葉  埼玉  東京  神奈川  山梨  長野  新潟
			20, 21,  22, 23,  24,  25,  26,  27,  28,  29,				// 富山  石川  福井  静岡  岐阜  愛知  三重  滋賀  京都  奈良
			30, 31,  32, 33,  34,  35,  36,  37,  38,  39,				// 和歌山 大阪  兵庫  岡山  広島  鳥取  島根  山口  香川  徳島
			40, 41,  42, 43,  44,  45,  46,  47,  48,  49				// 高知  愛媛  福岡  大分  佐賀  長崎  熊本  宮崎  鹿児島 沖縄
		};

		// Keys that are not in the XML loaded for this region return null and are skipped, so only
		// the current region's entries get a listener.
		for (int i = 0 ; i < locListPreferenceList.length ; i++) {	// 登録したPreferenceの数だけループ
			PreferenceScreen target = findPreference(locListPreferenceList[i]);

			// --- Preferenceが存在する場合はそのPreferenceオブジェクトにリスナをセット
			if (target != null) {
				target.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The key is never null here, because only preferences found by key get
						// this listener.
						String keyName = preference.getKey();		// 引数として渡されたPreferenceオブジェクトから設定項目のKeyNameを取得

						// --- キーネーム文字列とロケーションコードリストを連動させながら探索
						// --- 該当なしの場合は「-1」を都市コードに設定しておく
						int iCityCode = -1;
						// This inner loop shadows the outer i and searches the key list again. It
						// works from the clicked preference's key, not from the loop position
						// where the listener was attached.
						for (int i = 0; i < locListPreferenceList.length; i++) {
							if (keyName.equalsIgnoreCase(locListPreferenceList[i])) {
								iCityCode = locCodeList[i];
								break;
							}
						}

						// --- 都市コードがマッチした場合はLocationSelectProcessを実行、しない場合は注意メッセージ
						if (iCityCode >= 0 && iCityCode <= 49) {	// 国内気象00〜49の範囲内
							LocationSelectProcess(fcontext, iCityCode);
						} else {
							String strMsg = getString(R.string.msg_Location_CantSelect);
							ShowMessage(strMsg, Toast.LENGTH_SHORT);
						}
						// Returning true marks the click as handled in every case, including the
						// failure toast.
						return true;
					}
				});
			}
		}
	}

	//----------------------------------------------------------------------
	// LocationSelectProcess
	/**
	* 地域選択処理
	* 	引数：context		コンテキスト
	* 		 iCityCode		地域コード（00〜49）
	* 	出力：なし
	* */
	//----------------------------------------------------------------------
	private void LocationSelectProcess(Context context, int iCityCode) {
		// -1 marks "not found" until the search below succeeds.
		int iEntriesListId = -1;
		int iValuesListId = -1;

		// --- 引数（都市コードの指定値）に応じて、取得する地域リソース定義ファイルを選択する→地域探索
		for (int i = 0 ; i < mLocCodeList.length ; i++) {
			// Codes equal their index in this table, so the match for code n is found at i == n.
			if (mLocCodeList[i] == iCityCode) {
				iEntriesListId = mLocEntriesList[i];
				iValuesListId = mLocValuesList[i];
				break;
			}
		}

		// --- 「選択した地域」のリソース定義ファイルが存在した場合の処理
		if (iEntriesListId != -1 && iValuesListId != -1) {		// リソースIDが-1でなければ（≒探索に失敗していなければ）
			CreateCityArrayListProc(context, iEntriesListId, iValuesListId);	// 選択された地域のリソース定義ファイル情報を基にArrayAdapterを作成
		} else {
			// --- 「選択した地域」のリソース定義ファイルが未発見・存在しない場合は失敗とみなし終了、注意メッセージを表示
			String strMsg = getString(R.string.msg_Location_CantSelect);
			ShowMessage(strMsg, Toast.LENGTH_SHORT);
		}
	}

	//----------------------------------------------------------------------
	// CreateCityArrayListProc
	/**
	* 都市名の文字列配列を基に、都市名一覧ダイアログを表示
	* 	引数：context		コンテキスト
	* 		 iEntriesListId	切り替え先Entriesリソース定義ファイルリストID
	* 		 iValuesListId	切り替え先Valuesリソース定義ファイルリストID
	* 	出力：なし
	* */
	//----------------------------------------------------------------------
	private void CreateCityArrayListProc(Context context, int iEntriesListId, int iValuesListId) {
		// --- 地域を選択された場合の処理
		mEntries = context.getResources().getStringArray(iEntriesListId);// → エントリ情報を取得
		mValues = context.getResources().getStringArray(iValuesListId);	// → バリュー情報を取得

		// --- 地方ごとの地名リストArrayAdapter変数を解放
		if (mCityListAdapter != null) {
			mCityListAdapter = null;
		}

		// --- 地方ごとのArrayAdapterダイアログがすでに表示済みの場合は一旦解放
		if (mCitySelectDialog != null) {
			// Only the reference is dropped here; a dialog that is still showing is not dismissed
			// by this.
			mCitySelectDialog = null;	// 一旦解放
		}

		// --- 地方ごとのArrayAdapterダイアログがすでに表示済みの場合は一旦解放
		if (mCitySelectDialog != null) {
			mCitySelectDialog = null;	// 一旦解放
		}

		// --- 地方ごとの地名一覧用ListViewを作成
		mCityListView = new ListView(mContext);
		mCitySelectDialog = new Dialog(mContext);
		mDialogBuilder = new AlertDialog.Builder(context);

		// --- ダイアログにタイトルと閉じるボタンを付加
		String strTitle = getString(R.string.txt_JpCityNameListTitle);
		mDialogBuilder.setTitle(strTitle);
		String strCancel = getString(R.string.txt_Cancel);
		// This button only closes the list; no city is selected.
		mDialogBuilder.setNegativeButton(strCancel,
				new DialogInterface.OnClickListener() {	// 閉じるボタンに何もしないリスナをセット →ダイアログが閉じるだけ
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}
		);

		// --- 地域一覧用リストビューにタッチリスナをセット
		mCityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> listView, final View view, int position, long id) {
				// --- クリックしたポジションにあるテキスト（地域名）を取得→地域名に対応したバリューのレコード番号（レコードID）を取得
				if (position >= 0 && position < mValues.length) {

					// --- 都市名一覧ダイアログを閉じる
					if (mCitySelectDialog != null) {
						// The list closes before the confirmation dialog opens, so only one dialog
						// is on screen.
						mCitySelectDialog.dismiss();
					}

					// --- エントリ・バリューを取得（mEntriesとmValuesはレコードIDが一致）
					String strLocCodeInfo = mValues[position];
					String strCityName = mEntries[position];
					// Each value string must be a decimal integer, or parseInt throws
					// NumberFormatException after the list dialog has already been dismissed. The
					// parsed number is sent as the city ID; it is not the 00-49 region code.
					int iCityCode = Integer.parseInt(strLocCodeInfo);

					// --- 地域変更確認ダイアログを作成（引数は地域変更確定実行時処理用）
					MakeSureLocationChange(mContext, iCityCode, strCityName);
				}
			}
		});

		// --- 地域名一覧用ListViewをセット、リストビューを作成・セット
		mCityListAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mEntries);	// Entries配列をセット
		// The list shows mEntries, but a click indexes both mValues and mEntries by position. Both
		// arrays must therefore have the same order, and mEntries must be at least as long as
		// mValues.
		mCityListView.setAdapter(mCityListAdapter);
		// Keeps the scrollbar visible, so the list is seen to scroll.
		mCityListView.setScrollbarFadingEnabled(false);
		mDialogBuilder.setView(mCityListView);
		// show() both creates and displays the dialog. The result is stored so that the item click
		// can dismiss it.
		mCitySelectDialog = mDialogBuilder.show();
	}

	//----------------------------------------------------------------------
	// MakeSureLocationChange
	/**
	* 選択された地名に対し、本当に変更を行うかを問う
	* 	引数：fcontext		コンテキスト
	* 		 fiCityId		「選択された」都市ID
	* 		 cityName		「選択された」都市名
	* 	出力：なし
	* 	補足：
	* 		当関数は以下の場所から呼び出される。
	*			・CreateCityArrayListProc() →地方別地名一覧用ListViewのクリック時リスナ終盤
	* */
	//----------------------------------------------------------------------
	private void MakeSureLocationChange(final Context fcontext, final int fiCityId, String cityName) {
		String strTitle = getString(R.string.msg_ChangeLocation_Dialog_Title);		// タイトル
		// The message is built as prefix + city name + suffix, so the two resource strings must
		// read correctly around a name.
		String strMessage = getString(R.string.msg_ChangeLocation_Dialog_MessagePre) +		// 問い合わせメッセージ作成
				cityName +
				getString(R.string.msg_ChangeLocation_Dialog_MessagePost);
		String strButtonYes = getString(R.string.txt_Yes);							// 「はい」ボタンテキスト
		String strButtonNo = getString(R.string.txt_No);							// 「いいえ」ボタンテキスト

		// --- アラートダイアログを作成・表示する
		AlertDialog.Builder dialog = new AlertDialog.Builder(fcontext);			// Builderを作成する
		dialog.setTitle(strTitle);	 	 								// タイトルを設定する
		dialog.setMessage(strMessage);									// メッセージを設定する
		dialog.setIcon(android.R.drawable.ic_dialog_alert);				// アイコンを設定する
		dialog.setPositiveButton(strButtonYes,							// 「はい」ボタンを設定する
				new DialogInterface.OnClickListener() {
					// The spinner is shown first, then the change is broadcast, then the activity
					// is finished. The spinner stays up until a finish-wait broadcast dismisses
					// it.
					public void onClick(DialogInterface dlg, int which) {
						// --- 待ちダイアログ表示
						VoiceWeatherLib.ShowSpinnerDialog((AppCompatActivity)getActivity(), mWaitProgressDialog);

						// --- 地域変更通知
						SendLocationChangeEvent(fcontext, fiCityId);

						// --- 当フラグメントの親Activityのfinish()を呼び出す
						try {
							// If the fragment is already detached, getActivity() returns null, and
							// the exception is caught and printed.
							getActivity().finish();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
		);
		dialog.setNegativeButton(strButtonNo,							// 「いいえ」ボタンを設定する
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
					}
				}
		);
		// Cancelling by back or by an outside touch behaves like "No": nothing is broadcast and
		// the activity stays open.
		dialog.setCancelable(true);										// ダイアログをキャンセル可能にする→ダイアログ枠外の押下時にダイアログを閉じる
		AlertDialog adlg = dialog.create();								// ダイアログを作成する
		adlg.show();													// ダイアログを表示する
	}

	//----------------------------------------------------------------------
	// SendLocationChangeEvent
	/**
	* 選択された都市IDで地域変更イベントを送信する
	* 	引数：context		コンテキスト
	* 		 cityId			「選択された」都市ID
	* 	出力：なし
	* */
	//----------------------------------------------------------------------
	private void SendLocationChangeEvent(Context context, int cityId) {
		Intent intent = new Intent();
		// Setting the package limits delivery to this app's own receivers.
		intent.setPackage(context.getPackageName());
		intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_LOCATION_CHANGED");	// 地域切り替え・変更
		// The receiver reads the city ID under this key; the name must match on both sides.
		intent.putExtra("PARAM_CITY_ID", cityId);
		context.sendBroadcast(intent);
	}

	//----------------------------------------------------------------------
	// ShowMessage
	/**
	* メッセージをトーストで表示する
	* 	引数：errormsg		メッセージ文字列
	* 		 msglength		メッセージ表示の長さ（0→Toast側のLENGTH_SHORT、1→Toast側のLENGTH_LONG）
	* 	出力：なし
	* 	備考：Toastの表示はHandler経由でメインスレッドにて行う
	* */
	//----------------------------------------------------------------------
	private void ShowMessage(String errormsg, int msglength) {
		// --- ハンドラメッセージ送信用のMessageオブジェクトを作成
		Message msg = new Message();

		// --- Bundleにメッセージを書き込む
		Bundle setbundle = new Bundle();
		setbundle.putString("errormsg", errormsg);
		msg.setData(setbundle);

		// The length is kept in a field, not in the message, so the handler reads it when it runs.
		// If two calls are queued before then, both toasts use the later length.
		miToastLength = msglength;		// Toast.LENGTH_SHORTかToast.LENGTH_LONGのどちらかをメンバ変数に保存しておく
		// The handler runs on the main looper, so the toast is always created on the main thread,
		// whatever thread calls this.
		ToastMsghandler.sendMessage(msg);
	}

	//----------------------------------------------------------------------
	// ▼ハンドラ関係
	//----------------------------------------------------------------------
	private final Handler ToastMsghandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		//------------------------------------------------------------------
		// ▼Handler
		// handleMessage
		/**
		* メインスレッド上でToast表示を行う
		* 	引数：msg	セットされたBundle
		* 	出力：true
		*/
		//------------------------------------------------------------------
		@Override
		public boolean handleMessage(Message msg) {
			// --- 画面がOFFになっているときはToast表示を行わない
			// When the screen is off the message is dropped, not delayed; it is not shown later.
			if (!VoiceWeatherLib.IsScreenOn(mContext)) {
				return true;
			}

			// --- すでにToastが表示済みならば廃棄
			if (mToast != null) {
				// Cancelling the previous toast keeps messages from piling up one after another.
				mToast.cancel();
			}

			// --- メッセージ文字列・フラグに基づいたトースト表示
			if (msg != null && msg.getData() != null) {
				try {
					// --- getDataに書込みBundleが存在すれば、書き込んだ値を取り出して処理を行う
					String errormsg = msg.getData().getString("errormsg");					// Bundleのerrormsgデータを取得

					mToast = Toast.makeText(mContext, errormsg, miToastLength);	// Toastを作成
					mToast.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Returns true so the message counts as handled.
			return true;
		}
	});

	//----------------------------------------------------------------------
	// ■ブロードキャストレシーバ（地域設定起動アクティビティ用）
	//----------------------------------------------------------------------
	/**
	* LocationListEventReceiver
	*  ・分散インテントを受信し、受信イベント(Intent.getAction)別の処理を記述する
	* 	引数：context	コンテキスト
	* 		 intent		分散インテント
	* 	出力：なし
	*/
	private BroadcastReceiver LocationListEventReceiver = new BroadcastReceiver() {
		//------------------------------------------------------------
		// ▼BroadcastReceiver
		// ▶イベント受信時に呼ばれる
		//------------------------------------------------------------
		@Override
		public void onReceive(Context context, Intent intent) {

			// --- WaitSpinnerダイアログの表示終了を受信
			if ("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER".equals(intent.getAction())) {
				// Dismisses the spinner created in onCreate and shown when a location change is
				// confirmed.
				VoiceWeatherLib.DismissSpinnerDialog(mWaitProgressDialog);
			}
		}
	};

	//----------------------------------------------------------------------
	// ▼その他内部関数
	//----------------------------------------------------------------------
	//----------------------------------------------------------------------
	// SendFinishWaitSpinnerIntent
	/**
	* 設定画面起動に伴い表示したProgressDialogの消去を依頼する
	* 	引数：なし
	* 	出力：なし
	* */
	//----------------------------------------------------------------------
	private void SendFinishWaitSpinnerIntent() {
		Intent intent = new Intent();
		// Kept within this app; the parent screen and this fragment's own receiver both handle
		// this action.
		intent.setPackage(mContext.getPackageName());
		intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
		mContext.sendBroadcast(intent);
	}
}
