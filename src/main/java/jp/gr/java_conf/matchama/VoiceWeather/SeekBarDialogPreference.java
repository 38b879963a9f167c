/*
 * DialogPreference that stores the settings SeekBarDialogFragment reads: the dialog message and
 * its color and gravity, a suffix, the minimum and maximum, entry/value label arrays, and the
 * minute-second mode and its units. The constructor fills the message, suffix, range and text
 * color from the XML attributes, and the other options come only from setters. mDefault serves as
 * both the dialog's starting value and the last saved value, and saveValueName persists it and
 * notifies listeners only when it changes.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class SeekBarDialogPreference extends DialogPreference {

    /**
     * Attributes are read by namespace: dialogMessage, text and max from the android namespace,
     * and min from the app's own namespace.
     */
    static private final String androidns ="http://schemas.android.com/apk/res/android";
    static private final String appattr ="http://schemas.android.com/apk/res-auto";

    private String mDialogMessage, mSuffix;
    /**
     * mDefault is 0 until setDefault or saveValueName sets it.
     */
    private int mDefault, mMin, mMax, mTextColor;
    /**
     * A gravity of 0 means none has been set, and the dialog then keeps the layout's gravity.
     */
    private int mTextGravity = 0;
    private String[] mEntries = null, mValues = null;
    private boolean mbShowEntry = false;
    private boolean mbMinSecShow = false;
    private String mStrMinUnit = "'";
    private String mStrSecUnit = "\"";

    /**
     * The attributes come from the XML inflater, so this constructor requires a non-null
     * AttributeSet.
     */
    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ダイアログメッセージを取得
        int nDialogMessageId = attrs.getAttributeResourceValue(androidns,"dialogMessage",0);
        // A resource reference is resolved to its string; otherwise the literal attribute text is
        // used, which is null when the attribute is absent.
        if (nDialogMessageId  != 0) {
            mDialogMessage = context.getString(nDialogMessageId);
        } else {
            mDialogMessage = attrs.getAttributeValue(androidns,"dialogMessage");
        }

        // テキストを取得
        int nSuffixId = attrs.getAttributeResourceValue(androidns,"text",0);
        // The android:text attribute supplies the suffix shown after the number in the dialog.
        if (nSuffixId  != 0) {
            mSuffix = context.getString(nSuffixId);
        } else {
            mSuffix = attrs.getAttributeValue(androidns,"text");
        }

        // 最小値、最大値を取得
        mMin = attrs.getAttributeIntValue(appattr, "min", 0);
        // Without the attributes, the range is 0 to 100.
        mMax = attrs.getAttributeIntValue(androidns, "max", 100);

        // 文字色の指定 (既定値は黒)
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
        // The color falls back to black when the styleable textColor attribute is not set.
        mTextColor = a.getColor(R.styleable.SeekBarPreference_textColor, Color.BLACK);

        // ダイアログのレイアウト指定
        setDialogLayoutResource(R.layout.layout_preference_dialog_seekbar);
        // The TypedArray is recycled after its one read, as Android requires for arrays from
        // obtainStyledAttributes.
        a.recycle();
    }

    // ダイアログメッセージを返す
    String getmDialogMessage() {return mDialogMessage;}
    // ダイアログメッセージの色を返す
    int getmDialogMessageColor() {return mTextColor;}
    // ダイアログメッセージの配置を返す
    int getmDialogMessageGravity() {return mTextGravity;}


    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An absent or non-integer default attribute yields -1.
        int defaultValue = a.getInt(index, -1);
        return defaultValue;
    }

    @Override
    public void setDialogMessage(CharSequence dialogMessage) {
        // The message is cast to String, so a non-String CharSequence such as a styled Spannable
        // throws ClassCastException.
        mDialogMessage = (String)dialogMessage;
        super.setDialogMessage(dialogMessage);
    }
    // テキストの配置を指定する
    public void setGravity(int gravity) {
        // The gravity is stored only here; SeekBarDialogFragment applies it to the message view
        // when it is above 0.
        mTextGravity = gravity;
    }
    // ダイアログメッセージの色を指定する
    public void setTextColor(int color) {mTextColor = color;}
    // 分秒の区切りを表示するかを設定
    public void setMinSecShow(boolean mode) {mbMinSecShow = mode;}
    public boolean getMinSecShow() {return mbMinSecShow;}
    public void setMinSecUnitText(String strMin, String strSec) {
        mStrMinUnit = strMin;
        mStrSecUnit = strSec;
    }
    public String getMinUnitText() {return mStrMinUnit;}
    public String getSecUnitText() {return mStrSecUnit;}
    // サフィックス文字列を指定する
    public void setSuffix(String suffix) {mSuffix = suffix;}
    public String getSuffix() {return mSuffix;}
    // 下限値を指定する
    public void setMin(int min) {mMin = min;}
    public int getMin() {return mMin;}
    // 上限値を指定する
    public void setMax(int max) {mMax = max;}
    public int getMax() {return mMax;}
    // 値指定時に文字列を表示するための配列を指定する
    public void setEntryAndValueArray(String[] entry, String[] value) {
        // The two arrays are paired by index: value[i] holds an integer as text and entry[i] is
        // the label shown for it.
        mEntries = entry;
        mValues = value;
    }
    public String[] getEntryArray() {return mEntries;}
    public String[] getValueArray() {return mValues;}

    public void setShowEntryString(boolean mode) {mbShowEntry = mode;}
    public boolean getShowEntryString() {return mbShowEntry;}

    // デフォルト値を指定する
    public void setDefault(int defaultValue) {mDefault = defaultValue;}
    /**
     * This doubles as the current value and is what the dialog opens with.
     */
    public int getDefault() {return mDefault;}

    /**
     * Calls from SeekBarDialogFragment come only after the change listener has accepted the value.
     */
    public void saveValueName(final int nNewVal) {
        // An unchanged value writes and notifies nothing; for example, a default of 10 with a new
        // value of 12 stores 12 through persistInt and then calls notifyChanged.
        if (mDefault != nNewVal) {
            mDefault = nNewVal;
            // 設定項目に保存
            persistInt(mDefault);
            // 変更を周知
            notifyChanged();
        }
    }
}
