/*
 * A LinearLayout that announces its size. Whenever it is laid out with a width above zero, it
 * sends an in-package broadcast carrying its lltype value, so listeners can tell which layout
 * changed. The type comes from the app-namespace XML attribute lltype and defaults to 0.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;

public class CustomLinearLayout extends LinearLayout {
        Context mContext = null;
        /**
         * Read from the custom attribute lltype. It stays 0 when the view is created from code or
         * the attribute is absent.
         */
        int mllType = 0;
        private static final String androidns="http://schemas.android.com/apk/res/android";
        private static final String appattr = "http://schemas.android.com/apk/res-auto";
        public CustomLinearLayout(Context context) {
            super(context);
            mContext = context;
        }

        public CustomLinearLayout(Context context,AttributeSet attrs){
            super(context,attrs);
            mContext = context;
            // Reads from the res-auto namespace, so the attribute must be written as app:lltype in
            // the layout XML.
            mllType = attrs.getAttributeIntValue(appattr, "lltype",0);
        }

        public CustomLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            mContext = context;
            mllType = attrs.getAttributeIntValue(appattr, "lltype",0);
        }
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public CustomLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            mContext = context;
            mllType = attrs.getAttributeIntValue(appattr, "lltype",0);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // A zero width, such as a collapsed or not-yet-measured layout, sends nothing.
            // Otherwise every size change sends one broadcast.
            if(w > 0) {
                Intent intent = new Intent();
                // Limits delivery to receivers inside this app.
                intent.setPackage(mContext.getPackageName());
                intent.setAction("jp.gr.java_conf.matchama.VoiceWeather.EVENT_CUSTOMLINERLAYOUT_SIZECHANGED");
                intent.putExtra("PARAM_LINERLAYOUT_TYPE", mllType);
                mContext.sendBroadcast(intent);
            }
            super.onSizeChanged(w, h, oldw, oldh);
        }
}
