/*
 * Stores favorite contacts, each a display name and phone number under an integer id, in the
 * favorites table of XymphonyFavorites.db. It works like DBBLFHelper: insertFavorite adds a row,
 * getAllFavorites returns the ids, getData and getFavoritesData read one row, and deleteFavorite
 * removes rows by name and number together.
 */
package com.teltevex.sipphone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class DBFavoriteHelper extends SQLiteOpenHelper
{

		public static final String	FAVORITES_TABLE_NAME				= "favorites";
		public static final String	FAVORITES_COLUMN_ID				= "id";
		public static final String	FAVORITES_COLUMN_DISPLAY_NAME   	= "display_name";
		public static final String	FAVORITES_COLUMN_PHONE  	= "phone_number";

		public static final String	DATABASE_NAME	= "XymphonyFavorites.db";

		private HashMap		hp;

		public DBFavoriteHelper(Context context)
		{
			super( context, DATABASE_NAME , null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Only id is a key, so duplicate favorites are allowed.
			db.execSQL( "create table favorites(id integer primary key, display_name text,phone_number text)" );

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Upgrading recreates the table empty, losing every favorite.
			db.execSQL( "DROP TABLE IF EXISTS favorites" );
			onCreate( db );
		}


		public boolean insertFavorite( String name, String phone)
		{
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put( FAVORITES_COLUMN_DISPLAY_NAME, name );
			contentValues.put( FAVORITES_COLUMN_PHONE, phone );

			// The insert result is not checked, so the method returns true regardless.
			db.insert( FAVORITES_TABLE_NAME, null, contentValues );

			return true;
		}

		public Cursor getData( int id )
		{
			SQLiteDatabase db = this.getReadableDatabase();
			// The caller owns the returned cursor and must move it off its before-first position
			// and close it.
			Cursor res = db.rawQuery( "select * from favorites where id=" + id + "", null );
			return res;
		}

		/**
		 * Get the favorite identified by the id
		 * 
		 * @param id
		 *            id of the favorite
		 * @return an array holding the id, display name and phone number of
		 *         the favorite, or null entries if it is not found
		 */
		public String[] getFavoritesData( int id )
		{
			// For example, a row stored as ("Desk", "204") with id 3 returns {"3", "Desk", "204",
			// null, null}. Slots 3 and 4 are never set.
			String[] array_data = new String[5];
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor res = db.rawQuery( "SELECT * FROM favorites WHERE id=?", new String[]
			                              {String.valueOf( id )} );
			if( res.getCount() > 0 )
			{
				res.moveToFirst();
				array_data[0] = res.getString( res.getColumnIndex( FAVORITES_COLUMN_ID ) );
				array_data[1] = res.getString( res.getColumnIndex( FAVORITES_COLUMN_DISPLAY_NAME ) );
				array_data[2] = res.getString( res.getColumnIndex( FAVORITES_COLUMN_PHONE ) );
			}
			res.close();

			return array_data;
		}

		public int numberOfRows()
		{
			SQLiteDatabase db = this.getReadableDatabase();
			int numRows = (int)DatabaseUtils.queryNumEntries( db, FAVORITES_TABLE_NAME );
			return numRows;
		}
		
		public int[] getAllFavorites()
		{
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor res = db.rawQuery( "select * from favorites", null );
			// For example, three favorites give a length-3 array filled in query order, and an
			// empty table gives a length-0 array.
			int[] array_id = new int[res.getCount()];
			int i = 0;
			res.moveToFirst();

			while( res.isAfterLast() == false )
			{
				array_id[i] = res.getInt( res.getColumnIndex( FAVORITES_COLUMN_ID ) );
				i++;
				res.moveToNext();
			}
			res.close();
			return array_id;
		}
		
		public boolean deleteFavorite( String displayName,String phone)
		{
			SQLiteDatabase db = this.getReadableDatabase();

			// Every duplicate matching both columns is removed, and the method returns true
			// whether or not any row was deleted.
			db.delete( FAVORITES_TABLE_NAME,"display_name=? and phone_number=?", new String[]{displayName,phone});
			
			return true;
		}

}
