package jp.gr.java_conf.matchama.VoiceWeather;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * List preference for the schedule type. Its dialog, ImageListDialogFragment, shows each type with
 * its icon; CustomDialogLib opens it. No SummaryProvider is set, since the screen sets the summary.
 */
public class ImageListDialogPreference extends ListPreference {

    public ImageListDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
