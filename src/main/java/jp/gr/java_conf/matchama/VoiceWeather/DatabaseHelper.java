/*
 * Installs a prebuilt city and country SQLite database. createDatabase first checks whether the
 * file on disk opens and carries DBVERSION. If it does not, the stale file is deleted, the bundled
 * city.db is copied from assets over the database path, and the copy is stamped with DBVERSION.
 * The schema comes entirely from that asset, so onCreate and onUpgrade are empty, and
 * createDatabase must run before the tables are queried.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper{
    static final String DBNAME = "city.db";
    private File mDatabasePath;

    /**
     * Compared with the user_version of the file on disk. Raising this number makes the next
     * createDatabase delete the old file and copy the asset again.
     */
    static final int DBVERSION = 2;
    /****************************************************************
     国名テーブル：CountryTable
     *****************************************************************/
    static final String TABLENAME_COUNTRY = "CountryTable";
    // 国名テーブルの国コードのカラム名
    static final String COL_COUNTRYCODE = "CountryCode";
    // 国名テーブルの国名のカラム名
    static final String COL_COUNTRYNAME = "CountryName";
    // 国名テーブルの国名(JPのカラム名
    static final String COL_COUNTRYNAMEJP = "CountryNameJP";

    /****************************************************************
     都市テーブル：CityTable
     *****************************************************************/
    static final String TABLENAME_CITY = "CityTable";
    // 都市テーブルの都市名のカラム名
    static final String COL_CITYNAME = "CityName";
    // 都市テーブルのIDのカラム名
    static final String COL_CITYID = "CityId";
    // 都市テーブルの緯度のカラム名
    static final String COL_LAT = "Lat";
    // 都市テーブルの経度のカラム名
    static final String COL_LON = "Lon";

    // コンテキスト
    private Context mContext;

    public DatabaseHelper(Context context) {
        super(context, DBNAME, null, DBVERSION);
        this.mContext = context;
        // Resolved once, in the app's private databases directory; every open, delete and copy
        // uses this path.
        mDatabasePath = this.mContext.getDatabasePath(DBNAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Does nothing if a file at the current version already exists.
     */
    public void createDatabase() throws IOException {
        boolean dbExist = CheckDatabaseExist();
        if (!dbExist) {
            // Opening through the helper first creates the databases directory and an empty file,
            // so the copy has somewhere to write.
            SQLiteDatabase db = this.getReadableDatabase();
            db.close();

            // assets フォルダにある city.db ファイルを
            // /data/data/パッケージ名/databases/city.db　へコピーする
            try {
                // Overwrites that empty file with the asset.
                copyDatabaseFromAsset();
                String databasepath = mDatabasePath.getAbsolutePath();

                SQLiteDatabase checkdb = null;
                try {
                    // If the copy cannot be opened, its version is never set, so the next call
                    // deletes it and copies again.
                    checkdb = SQLiteDatabase.openDatabase(databasepath, null, SQLiteDatabase.OPEN_READWRITE);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                if (checkdb != null) {
                    // Stamps the copy with DBVERSION whatever version the asset itself carries, so
                    // the next check accepts it.
                    checkdb.setVersion(DBVERSION);
                    checkdb.close();
                }
            } catch (IOException e) {
                // A failed copy is turned into an Error, so callers cannot catch it as an
                // IOException.
                throw new Error("Error copying database");
            }
        }
    }

    // すでにデータベースを操作していないかチェックする
    // データベースフの有無だけで判断すると変なのが混ざったフｧイルでエラーになる
    private boolean CheckDatabaseExist() {
        String databasepath = mDatabasePath.getAbsolutePath();

        SQLiteDatabase alreadyCheckDB = null;

        try {
            // Opening read-only checks that the file is a readable database, not just that it
            // exists. A missing or corrupt file throws, and the method returns false.
            alreadyCheckDB = SQLiteDatabase.openDatabase(databasepath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            // データーベースはまだ存在していない
        }

        if(alreadyCheckDB != null) {
            // For example, with DBVERSION 2 a file at version 1 is closed, deleted and reported as
            // missing, which makes createDatabase copy it again. A file at version 2 is kept.
            if(alreadyCheckDB.getVersion() == DBVERSION) {
                alreadyCheckDB.close();
                return true;
            }else{
                //現在のバージョンと異なれば違うので一度探索用に開いていたDBを閉じて保存されているDBファイルを削除する
                alreadyCheckDB.close();
                File removeDatabaseFile = new File(databasepath);
                removeDatabaseFile.delete();
                return false;
            }
        }else {
            return false;
        }
    }

    // assets フォルダにある city.db ファイルをデータベースファイルとして出力する
    private void copyDatabaseFromAsset() throws IOException {
        // Both streams are closed whether the copy succeeds or fails.
        try (InputStream fromAsset = mContext.getAssets().open(DBNAME); //assets からの入力ストリーム
             OutputStream intoDB = new FileOutputStream(mDatabasePath)) { // DB ファイルへの出力ストリーム

            byte[] buffer = new byte[10224];
            int bytesRead = 0;
            // assets から DB への書き込み
            while (true) {
                // read returns -1 at the end of the asset, which ends the loop. Only the bytesRead
                // filled bytes of each chunk are written, so the last partial buffer copies
                // correctly.
                bytesRead = fromAsset.read(buffer);
                if (bytesRead <= 0)
                    break;

                intoDB.write(buffer, 0, bytesRead);
            }
            // Pushes any buffered bytes to the file before the resources close.
            intoDB.flush();
        }
    }
}
