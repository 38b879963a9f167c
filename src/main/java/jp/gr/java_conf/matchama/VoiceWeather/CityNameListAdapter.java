package jp.gr.java_conf.matchama.VoiceWeather;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Renders each city as two text lines. getView is overridden, so the resource id given to the
 * constructor is not used for these rows.
 */
public class CityNameListAdapter extends ArrayAdapter<VoiceWeatherLib.CityNameListClass> {
    Context mContext;
    public CityNameListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.mContext = context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only a null convertView gets a new inflated layout,
        // which has no parent attached.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.layout_citynamelist, null);
        }
        //表示するデータの取り出し
        VoiceWeatherLib.CityNameListClass cityName = this.getItem(position);
        //取り出したデータを表示
        TextView tv_CityName = (TextView)convertView.findViewById(R.id.tv_CityName);
        // Either TextView may be missing from the layout; a missing one is skipped rather than
        // failing.
        if (tv_CityName != null) {
            tv_CityName.setText(cityName.getCityName());
        }
        TextView tv_LatLon = (TextView)convertView.findViewById(R.id.tv_LatLon);
        if (tv_LatLon != null) {
            // Formats the coordinates as "[lat , lon]", so latitude 35.6 and longitude 139.7 show
            // as "[35.6 , 139.7]".
            tv_LatLon.setText("[" + cityName.getLat() + " , " + cityName.getLon() + "]");
        }
        return convertView;
    }

}
