/*
 * Lets the user set or clear up to ten extra holiday dates, kept in the private preference file
 * "VoiceWeather_Pref" under the keys Pref_additionalholidays_set_N, _year_N, _month_N and _day_N
 * for slots N = 0 to 9. onCreate binds ten rows of views, builds one shared Clear confirmation
 * dialog, loads each slot and resets any slot whose stored date fails VoiceWeatherLib.checkDate.
 * Tapping a row records the slot in mSelectTarget_AdditionalHolidaysId and opens a date picker
 * whose callback saves the date. Tapping Clear records the slot in
 * mClearTarget_AdditionalHolidaysId before the dialog opens, and Yes then removes that slot's
 * date. Months are stored 1-based and converted to and from the 0-based Calendar and DatePicker
 * months.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class Activity_AdditionalHolidays extends AppCompatActivity
{
    /**
     * Holds the activity itself; it is passed to the date formatter and to the date picker.
     */
    private Context mContext = null;
    /**
     * Each of these four arrays has 10 entries indexed by slot number 0 to 9, filled in onCreate;
     * every other method indexes them by the same slot number.
     */
    private TextView mTv_AdditionalHolidaysId[] = null;
    private TextView mTv_AdditionalHolidaysDate[] = null;
    private Button mBtn_Clear[] = null;
    private LinearLayout mll_AdditionalHolidays[] = null;

    /**
     * Slot whose Clear button was pressed last, or -1 before any press. It is set before the
     * shared dialog is shown and read when Yes is pressed.
     */
    private int mClearTarget_AdditionalHolidaysId = -1;
    /**
     * Slot whose row was tapped last. It is set before the picker opens so that the picker
     * callback writes to that slot.
     */
    private int mSelectTarget_AdditionalHolidaysId = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.layout_additionalholidays);
        mContext = this;
        // Every method that reads or writes slots reopens this same preference file by name.
        SharedPreferences settings_app = getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

        // Each id must exist in layout_additionalholidays; a missing one leaves a null entry, and
        // the loop below would then fail when it calls setText or setEnabled on it.
        mll_AdditionalHolidays = new LinearLayout[10];
        mll_AdditionalHolidays[0] = (LinearLayout) findViewById(R.id.ll_AdditionalHolidays_0);
        mll_AdditionalHolidays[1] = (LinearLayout) findViewById(R.id.ll_AdditionalHolidays_1);
        mll_AdditionalHolidays[2] = (LinearLayout) findViewById(R.id.ll_AdditionalHolidays_2);
        mll_AdditionalHolidays[3] = (LinearLayout) findViewById(R.id.ll_AdditionalHolidays_3);
        mll_AdditionalHolidays[4] = (LinearLayout) findViewById(R.id.ll_AdditionalHolidays_4);
        mll_AdditionalHolidays[5] = (LinearLayout) findViewById(R.id.ll_AdditionalHolidays_5);
        mll_AdditionalHolidays[6] = (LinearLayout) findViewById(R.id.ll_AdditionalHolidays_6);
        mll_AdditionalHolidays[7] = (LinearLayout) findViewById(R.id.ll_AdditionalHolidays_7);
        mll_AdditionalHolidays[8] = (LinearLayout) findViewById(R.id.ll_AdditionalHolidays_8);
        mll_AdditionalHolidays[9] = (LinearLayout) findViewById(R.id.ll_AdditionalHolidays_9);
        mTv_AdditionalHolidaysId = new TextView[10];
        mTv_AdditionalHolidaysId[0] = (TextView) findViewById(R.id.tv_AdditionalHolidays_id_0);
        mTv_AdditionalHolidaysId[1] = (TextView) findViewById(R.id.tv_AdditionalHolidays_id_1);
        mTv_AdditionalHolidaysId[2] = (TextView) findViewById(R.id.tv_AdditionalHolidays_id_2);
        mTv_AdditionalHolidaysId[3] = (TextView) findViewById(R.id.tv_AdditionalHolidays_id_3);
        mTv_AdditionalHolidaysId[4] = (TextView) findViewById(R.id.tv_AdditionalHolidays_id_4);
        mTv_AdditionalHolidaysId[5] = (TextView) findViewById(R.id.tv_AdditionalHolidays_id_5);
        mTv_AdditionalHolidaysId[6] = (TextView) findViewById(R.id.tv_AdditionalHolidays_id_6);
        mTv_AdditionalHolidaysId[7] = (TextView) findViewById(R.id.tv_AdditionalHolidays_id_7);
        mTv_AdditionalHolidaysId[8] = (TextView) findViewById(R.id.tv_AdditionalHolidays_id_8);
        mTv_AdditionalHolidaysId[9] = (TextView) findViewById(R.id.tv_AdditionalHolidays_id_9);
        mTv_AdditionalHolidaysDate = new TextView[10];
        mTv_AdditionalHolidaysDate[0] = (TextView) findViewById(R.id.tv_AdditionalHolidays_0);
        mTv_AdditionalHolidaysDate[1] = (TextView) findViewById(R.id.tv_AdditionalHolidays_1);
        mTv_AdditionalHolidaysDate[2] = (TextView) findViewById(R.id.tv_AdditionalHolidays_2);
        mTv_AdditionalHolidaysDate[3] = (TextView) findViewById(R.id.tv_AdditionalHolidays_3);
        mTv_AdditionalHolidaysDate[4] = (TextView) findViewById(R.id.tv_AdditionalHolidays_4);
        mTv_AdditionalHolidaysDate[5] = (TextView) findViewById(R.id.tv_AdditionalHolidays_5);
        mTv_AdditionalHolidaysDate[6] = (TextView) findViewById(R.id.tv_AdditionalHolidays_6);
        mTv_AdditionalHolidaysDate[7] = (TextView) findViewById(R.id.tv_AdditionalHolidays_7);
        mTv_AdditionalHolidaysDate[8] = (TextView) findViewById(R.id.tv_AdditionalHolidays_8);
        mTv_AdditionalHolidaysDate[9] = (TextView) findViewById(R.id.tv_AdditionalHolidays_9);
        mBtn_Clear = new Button[10];
        mBtn_Clear[0] = (Button) findViewById(R.id.btn_Clear_0);
        mBtn_Clear[1] = (Button) findViewById(R.id.btn_Clear_1);
        mBtn_Clear[2] = (Button) findViewById(R.id.btn_Clear_2);
        mBtn_Clear[3] = (Button) findViewById(R.id.btn_Clear_3);
        mBtn_Clear[4] = (Button) findViewById(R.id.btn_Clear_4);
        mBtn_Clear[5] = (Button) findViewById(R.id.btn_Clear_5);
        mBtn_Clear[6] = (Button) findViewById(R.id.btn_Clear_6);
        mBtn_Clear[7] = (Button) findViewById(R.id.btn_Clear_7);
        mBtn_Clear[8] = (Button) findViewById(R.id.btn_Clear_8);
        mBtn_Clear[9] = (Button) findViewById(R.id.btn_Clear_9);

        /**
         * [Delete]ボタン用のダイアログを作成
         */
        String ButtonText_ClearDialog_Title = getResources().getString(R.string.txt_AdditionalHolidays_ClearDialog_Title);
        String ButtonText_ClearDialog_Message = getResources().getString(R.string.txt_AdditionalHolidays_ClearDialog_Message);
        String ButtonText_Yes = getResources().getString(R.string.txt_Yes);
        String ButtonText_No = getResources().getString(R.string.txt_No);
        // Built once and shared by all ten Clear buttons. The slot to clear is not fixed here; it
        // is read from mClearTarget_AdditionalHolidaysId when Yes is pressed.
        AlertDialog.Builder ClearDialog = new AlertDialog.Builder(Activity_AdditionalHolidays.this);
        ClearDialog.setTitle(ButtonText_ClearDialog_Title);
        ClearDialog.setMessage(ButtonText_ClearDialog_Message);
        ClearDialog.setIcon(android.R.drawable.ic_dialog_alert);
        ClearDialog.setPositiveButton(ButtonText_Yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                /**
                 * [Clear]ボタン押下時の処理
                 */
                ClearAdditionalHolidaysData();
            }

        });
        // No does nothing beyond the dialog's own dismissal.
        ClearDialog.setNegativeButton(ButtonText_No, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                return;
            }
        });
        // Cancelling with back or an outside touch clears nothing;
        // mClearTarget_AdditionalHolidaysId keeps its value until the next Clear press overwrites
        // it.
        ClearDialog.setCancelable(true);
        // Declared final so the Clear listeners created in the loop can capture it.
        final AlertDialog alertDialog = ClearDialog.create();

        /**
         * 各追加祝日の設定状況を画面に反映する。
         */
        String ButtonText_NotSet = getResources().getString(R.string.txt_AdditionalHolidays_NotSet);
        // A slot is shown as set, with Clear enabled, only when its set flag is true and its
        // stored date passes VoiceWeatherLib.checkDate; otherwise it shows the "not set" text with
        // Clear disabled.
        for (int iAdditionalHolidaysId = 0; iAdditionalHolidaysId < 10; iAdditionalHolidaysId++)
        {
            String AdditionalHolidaysDate;
            // A final copy of the loop index, so each anonymous listener keeps its own slot
            // number.
            final int iId = iAdditionalHolidaysId;
            // A missing key reads as false, so on a first run every slot is shown as not set.
            boolean AdditionalHolidaysSet = settings_app.getBoolean("Pref_additionalholidays_set_" + Integer.toString(iId), false);
            if (!AdditionalHolidaysSet)
            {
                AdditionalHolidaysDate = ButtonText_NotSet;
                mBtn_Clear[iId].setEnabled(false);
            }
            else
            {
                // Absent date keys read as -1, and that value is what checkDate receives.
                int loadAdditionalHolidaysYear = settings_app.getInt("Pref_additionalholidays_year_" + Integer.toString(iId), -1);
                int loadAdditionalHolidaysMonth = settings_app.getInt("Pref_additionalholidays_month_" + Integer.toString(iId), -1);
                int loadAdditionalHolidaysDay = settings_app.getInt("Pref_additionalholidays_day_" + Integer.toString(iId), -1);
                if (VoiceWeatherLib.checkDate(loadAdditionalHolidaysYear, loadAdditionalHolidaysMonth, loadAdditionalHolidaysDay))
                {
                    AdditionalHolidaysDate = VoiceWeatherLib.getDateFormatForAdditionalHolidays(mContext, loadAdditionalHolidaysYear, loadAdditionalHolidaysMonth, loadAdditionalHolidaysDay);
                    mBtn_Clear[iId].setEnabled(true);
                }
                else
                {
                    // A slot flagged as set but holding an invalid date is repaired by writing
                    // false to its flag, so later reads treat it as unset; the year, month and day
                    // keys stay in place.
                    settings_app.edit().putBoolean("Pref_additionalholidays_set_" + Integer.toString(iId), false).commit();
                    AdditionalHolidaysDate = ButtonText_NotSet;
                    mBtn_Clear[iId].setEnabled(false);
                }
            }
            // The label is 1-based: slot 0 shows "[1]" and slot 9 shows "[10]".
            String AdditionalHolidaysId = "[" + Integer.toString(iId + 1) + "]";
            mTv_AdditionalHolidaysId[iId].setText(AdditionalHolidaysId);
            mTv_AdditionalHolidaysDate[iId].setText(AdditionalHolidaysDate);

            // A tap anywhere on the row opens the date picker for this slot.
            mll_AdditionalHolidays[iId].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    /** 各項目が選択された時の処理 */
                    SelectAdditionalHolidays(mContext, iId);
                }
            });
            mBtn_Clear[iId].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The slot is found by matching the pressed button against mBtn_Clear; here
                    // that gives the same number as iId.
                    mClearTarget_AdditionalHolidaysId = getAdditionalHolidaysIdFromButton(view);
                    alertDialog.show();
                }
            });
        }

        // The Up arrow enabled here is handled by the android.R.id.home case in
        // onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
        // The broadcast is sent only after all rows are filled in; Activity_LocationList_Sub
        // listens for this action to dismiss its spinner.
        SendFinishWaitSpinnerIntent();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up finishes this activity. Any other item falls through to the superclass and returns
        // its result.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /******************************************************************************************************************
     * 追加祝日の設定を行う。
     * @param context テーマなど設定のあるコンテキスト
     * @param AdditionalHolidays_id IDXの設定
     *****************************************************************************************************************/
    private void SelectAdditionalHolidays(Context context, int AdditionalHolidays_id)
    {
        // Chooses the picker's starting date: the stored date if the slot is set and valid,
        // otherwise today's date.
        SharedPreferences settings_app = getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
        boolean AdditionalHolidaysSet  = settings_app.getBoolean("Pref_additionalholidays_set_" + Integer.toString(AdditionalHolidays_id), false);
        int AdditionalHolidays_year = 0;
        int AdditionalHolidays_month = 0;
        int AdditionalHolidays_day = 0;
        if (!AdditionalHolidaysSet)
        {
            /** 未設定時は、現在日付を設定する。 */
            Calendar myCal = Calendar.getInstance();
            myCal.setTimeInMillis(System.currentTimeMillis());
            AdditionalHolidays_year = myCal.get(Calendar.YEAR);
            // Calendar.MONTH is 0-based, so 1 is added to match the stored 1-based month; March
            // gives 2 + 1 = 3.
            AdditionalHolidays_month = myCal.get(Calendar.MONTH) + 1;
            AdditionalHolidays_day = myCal.get(Calendar.DAY_OF_MONTH);
        }
        else
        {
            /** ダイアログ構築前に、事前に保存されている日付が存在するかを確認する。  */
            int loadAdditionalHolidays_year  = settings_app.getInt("Pref_additionalholidays_year_" + Integer.toString(AdditionalHolidays_id), -1);
            int loadAdditionalHolidays_month = settings_app.getInt("Pref_additionalholidays_month_" + Integer.toString(AdditionalHolidays_id), -1);
            int loadAdditionalHolidays_day   = settings_app.getInt("Pref_additionalholidays_day_" + Integer.toString(AdditionalHolidays_id), -1);
            if (VoiceWeatherLib.checkDate(loadAdditionalHolidays_year, loadAdditionalHolidays_month, loadAdditionalHolidays_day))
            {
                /** 事前に保存されている日付があれば、それを採用 */
                AdditionalHolidays_year  = loadAdditionalHolidays_year;
                AdditionalHolidays_month = loadAdditionalHolidays_month;
                AdditionalHolidays_day   = loadAdditionalHolidays_day;
            }
            else
            {
                /** 事前に保存されている日付が無効ならば、本日日付を設定 */
                settings_app.edit().putBoolean("Pref_additionalholidays_set_" + Integer.toString(AdditionalHolidays_id), false).commit();
                Calendar myCal = Calendar.getInstance();
                myCal.setTimeInMillis(System.currentTimeMillis());
                AdditionalHolidays_year = myCal.get(Calendar.YEAR);
                AdditionalHolidays_month = myCal.get(Calendar.MONTH) + 1;
                AdditionalHolidays_day = myCal.get(Calendar.DAY_OF_MONTH);
            }
        }
        // The callback runs later, when the user confirms, so the slot is kept in a field for it
        // to read.
        mSelectTarget_AdditionalHolidaysId = AdditionalHolidays_id;

        /**
         * 日付設定のダイアログを作る
         */
        new DatePickerDialog(context,
                new DatePickerDialog.OnDateSetListener()
                                      {
                                          @Override
                                          public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                                          {

                                            // The callback writes nothing unless the target slot
                                            // is within 0 to 9.
                                            if ((0 <= mSelectTarget_AdditionalHolidaysId) && (mSelectTarget_AdditionalHolidaysId < 10))
                                            {
                                                /**
                                                 * プリファレンスに保存し、画面の表示を設定する。
                                                 */
                                                SharedPreferences settings_app = getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
                                                String strKey = "Pref_additionalholidays_set_" + Integer.toString(mSelectTarget_AdditionalHolidaysId);
                                                // The set flag, year, 1-based month and day are each
                                                // committed in a separate edit. The row text and
                                                // Clear button are then updated without reloading
                                                // the preferences.
                                                settings_app.edit().putBoolean(strKey, true).commit();

                                                strKey = "Pref_additionalholidays_year_" + Integer.toString(mSelectTarget_AdditionalHolidaysId);
                                                settings_app.edit().putInt(strKey, year).commit();

                                                strKey = "Pref_additionalholidays_month_" + Integer.toString(mSelectTarget_AdditionalHolidaysId);
                                                settings_app.edit().putInt(strKey, monthOfYear + 1).commit();

                                                strKey = "Pref_additionalholidays_day_" + Integer.toString(mSelectTarget_AdditionalHolidaysId);
                                                settings_app.edit().putInt(strKey, dayOfMonth).commit();

                                                String strDispDate = VoiceWeatherLib.getDateFormatForAdditionalHolidays(mContext, year, monthOfYear + 1, dayOfMonth);
                                                mTv_AdditionalHolidaysDate[mSelectTarget_AdditionalHolidaysId].setText(strDispDate);
                                                mBtn_Clear[mSelectTarget_AdditionalHolidaysId].setEnabled(true);
                                            }
                                          }
                                      },
                AdditionalHolidays_year,
                AdditionalHolidays_month - 1,
                AdditionalHolidays_day).show();
    }

    /******************************************************************************************************************
     * 押下された[Clear]ボタンから追加祝日のIDを取得する。該当なしは-1
     *****************************************************************************************************************/
    private int getAdditionalHolidaysIdFromButton(View view)
    {
        // This is a linear search by reference over the ten buttons, and it returns -1 when the
        // view matches none of them.
        for (int i = 0; i < 10; i++)
        {
            if (mBtn_Clear[i] == view) return i;
        }
        return -1;
    }

    private void ClearAdditionalHolidaysData()
    {
        // A target of -1, which getAdditionalHolidaysIdFromButton returns when nothing matches, is
        // skipped and nothing changes.
        if ((0 <= mClearTarget_AdditionalHolidaysId) && (mClearTarget_AdditionalHolidaysId <= 10))
        {
            SharedPreferences settings_app = getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);
            String strKey = "Pref_additionalholidays_set_" + Integer.toString(mClearTarget_AdditionalHolidaysId);
            // The set flag is written as false rather than removed, while the date keys are
            // removed; later reads of those keys get the -1 default.
            settings_app.edit().putBoolean(strKey, false).commit();
            strKey = "Pref_additionalholidays_year_" + Integer.toString(mClearTarget_AdditionalHolidaysId);
            settings_app.edit().remove(strKey).commit();
            strKey = "Pref_additionalholidays_month_" + Integer.toString(mClearTarget_AdditionalHolidaysId);
            settings_app.edit().remove(strKey).commit();
            strKey = "Pref_additionalholidays_day_" + Integer.toString(mClearTarget_AdditionalHolidaysId);
            settings_app.edit().remove(strKey).commit();

            // The row returns to the same state onCreate gives an unset slot: the "not set" text
            // and a disabled Clear button.
            String strDate = getResources().getString(R.string.txt_AdditionalHolidays_NotSet);
            mTv_AdditionalHolidaysDate[mClearTarget_AdditionalHolidaysId].setText(strDate);
            mBtn_Clear[mClearTarget_AdditionalHolidaysId].setEnabled(false);
        }
    }

    /******************************************************************************************************************
     * 子アクティビティが起動後に、スピンコントロールを消去するイベントを発行
     *****************************************************************************************************************/
    private void SendFinishWaitSpinnerIntent()
    {
        // setPackage limits delivery to receivers in this app's package. The action string must
        // match the filter registered in Activity_LocationList_Sub.
        Intent intentObj = new Intent();
        intentObj.setPackage(getPackageName());
        intentObj.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_FINISH_WAITSPINNER");
        sendBroadcast(intentObj);
    }

}
