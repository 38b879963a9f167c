package jp.gr.java_conf.matchama.VoiceWeather;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Reads the country and city lists from city.db, installed from assets by DatabaseHelper.
 */
public class DatabaseLib {

    // 国データ
    public static class CountryStruct {
        public String strCountyCode;
        public String strCountryName;
        public String strCountryNameJP;
    }

    // 都市データ (ID と緯度経度も DB から読んだ文字列のまま)
    public static class CityStruct {
        public String strCityName;
        public String strCityId;
        public String strLat;
        public String strLon;
    }

    /**
     * Fills arCountry with every country, sorted by the Japanese name when bJpLocale is true and
     * by the English name otherwise. Returns -1 on a database error, else the number of countries
     * (0 when there are none).
     */
    public static int GetCountryListFromDB(Context context, List<CountryStruct> arCountry, boolean bJpLocale) {
        String strSortColumn = bJpLocale ? DatabaseHelper.COL_COUNTRYNAMEJP : DatabaseHelper.COL_COUNTRYNAME;
        String strSql = "SELECT " + DatabaseHelper.COL_COUNTRYCODE + ", " + DatabaseHelper.COL_COUNTRYNAME + ", "
                + DatabaseHelper.COL_COUNTRYNAMEJP + " FROM " + DatabaseHelper.TABLENAME_COUNTRY
                + " ORDER BY " + strSortColumn;
        DatabaseHelper helper = new DatabaseHelper(context);
        try {
            // createDatabase は コピー失敗を Error で投げるので Throwable で受ける
            helper.createDatabase();
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.rawQuery(strSql, null);
            try {
                while (cursor.moveToNext()) {
                    CountryStruct country = new CountryStruct();
                    country.strCountyCode = cursor.getString(0);
                    country.strCountryName = cursor.getString(1);
                    country.strCountryNameJP = cursor.getString(2);
                    arCountry.add(country);
                }
            } finally {
                cursor.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        } finally {
            helper.close();
        }
        return arCountry.size();
    }

    /**
     * Fills arCity with the cities of one country code, sorted by name. Returns the number of
     * cities, or -1 on a database error.
     */
    public static int GetCityListFromDB(Context context, List<CityStruct> arCity, String strCountryCode) {
        String strSql = "SELECT " + DatabaseHelper.COL_CITYNAME + ", " + DatabaseHelper.COL_CITYID + ", "
                + DatabaseHelper.COL_LAT + ", " + DatabaseHelper.COL_LON + " FROM " + DatabaseHelper.TABLENAME_CITY
                + " WHERE " + DatabaseHelper.COL_COUNTRYCODE + " = ? ORDER BY " + DatabaseHelper.COL_CITYNAME;
        DatabaseHelper helper = new DatabaseHelper(context);
        try {
            helper.createDatabase();
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.rawQuery(strSql, new String[]{strCountryCode});
            try {
                while (cursor.moveToNext()) {
                    CityStruct city = new CityStruct();
                    city.strCityName = cursor.getString(0);
                    city.strCityId = cursor.getString(1);
                    // REAL の getString は有効桁 6 桁に丸められるので double で読む
                    city.strLat = String.valueOf(cursor.getDouble(2));
                    city.strLon = String.valueOf(cursor.getDouble(3));
                    arCity.add(city);
                }
            } finally {
                cursor.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        } finally {
            helper.close();
        }
        return arCity.size();
    }
}
