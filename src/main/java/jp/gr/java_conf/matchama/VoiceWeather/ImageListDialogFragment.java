/*
 * onPrepareDialogBuilder loads the type arrays, checks the row of the preference's current value
 * and installs a list whose rows get their icons from Activity_TimerScheduleList.GetScheduleIcon.
 * A row tap records its index, reports a positive result to the base class and dismisses. The base
 * class then calls onDialogClosed, which maps the index back to a value and passes it to the
 * preference's change listener before storing it.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * Dialog for ImageListDialogPreference: the schedule types of R.array.pref_List_ScheduleType_*,
 * each with the icon the schedule list shows for it, as a single-choice list. A tap selects the
 * type and closes the dialog.
 */
public class ImageListDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * getView reads mStrValues at each entry's position, so the values array needs at least as
     * many items as the entries array.
     */
    private String[] mStrEntries;
    private String[] mStrValues;
    /**
     * Stays -1 until a row is tapped, so closing the dialog without a tap saves nothing.
     */
    private int mClickedIndex = -1;

    // フラグメント作成用のファクトリメソッド
    public static ImageListDialogFragment newInstance(final String key) {
        // ARG_KEY is how PreferenceDialogFragmentCompat finds its preference again, also after the
        // fragment is recreated.
        final ImageListDialogFragment fragment = new ImageListDialogFragment();
        final Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    // Preferenceを取得する(Helper)
    private ImageListDialogPreference getImageListDialogPreference() {
        // The cast holds only when this fragment was opened for an ImageListDialogPreference.
        return (ImageListDialogPreference) getPreference();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        final Context context = requireContext();
        mStrEntries = getResources().getStringArray(R.array.pref_List_ScheduleType_Entries);
        mStrValues = getResources().getStringArray(R.array.pref_List_ScheduleType_Values);

        // 現在値の項目にチェックを付ける
        String strValue = getImageListDialogPreference().getValue();
        // Stays -1 when the stored value matches no type, and -1 makes the list open with no row
        // checked.
        int nChecked = -1;
        for (int i = 0; i < mStrValues.length; i++) {
            if (mStrValues[i].equals(strValue)) {
                nChecked = i;
                break;
            }
        }

        // アイコン付きの行 (チェック付きテキストの左にタイプのアイコン)
        final int nIconSize = (int) (32 * context.getResources().getDisplayMetrics().density);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, mStrEntries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses simple_list_item_single_choice, whose root is a
                // CheckedTextView, so the cast to TextView holds.
                TextView tv = (TextView) super.getView(position, convertView, parent);
                // Each value must be an integer string, since parseInt throws
                // NumberFormatException on anything else.
                int nType = Integer.parseInt(mStrValues[position]);
                Drawable icon = ContextCompat.getDrawable(context, Activity_TimerScheduleList.GetScheduleIcon(context, nType, true));
                // A compound drawable is drawn at its bounds, so they must be set first; a null
                // icon leaves the row without one.
                if (icon != null) {
                    icon.setBounds(0, 0, nIconSize, nIconSize);
                }
                tv.setCompoundDrawablesRelative(icon, null, null, null);
                tv.setCompoundDrawablePadding(nIconSize / 4);
                return tv;
            }
        };

        // 選んだら決定扱いで閉じる (OKボタンは置かない)
        builder.setSingleChoiceItems(adapter, nChecked, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mClickedIndex = which;
                // Forwarding BUTTON_POSITIVE to the base class records a positive result, so the
                // dismiss below leads to onDialogClosed(true).
                ImageListDialogFragment.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        // Clears the OK button the base class sets up, leaving a row tap as the only way to
        // confirm.
        builder.setPositiveButton(null, null);
    }

    // ユーザーがダイアログを操作した際に呼び出されるコールバック
    @Override
    public void onDialogClosed(boolean positiveResult) {
        // A back press or an outside tap closes with positiveResult false; either condition
        // failing leaves the value as it was.
        if (positiveResult && (mClickedIndex >= 0)) {
            final ImageListDialogPreference pref = getImageListDialogPreference();
            String value = mStrValues[mClickedIndex];
            // リスナ(設定画面)が種類の保存と画面の切替を行う
            if (pref.callChangeListener(value)) {
                // Stored only when the listener accepts the value; a false return keeps the old
                // value.
                pref.setValue(value);
            }
        }
    }
}
