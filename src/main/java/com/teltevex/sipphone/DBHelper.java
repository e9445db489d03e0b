/*
 * Keeps a call-history log in one SQLite table of the app's private database and offers insert,
 * lookup, count and delete operations on it. Each method opens the database itself through the
 * helper, so callers need nothing beyond constructing it with a Context. Rows are identified by an
 * auto-assigned integer id that grows with insertion order. getAllRecents supplies the ids, and
 * getRecentsData turns each one into a row. Every column except the id is stored as text.
 */
package com.teltevex.sipphone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "XymphonyRecents.db";
    public static final String RECENTS_TABLE_NAME = "recents";
    public static final String RECENTS_COLUMN_ID = "id";
    public static final String RECENTS_COLUMN_DISPLAY_NAME = "display_name";
    public static final String RECENTS_COLUMN_PHONE = "phone_number";
    public static final String RECENTS_COLUMN_STATE = "call_state";
    public static final String RECENTS_COLUMN_DATE = "date";
    public static final String RECENTS_COLUMN_ACCOUNT = "account";

    private HashMap map;

    public DBHelper(Context context) {
        // Version 1; raising this number makes SQLiteOpenHelper call onUpgrade on existing
        // installs, which here discards all stored history.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because the id column is an integer primary key, SQLite assigns it on insert and it
        // increases with each new row, which is what lets deletePrevious treat low ids as old
        // entries.
        db.execSQL("create table " + RECENTS_TABLE_NAME +
                "("+RECENTS_COLUMN_ID+" integer primary key, "+RECENTS_COLUMN_DISPLAY_NAME+" text,"+RECENTS_COLUMN_PHONE+" text,"+RECENTS_COLUMN_STATE+" text,"+RECENTS_COLUMN_DATE+" text,"+RECENTS_COLUMN_ACCOUNT+" text)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop-and-recreate means any schema upgrade loses every saved recent rather than
        // migrating it.
        db.execSQL("DROP TABLE IF EXISTS recents");
        onCreate(db);
    }

    public boolean insertRecent  (String display_name, String phone_number, String call_state, String date, String account)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(RECENTS_COLUMN_DISPLAY_NAME, display_name);
        contentValues.put(RECENTS_COLUMN_PHONE, phone_number);
        contentValues.put(RECENTS_COLUMN_STATE, call_state);
        contentValues.put(RECENTS_COLUMN_DATE, date);
        contentValues.put(RECENTS_COLUMN_ACCOUNT, account);
        // The row id returned by insert is not checked; the method reports true in every case.
        db.insert(RECENTS_TABLE_NAME, null, contentValues);
        return true;
    }

    public Cursor getData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from recents where id="+id+"", null );
        return res;
    }

    public String[] getRecentsData(int id){
        // Six slots in column order: id, name, phone, state, date, account. When no row has this
        // id, every slot stays null.
        String[] returnData = new String[6];
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "SELECT * FROM recents " +
                "WHERE id=?", new String[]{String.valueOf(id)});
        if(res.getCount()>0) {
            res.moveToFirst();
            returnData[0] = res.getString(res.getColumnIndex(RECENTS_COLUMN_ID));
            returnData[1] = res.getString(res.getColumnIndex(RECENTS_COLUMN_DISPLAY_NAME));
            returnData[2] = res.getString(res.getColumnIndex(RECENTS_COLUMN_PHONE));
            returnData[3] = res.getString(res.getColumnIndex(RECENTS_COLUMN_STATE));
            returnData[4] = res.getString(res.getColumnIndex(RECENTS_COLUMN_DATE));
            returnData[5] = res.getString(res.getColumnIndex(RECENTS_COLUMN_ACCOUNT));
        }
        res.close();
        return returnData;
    }

    public int numberOfRows(){
        SQLiteDatabase db = this.getReadableDatabase();
        int NumOfRows = (int) DatabaseUtils.queryNumEntries(db, RECENTS_TABLE_NAME);
        return NumOfRows;
    }

    public boolean deletePrevious(int number){

        // Removes the `number` rows with the lowest ids, which are the oldest entries. For
        // example, with ids 1 to 50 and number 10, ids 1 to 10 are deleted. A number at or above
        // the row count empties the table.
        String query = "delete from " +RECENTS_TABLE_NAME+" where id in (select id from recents order by id LIMIT " + number + ");";
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL(query);


        return true;
    }

    public int[] getAllRecents() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from recents", null );
        // The array is sized from the row count, and ids come out in whatever order the unordered
        // query returns rows. On an empty table the loop never runs, so an empty array is
        // returned.
        int[] arrays = new int[res.getCount()];
        res.moveToFirst();
        int i = 0;
        while(!res.isAfterLast()) {
            arrays[i] = res.getInt(res.getColumnIndex(RECENTS_COLUMN_ID));
            i++;
            res.moveToNext();
        }
        res.close();
        return arrays;
    }
    
    public boolean deleteRecent(String _date) {
        SQLiteDatabase db = this.getReadableDatabase();
        String whereClause = RECENTS_COLUMN_DATE +"=?";
        String[] whereValues = {_date};
        // Matches the date text exactly, so every entry sharing that date string is removed
        // together.
        db.delete(RECENTS_TABLE_NAME, whereClause, whereValues);
        return true;
    }


    public boolean deleteAllRecents(){
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete(RECENTS_TABLE_NAME, null, null);
        return true;
    }

}
