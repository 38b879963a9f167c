/*
 * Opens custom preference dialogs from a PreferenceFragmentCompat. Each method compares the given
 * key, ignoring case, against a list of keys it handles. If one matches and no fragment with that
 * tag is already showing, it creates the dialog for the preference's key, targets it back at the
 * calling fragment and shows it under that tag. The return value tells the caller whether a dialog
 * was opened.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class CustomDialogLib {
    /**
     * A null dialogKey returns false at once. dialogKeyList must not be null, because the loop
     * runs outside the try. Any exception while showing is logged and leaves the result false.
     */
    public static boolean DisplayImageListDialogFragment(PreferenceFragmentCompat preferences, Preference preference,String dialogKey,String[] dialogKeyList) {
        boolean IsDisplayDialog = false;
        if (dialogKey != null) {
            for (String dialogKeyBuffer : dialogKeyList) {
                if(dialogKey.equalsIgnoreCase(dialogKeyBuffer) == true) {
                    try {
                        FragmentActivity activity = preferences.getActivity();
                        // The tag lookup stops a second copy of the same dialog from opening while
                        // one is already on screen. A missing activity means the fragment is
                        // detached, so nothing is shown.
                        if ((activity != null) && (activity.getSupportFragmentManager().findFragmentByTag(dialogKeyBuffer) == null)) {
                            DialogFragment dialogFragment = null;
                            // A key match alone is not enough: the preference must be an
                            // ImageListDialogPreference, or no dialog is created and the method
                            // returns false.
                            if (preference instanceof ImageListDialogPreference) {
                                dialogFragment = ImageListDialogFragment.newInstance(preference.getKey());
                            }
                            if(dialogFragment != null) {
                                // Targeting the calling fragment lets the dialog report its result
                                // back to it.
                                dialogFragment.setTargetFragment(preferences, 0);
                                dialogFragment.show(preferences.getActivity().getSupportFragmentManager(), dialogKeyBuffer);
                                IsDisplayDialog = true;
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
        return IsDisplayDialog;
    }

    /**
     * Works the same way as the image-list method, but only for SeekBarDialogPreference instances.
     * It returns true only when a dialog was actually shown.
     */
    public static boolean DisplaySeekBarDialogFragment(PreferenceFragmentCompat preferences, Preference preference,String dialogKey,String[] dialogKeyList) {
        boolean IsDisplayDialog = false;
        if (dialogKey != null) {
            for (String dialogKeyBuffer : dialogKeyList) {
                if(dialogKey.equalsIgnoreCase(dialogKeyBuffer) == true) {
                    try {
                        FragmentActivity activity = preferences.getActivity();
                        if ((activity != null) && (activity.getSupportFragmentManager().findFragmentByTag(dialogKeyBuffer) == null)) {
                            DialogFragment dialogFragment = null;
                            if (preference instanceof SeekBarDialogPreference) {
                                dialogFragment = SeekBarDialogFragment.newInstance(preference.getKey());
                            }
                            if(dialogFragment != null) {
                                dialogFragment.setTargetFragment(preferences, 0);
                                dialogFragment.show(preferences.getActivity().getSupportFragmentManager(), dialogKeyBuffer);
                                IsDisplayDialog = true;
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
        return IsDisplayDialog;
    }
}
