/*
 * Keeps BLF entries, each a display name and phone number under an integer id, in the BLF table of
 * XymphonyBLF.db. Callers add rows with insertBLF, list ids with getAllBLF, and read a row by id
 * with getData or getBLFData. deleteBLF removes rows by name and number, as BLFListViewFragment
 * does from its context menu.
 */
package com.teltevex.sipphone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class DBBLFHelper extends SQLiteOpenHelper
{

		public static final String	BLF_TABLE_NAME				= "BLF";
		public static final String	BLF_COLUMN_ID				= "id";
		public static final String	BLF_COLUMN_DISPLAY_NAME  	= "display_name";
		public static final String	BLF_COLUMN_PHONE  	= "phone_number";

		public static final String	DATABASE_NAME	= "XymphonyBLF.db";

		private HashMap		hp;

		public DBBLFHelper(Context context)
		{
			super( context, DATABASE_NAME , null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// No unique constraint exists, so the same name and number can be stored several
			// times.
			db.execSQL( "create table BLF(id integer primary key, display_name text,phone_number text)" );

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Upgrading deletes all entries.
			db.execSQL( "DROP TABLE IF EXISTS BLF" );
			onCreate( db );
		}


		public boolean insertBLF( String name, String phone)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put( BLF_COLUMN_DISPLAY_NAME, name );
			contentValues.put( BLF_COLUMN_PHONE, phone );

			db.insert( BLF_TABLE_NAME, null, contentValues );

			// Returns true whatever db.insert reports.
			return true;
		}

		public Cursor getData( int id )
		{
			SQLiteDatabase db = this.getReadableDatabase();
			// The returned cursor is open and positioned before its first row; the caller must
			// move it and close it.
			Cursor res = db.rawQuery( "select * from BLF where id=" + id + "", null );
			return res;
		}

		/**
		 * Get the BLF entry identified by the id
		 * 
		 * @param id
		 *            id of the entry
		 * @return an array holding the id, display name and phone number of
		 *         the entry, or null entries if it is not found
		 */
		public String[] getBLFData( int id )
		{
			// Slots [0] id, [1] name and [2] phone are filled, [3] and [4] always stay null, and
			// all five are null for an unknown id.
			String[] array_data = new String[5];
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor res = db.rawQuery( "SELECT * FROM BLF WHERE id=?", new String[]
			                              {String.valueOf( id )} );
			if( res.getCount() > 0 )
			{
				res.moveToFirst();
				array_data[0] = res.getString( res.getColumnIndex( BLF_COLUMN_ID ) );
				array_data[1] = res.getString( res.getColumnIndex( BLF_COLUMN_DISPLAY_NAME ) );
				array_data[2] = res.getString( res.getColumnIndex( BLF_COLUMN_PHONE ) );
			}
			res.close();

			return array_data;
		}

		public int numberOfRows()
		{
			SQLiteDatabase db = this.getReadableDatabase();
			int numRows = (int)DatabaseUtils.queryNumEntries( db, BLF_TABLE_NAME );
			return numRows;
		}
		
		public int[] getAllBLF()
		{
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor res = db.rawQuery( "select * from BLF", null );
			// The array is sized from the row count. An empty table gives a zero-length array,
			// because moveToFirst fails and isAfterLast is true, so the loop is skipped.
			int[] array_id = new int[res.getCount()];
			int i = 0;
			res.moveToFirst();

			while( res.isAfterLast() == false )
			{
				array_id[i] = res.getInt( res.getColumnIndex( BLF_COLUMN_ID ) );
				i++;
				res.moveToNext();
			}
			res.close();
			return array_id;
		}
		
		public boolean deleteBLF( String displayName,String phone)
		{
			SQLiteDatabase db = this.getReadableDatabase();

			// Deletes every row matching both values and returns true even when none matched.
			db.delete( BLF_TABLE_NAME,"display_name=? and phone_number=?", new String[]{displayName,phone});
			
			return true;
		}

}
