/*
 * Shows a blocking progress dialog from layout_progressfragment, with an optional title and
 * message that are passed in as fragment arguments. onCreateDialog builds the Dialog once and
 * caches it in mProgressDialog until onDestroy, and getDialog returns that same cached object. The
 * show, showNow and dismiss overrides keep a flag that isShowing reports.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class ProgressFragment extends DialogFragment {
    final String DEF_PARAM_TTILE = "title";
    final String DEF_PARAM_MESSAGE = "message";
    private Dialog mProgressDialog = null;
    private boolean bShowing = false;

    /**
     * This is an instance method: it returns a separate new fragment whose arguments hold the
     * title and message, so that fragment must be the one that is shown.
     */
    public ProgressFragment newInstance(final String strTitle, final String strMessage) {
        ProgressFragment fragment = new ProgressFragment();

        // パラメータの保存
        Bundle args = new Bundle();
        // Keeping the values in the arguments bundle lets them survive the fragment being
        // recreated, for example on rotation.
        args.putString(DEF_PARAM_TTILE, strTitle);
        args.putString(DEF_PARAM_MESSAGE, strMessage);
        fragment.setArguments(args);
        bShowing = false;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        String strTitle = "";
        String strMessage = "";
        TextView txTitle;
        TextView txMessage;

        // Once a dialog is built, later calls return it unchanged and ignore new arguments until
        // onDestroy clears the cache.
        if (mProgressDialog != null)
            return mProgressDialog;

        // パラメータの復元
        if (getArguments() != null) {
            // Both values are trimmed, so a title made only of spaces is hidden like an empty one.
            // A null part reads as empty.
            strTitle = getArguments().getString(DEF_PARAM_TTILE, "").trim();
            strMessage = getArguments().getString(DEF_PARAM_MESSAGE, "").trim();
        }

        mProgressDialog = new Dialog(getActivity());
        mProgressDialog.setContentView(R.layout.layout_progressfragment);

        // タイトル部分の表示設定
        txTitle = (TextView)mProgressDialog.findViewById(R.id.title);
        txMessage = (TextView)mProgressDialog.findViewById(R.id.message);
        // An empty text makes the view GONE, so it takes no space; with both parts empty only the
        // rest of the layout shows.
        if (strTitle.equalsIgnoreCase("")) {
            txTitle.setVisibility(View.GONE);
        } else {
            txTitle.setVisibility(View.VISIBLE);
            txTitle.setText(strTitle);
        }
        // メッセージ部分の表示設定
        if (strMessage.equalsIgnoreCase("")) {
            txMessage.setVisibility(View.GONE);
        } else {
            txMessage.setVisibility(View.VISIBLE);
            txMessage.setText(strMessage);
        }
        // The back key and outside touches do not close it; only dismiss() does. The fragment's
        // flag is set, since DialogFragment applies it to the dialog after this returns.
        setCancelable(false);
        return mProgressDialog;
    }

    @Override
    public Dialog getDialog() {
        // The result from the base class is discarded; callers always get the cached dialog, which
        // is null before onCreateDialog and after onDestroy.
        super.getDialog();
        return mProgressDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the cache makes a recreated fragment build a fresh dialog instead of reusing
        // one tied to the old activity.
        mProgressDialog = null;
    }

    @Override
    public void showNow(FragmentManager manager, String tag) {
        // The flag is set before the base call, so isShowing is already true while the transaction
        // runs.
        bShowing = true;
        super.showNow(manager, tag);
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        bShowing = true;
        super.show(manager, tag);
    }

    @Override
    public void dismiss() {
        bShowing = false;
        super.dismiss();
    }

    /**
     * The result reflects only calls to show, showNow and dismiss, not whether the window is
     * actually visible.
     */
    public boolean isShowing() {return bShowing;}
}
