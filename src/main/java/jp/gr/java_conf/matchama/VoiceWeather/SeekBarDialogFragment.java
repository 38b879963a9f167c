/*
 * Dialog for SeekBarDialogPreference that edits an integer with a seek bar. When the builder is
 * prepared, it copies the range, starting value and display options from the preference and
 * inflates the seek-bar layout. The bar works in offsets: progress is the value minus the minimum,
 * and every move converts back and redraws the value text through DisplayUpdate. On a positive
 * close, the preference's change listener is asked first, and saveValueName runs only if the
 * listener accepts.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

public class SeekBarDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * These fields hold copies taken from the preference in onPrepareDialogBuilder and are not
     * written back, except through saveValueName.
     */
    private int mMaxValue;
    private int mMinValue;
    /**
     * mValue is the working value in real units, not the bar offset, and it is what gets saved on
     * OK.
     */
    private int mValue;

    private String mStrSuffix;

    private boolean mbShowEntryString = false;
    private String[] mStrEntryStrings = null;
    private String[] mStrValueStrings = null;
    /**
     * When this is set and entry labels are off or absent, the value is shown as seconds split
     * into minutes and seconds.
     */
    private boolean mbMinSecShow = false;
    private String mStrMinUnit = "'";
    private String mStrSecUnit = "\"";
    /**
     * This is null until onPrepareDialogBuilder finds the view, and every write to it is guarded
     * for that case.
     */
    private TextView mTv_ValueText = null;

    // フラグメント作成用のファクトリメソッド
    public static SeekBarDialogFragment newInstance(final String key) {
        final SeekBarDialogFragment fragment = new SeekBarDialogFragment();
        final Bundle args = new Bundle(1);
        // ARG_KEY comes from the base class, which uses the stored key to look up the preference
        // when the dialog is created.
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    // ユーザーがダイアログを操作した際に呼び出されるコールバック
    @Override
    public void onDialogClosed(final boolean positiveResult) {
        final SeekBarDialogPreference pref = getSeekBarDialogPreference();
        if (positiveResult) {
            // Cancelling skips this block, so nothing is stored; on OK the listener can veto the
            // value by returning false.
            if (pref.callChangeListener(mValue)) {
                pref.saveValueName(mValue);
            }
        }
    }

    // Preferenceを取得する(Helper)
    private SeekBarDialogPreference getSeekBarDialogPreference() {
        return (SeekBarDialogPreference) getPreference();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        final SeekBarDialogPreference preference = getSeekBarDialogPreference();
        SeekBar seekBar;
        // The layout is inflated without a parent because the AlertDialog takes it through
        // setView.
        View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_preference_dialog_seekbar, null);


        if (dialogLayout != null) {
            TextView tvDialogMessage = (TextView)dialogLayout.findViewById(R.id.seekbar_title);
            String strDialogMessage = preference.getmDialogMessage();
            int nDialogMessageColor = preference.getmDialogMessageColor();
            int nDialogGravity = preference.getmDialogMessageGravity();
            if (tvDialogMessage != null) {
                tvDialogMessage.setTextColor(nDialogMessageColor);
                // A gravity of 0, which is the preference's default, leaves the layout's own
                // gravity in place.
                if (nDialogGravity > 0)
                    tvDialogMessage.setGravity(nDialogGravity);
                // A null message keeps whatever text the layout defines.
                if (strDialogMessage != null)
                    tvDialogMessage.setText(strDialogMessage);
            }

            mMaxValue = preference.getMax();
            mMinValue = preference.getMin();
            // The starting value is the preference's mDefault, which the settings screen sets to
            // the stored volume.
            mValue = preference.getDefault();

            mbShowEntryString = preference.getShowEntryString();
            mStrEntryStrings = preference.getEntryArray();
            mStrValueStrings = preference.getValueArray();
            mbMinSecShow = preference.getMinSecShow();
            mStrSuffix = preference.getSuffix();
            mStrMinUnit = preference.getMinUnitText();
            mStrSecUnit = preference.getSecUnitText();

            seekBar = (SeekBar) dialogLayout.findViewById(R.id.seekbar);
            mTv_ValueText = (TextView) dialogLayout.findViewById(R.id.seekbar_value);
            if (mTv_ValueText != null) {
                mTv_ValueText.setGravity(Gravity.CENTER_HORIZONTAL);
                mTv_ValueText.setTextSize(32);
                if (seekBar != null) {
                    // The bar covers max minus min; for example, min 5, max 30 and value 10 give a
                    // bar max of 25 and progress 5.
                    seekBar.setMax(mMaxValue - mMinValue);
                    seekBar.setProgress(mValue - mMinValue);
                }
                // The initial text is drawn here because setProgress ran before the listener was
                // attached, so no progress callback fires for the starting value.
                DisplayUpdate();
            }
            if (seekBar != null)
                seekBar.setOnSeekBarChangeListener(MySeekbarChangeListner);
            builder.setView(dialogLayout);
        }
        super.onPrepareDialogBuilder(builder);
    }

    /**
     * Both the user's drags and programmatic progress changes arrive here; only onProgressChanged
     * does any work.
     */
    public SeekBar.OnSeekBarChangeListener MySeekbarChangeListner = new SeekBar.OnSeekBarChangeListener() {

        public void onStopTrackingTouch(SeekBar seekBar) {}
        public void onStartTrackingTouch(SeekBar seekBar) {}
        // Adding the minimum back turns the offset into a real value; for example, progress 5 with
        // min 5 gives 10.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // 選択した値を表示
            mValue = progress + mMinValue;
            DisplayUpdate();
        }
    };

    /**
     * Builds the value text in one of three modes, tried in order: an entry label, a plain number
     * with suffix, or minutes and seconds.
     */
    void DisplayUpdate() {
        boolean bEntryDisp = false;
        String strEntryText = "";
        String strDisp;

        // Entry labels need the flag and both arrays; if any is missing, the code falls through to
        // the number or minute-second forms.
        if (mbShowEntryString && (mStrEntryStrings != null) && (mStrValueStrings != null)) {
            for (int j = 0; j < mStrValueStrings.length; j++) {
                // Each value string is parsed with Integer.parseInt, so a non-numeric entry throws
                // NumberFormatException; the matching label is taken from the same index in the
                // entries array.
                if (Integer.parseInt(mStrValueStrings[j]) == mValue) {
                    bEntryDisp = true;
                    strEntryText = mStrEntryStrings[j];
                    break;
                }
            }
            // For example, values {"0","1"} with entries {"Off","On"} and mValue 1 show "On"; a
            // value with no match, such as 2, shows "2" plus the suffix.
            if (bEntryDisp)
            {
                if (mTv_ValueText != null)
                    mTv_ValueText.setText(strEntryText);
            }
            else {
                strDisp = String.valueOf(mValue);
                if (mTv_ValueText != null) {
                    if (mStrSuffix != null)
                        strDisp = strDisp.concat(mStrSuffix);
                    mTv_ValueText.setText(strDisp);
                }
            }

        } else if (! mbMinSecShow ) {
            // With a suffix of "%", a value of 40 shows as "40%"; a null suffix shows the bare
            // number.
            String strValue = String.valueOf(mValue);
            if (mTv_ValueText != null) {
                if (mStrSuffix != null)
                    strValue = strValue.concat(mStrSuffix);
                mTv_ValueText.setText(strValue);
            }
        } else {
            // Integer division splits the seconds; for example, 125 gives 2 minutes and 5 seconds,
            // shown as 2'5" with the default units.
            int nMin = mValue / 60;
            int nSec = mValue - (nMin * 60);
            String strMinSec;
            // Under one minute, the minute part is dropped, so 45 shows as 45".
            if (nMin > 0) {
                strMinSec = String.valueOf(nMin) + mStrMinUnit + String.valueOf(nSec) + mStrSecUnit;
            } else {
                strMinSec =  String.valueOf(nSec) + mStrSecUnit;
            }
            if (mTv_ValueText != null)
                mTv_ValueText.setText(strMinSec);
        }
    }
}
