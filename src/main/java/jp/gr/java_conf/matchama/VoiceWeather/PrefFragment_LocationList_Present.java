/*
 * Runs a "find nearby city" screen built on fused location updates. onCreate starts high-accuracy
 * updates and also asks for the last known location. The newest Location and a status code are
 * kept together under one lock. Tapping the entry shows an information dialog. Confirming it
 * snapshots the location, looks up the nearest city with VoiceWeatherLib.FindNearByCity, and asks
 * whether to switch to that city. Agreeing broadcasts EVENT_LOCATION_CHANGED with the city id and
 * name, shows the spinner and finishes the activity. User messages go to a main-looper Handler
 * that shows toasts. onDestroy stops the updates and unregisters the spinner receiver.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class PrefFragment_LocationList_Present extends PreferenceFragmentCompat
{
    private Context mContext = null;

    /**
     * Last toast shown. It is cancelled before the next one is made, so a new message replaces the
     * old one instead of queueing behind it.
     */
    private Toast mToast = null;
    /**
     * Toast duration for the next message. ShowMessage writes it and the handler reads it later,
     * so if two messages are queued before the handler runs, both use the later duration.
     */
    private int miToastLength = 0;


    private android.location.Location mCurrLocation = null;         //現在の座標を入れておく
    /**
     * Guards mCurrLocation and mFindLocationResult as a pair. Location callbacks write them and
     * the dialog click handler reads them.
     */
    private Object mCLocationLockObject = new Object();             //座標参照時のLOCK用
    private FusedLocationProviderClient mFusedLocationClient = null;
    /**
     * Status code for the stored location: -1 means nothing received yet, 0 means a location
     * arrived, -2 means location became unavailable. The search runs only when this is 0 and the
     * location is non-null.
     */
    private int mFindLocationResult = -1;
    private LocationRequest mLocationRequest = null;                //現在地更新管理用

    //WAIT SPINNER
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

        mContext = getActivity();
        Bundle argment = getArguments();
        int intLocCodeRegionNo = 0;
        if (argment != null)
        {
            intLocCodeRegionNo = argment.getInt("PARAM_LOCCODE_REGION_NO", 0);
        }

        //プリファレンスのロード
        addPreferencesFromResource(R.xml.pref_locationlist_present);

        //現在位置機能の準備
        PrepareLocationProc(mContext);

        //インテントの準備
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        // Paired with unregisterReceiver in onDestroy, which uses the same context and receiver
        // object.
        VoiceWeatherLib.MyRegisterReceiver(mContext, LocationListEventReceiver, iFilter);

        mWaitProgressDialog = VoiceWeatherLib.MakeWaitSpinnerDialog(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The listener is attached before the base class builds the view.
        CreatePreferenceProc(mContext);

        //待機スピナーを閉じる
        SendFinishWaitSpinnerIntent();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // Stops updates first so mLocationCallback no longer writes into this instance once it is
        // torn down.
        StopLocationRequest(mContext);
        mContext.unregisterReceiver(LocationListEventReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // The library wait helper runs only when the spinner exists and is still visible when the
        // fragment pauses.
        if ((mWaitProgressDialog != null) && (mWaitProgressDialog.isShowing()))
            VoiceWeatherLib.WaitForAWhileForWaitDialog();

        super.onPause();
    }

    //最寄り地点検索の設定
    private void CreatePreferenceProc(final Context context)
    {

        // Only the find-nearby entry's key is handled. Any other key falls through and returns
        // false.
        Preference.OnPreferenceClickListener prefListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String tKey = preference.getKey();
                switch (tKey)
                {
                    case "pref_LocationSelection_FindNearByCity":

                        String strDialogTitle = getString(R.string.msg_Location_CityName_Dialog_Title);
                        String strDialogMessage = getString(R.string.msg_Location_CityName_Dialog_Message);
                        String strDialogOK = getString(R.string.txt_OK);

                        // An informational dialog with a single OK button. It is cancelable, and
                        // cancelling it skips the search entirely.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(strDialogTitle);
                        builder.setMessage(strDialogMessage);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setPositiveButton(strDialogOK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //位置情報機能を利用できない場合はNG
                                if (mFusedLocationClient == null) {
                                    // Reached only when creating the client in PrepareLocationProc
                                    // produced null.
                                    String tMessage = getString(R.string.msg_Location_NoLocationService);
                                    ShowMessage(tMessage, Toast.LENGTH_LONG);
                                    return;
                                }

                                int tCityId = 0;
                                android.location.Location tCurrLocation = null;
                                int tResult = -1;

                                // Both values are copied under the lock so the check below sees a
                                // matching pair, even if a location callback updates them in
                                // between.
                                synchronized (mCLocationLockObject) {
                                    tCurrLocation = mCurrLocation;
                                    tResult = mFindLocationResult;
                                }

                                //最近隣探索
                                if ((tCurrLocation != null) && (tResult == 0)) {
                                    // Result holder that FindNearByCity fills in when it finds a
                                    // city.
                                    VoiceWeatherLib.CityDataClass tNearByLocationData = new VoiceWeatherLib.CityDataClass();
                                    int iRetval = VoiceWeatherLib.FindNearByCity(context, tCurrLocation, tNearByLocationData, true); //最近隣の地点を探す

                                    // Result handling: -2 shows the request-limit message, 1 uses
                                    // the city found, 0 falls back to the last saved city, and any
                                    // other value reports that no nearby city was found.
                                    switch (iRetval) {
                                        case -2:
                                            String tString = context.getString(R.string.msg_ExceedingRequestLimitaton);
                                            ShowMessage(tString, Toast.LENGTH_LONG);
                                            break;
                                        case 1:
                                            tCityId = tNearByLocationData.mCityId;
                                            String strLocationName = tNearByLocationData.mCityName;

                                            //日本の都市名は地点IDから引いた名称を優先
                                            if (tNearByLocationData.mCountryCode.equalsIgnoreCase("JP"))
                                            {
                                                String strJpLocationName = VoiceWeatherLib.getLocationNameFromCityId(context, tCityId, false);
                                                // An empty lookup result keeps the name the search
                                                // returned.
                                                if (!strJpLocationName.isEmpty())
                                                    strLocationName = strJpLocationName;
                                            }

                                            MakeSureLocationChange(mContext, tCityId, strLocationName);
                                            break;                //OK
                                        case 0:
                                            //前回の地点を使う
                                            int tForcusCityID = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE).getInt("Pref_Temp_Last_Loc_CityId", 0);
                                            String strLastLocationName = VoiceWeatherLib.getLocationNameFromCityId(context, tForcusCityID, true);
                                            MakeSureLocationChange(mContext, tForcusCityID, strLastLocationName);
                                            break;
                                        default:
                                            tString = context.getString(R.string.msg_Location_NoｔFoundearbyCity);
                                            ShowMessage(tString, Toast.LENGTH_LONG);
                                            break;
                                    }
                                } else {
                                    // Covers a missing location or a status other than 0, for
                                    // example -1 before the first fix or -2 after availability was
                                    // lost.
                                    String tString = context.getString(R.string.msg_Location_NoｔFoundearbyCity);
                                    ShowMessage(tString, Toast.LENGTH_LONG);
                                }

                            }
                        });

                        builder.setCancelable(true);
                        AlertDialog dlg = builder.create();
                        dlg.show();
                        break;
                }
                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs.
                return false;
            }
        };

        PreferenceScreen prefFindNearByCity;
        // The cast requires the XML entry with this key to be a PreferenceScreen. Any other type
        // throws ClassCastException.
        prefFindNearByCity = (PreferenceScreen) findPreference("pref_LocationSelection_FindNearByCity");
        if (null != prefFindNearByCity) {
            prefFindNearByCity.setOnPreferenceClickListener(prefListener);
        }
    }

    /**
     * The client and the request are each created only if still null. If either is missing,
     * nothing is requested. Otherwise continuous updates start, and the last known location is
     * fetched so a value may be stored before the first update arrives.
     */
    private void PrepareLocationProc(Context context)
    {
        //位置情報機能を有効にする
        if (mFusedLocationClient == null)
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        if (mLocationRequest == null)
            CreateLocationRequest(context);             //位置更新の準備

        if( (mFusedLocationClient == null) || (mLocationRequest == null) )
            return;

        // Updates are delivered on the main looper, so mLocationCallback runs on the UI thread.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());

        //位置情報をとる
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener((Activity)mContext, location -> {
                    if (location != null) {
                        synchronized (mCLocationLockObject) {
                            this.mCurrLocation = location;
                            mFindLocationResult = 0;
                        }
                    }
                });
    }

    //Build Location Request
    void CreateLocationRequest(Context context)
    {
        //位置情報の取得設定
        LocationRequest.Builder retbuilder = new LocationRequest.Builder(3000L);
        // Builder interval is 3000 ms. Waiting for an accurate location can delay the first fix.
        // After that, updates come only once the device has moved at least 100 m.
        retbuilder.setWaitForAccurateLocation(true);
        retbuilder.setMinUpdateDistanceMeters(100.0F);
        retbuilder.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Stored in the field that PrepareLocationProc checks for null before requesting updates.
        mLocationRequest = retbuilder.build();
    }

    //位置情報の停止
    private void StopLocationRequest(Context context)
    {
        // Skipped when no client was ever created, since there is nothing to remove.
        if (mFusedLocationClient != null)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    //現在位置を登録されたときのコールバック
    private final LocationCallback mLocationCallback = new LocationCallback() {
        // Every result overwrites the stored location and resets the status to 0, even after an
        // earlier -2.
        @Override
        public void onLocationResult(LocationResult locationResult)
        {
            super.onLocationResult(locationResult);

            if (locationResult == null) {
                return;
            }
            // getLastLocation returns the newest fix in the batch.
            Location location = locationResult.getLastLocation();

            synchronized(mCLocationLockObject) {
                mCurrLocation = location;
                mFindLocationResult = 0;
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability)
        {
            super.onLocationAvailability(locationAvailability);

            // Only a change to unavailable is recorded here. Becoming available again leaves -2
            // until the next onLocationResult sets 0.
            if(!locationAvailability.isLocationAvailable()){
                synchronized(mCLocationLockObject) {
                    mFindLocationResult = -2;
                }
            }
        }
    };

    private OnSuccessListener<Location> mLocationSuccessListner = new OnSuccessListener<Location>() {

        @Override
        public void onSuccess(Location location) {
            // Got last known location. In some rare situations this can be null.
            synchronized(mCLocationLockObject) {

                mCurrLocation = location;
                mFindLocationResult = 0;
            }
        }
    };

    private OnFailureListener mLocationFailureListner = new OnFailureListener() {

        @Override
        public void onFailure(Exception e) {
            synchronized(mCLocationLockObject) {
                mFindLocationResult = -2;
            }
        }
    };

    private OnCanceledListener mLocationCanceledListner = new OnCanceledListener() {

        @Override
        public void onCanceled() {
            synchronized(mCLocationLockObject) {
                mFindLocationResult = 1;
            }
        }
    };

    private void SendFinishWaitSpinnerIntent()
    {
        Intent intent = new Intent();
        // Restricted to this app's package. Every receiver here registered for the action closes
        // its spinner, including this fragment's own receiver.
        intent.setPackage(mContext.getPackageName());
        intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        mContext.sendBroadcast(intent);
    }

    private void MakeSureLocationChange(final Context context, final int iCityId, final String strCityName)
    {
        String DialogTitle = getString(R.string.msg_ChangeLocation_Dialog_Title);
        // The message is the prefix string, then the city name, then the suffix string.
        String DialogMessage = getString(R.string.msg_ChangeLocation_Dialog_MessagePre) + strCityName + getString(R.string.msg_ChangeLocation_Dialog_MessagePost);
        String DialogPositive = getString(R.string.txt_Yes);
        String DialogNegative = getString(R.string.txt_No);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(DialogTitle);
        builder.setMessage(DialogMessage);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(DialogPositive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Wait Spinner Dialog表示
                VoiceWeatherLib.ShowSpinnerDialog((AppCompatActivity) getActivity(), mWaitProgressDialog);
                // The spinner is shown before the change broadcast is sent, and the hosting
                // activity is finished afterwards.
                SendLocationChangeEvent(context, iCityId, strCityName);

                //元のActivityに戻る
                try{
                    // getActivity() can be null if the fragment is already detached. The exception
                    // is caught and printed so the click still returns normally.
                    getActivity().finish();
                }catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(DialogNegative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Does nothing, so the dialog simply closes and the location stays as it was.
                return;
            }
        });

        builder.setCancelable(true);
        builder.create().show();
    }

    private void SendLocationChangeEvent(Context context, int iCityId, String strCityName)
    {
        Intent tintent = new Intent();
        // Limited to this app. Receivers read the city as "PARAM_CITY_ID" and "PARAM_CITY_NAME".
        tintent.setPackage(context.getPackageName());
        tintent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_LOCATION_CHANGED");
        tintent.putExtra("PARAM_CITY_ID", iCityId);
        tintent.putExtra("PARAM_CITY_NAME", strCityName);
        context.sendBroadcast(tintent);
    }

    /**
     * Bound to the main looper, so toasts are created on the UI thread whichever thread called
     * ShowMessage.
     */
    private final Handler ToastMsghandler = new Handler(Looper.getMainLooper(), new Handler.Callback()
    {
        @Override
        public boolean handleMessage( Message msg)
        {
            // While the screen is off, the message is dropped and any toast already showing is
            // left alone.
            if(!VoiceWeatherLib.IsScreenOn(mContext)) {
                return true;
            }

            if (mToast != null)
            {
                mToast.cancel();
            }

            if(msg == null)
                return true;

            Bundle data = msg.getData();
            try {
                if (data != null) {
                    // Reads the "errormsg" key that ShowMessage stored. The duration comes from
                    // the shared miToastLength field rather than from the message itself.
                    String tMessage = data.getString("errormsg");
                    mToast = Toast.makeText(mContext, tMessage, miToastLength);
                    mToast.show();
                }
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }
            return true;
        }
    });

    private void ShowMessage(String tMessage, int iMessageTime)
    {
        // Packs the text into a Bundle and queues it. The toast appears later, when the main
        // looper handles the message.
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("errormsg", tMessage);
        msg.setData(bundle);

        miToastLength = iMessageTime;
        ToastMsghandler.sendMessage(msg);
    }

    private void ThreadSleep(long msec)
    {
        try
        {
            Thread.sleep(msec);
        }catch(Exception ex)
        {
            ;
        }
    }

    private BroadcastReceiver LocationListEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Reacts only to the finish-spinner action and closes this fragment's spinner.
            if("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER".equals(intent.getAction())) {
                //待機スピナーの終了
                VoiceWeatherLib.DismissSpinnerDialog(mWaitProgressDialog);
            }
        }
    };
}
