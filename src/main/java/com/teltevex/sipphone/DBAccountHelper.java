/*
 * Stores SIP account settings in the accounts table of XymphonyAccounts.db, looked up by
 * account_number. newAccount inserts or updates by that number, getAccountsData reads one account
 * into a seven-slot array, and deleteAccount blanks an account's fields but keeps its row. Because
 * the row remains, numberOfRows and accountDefined still count a blanked account. These three
 * methods close the database before returning.
 */
package com.teltevex.sipphone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class DBAccountHelper extends SQLiteOpenHelper
{

		/**
		 * These names match the create statement in onCreate, and the getters look up columns by
		 * them, so a rename must change both.
		 */
		public static final String	ACCOUNT_TABLE_NAME				= "accounts";
		public static final String	ACCOUNT_COLUMN_ID				= "id";
		public static final String	ACCOUNT_COLUMN_ACCOUNT_NUMBER	= "account_number";
		public static final String	ACCOUNT_COLUMN_ACCOUNT			= "account";
		public static final String	ACCOUNT_COLUMN_AUTH_ID			= "auth_id";
		public static final String	ACCOUNT_COLUMN_XYMPHONY_IP  	= "xymphony_ip";
		public static final String	ACCOUNT_COLUMN_XYMPHONY_LAN_IP 	= "xymphony_lan_ip";
		public static final String	ACCOUNT_COLUMN_XYMPHONY_PORT  	= "xymphony_port";
		public static final String	ACCOUNT_COLUMN_ACCESS_CODE  	= "access_code";
		public static final String	ACCOUNT_COLUMN_PASSWORD  		= "password";

		public static final String	DATABASE_NAME	= "XymphonyAccounts.db";

		private HashMap		hp;

		public DBAccountHelper(Context context)
		{
			// This is schema version 1 with the default cursor factory; raising the version runs
			// onUpgrade.
			super( context, DATABASE_NAME , null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Only id is a key, so the schema allows repeated account_number values; newAccount's
			// lookup is what keeps numbers unique.
			db.execSQL( "create table accounts(id integer primary key, account_number text,account text,auth_id text,xymphony_ip text,xymphony_lan_ip text,xymphony_port text,access_code text,password text)" );

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Every stored account is lost on upgrade.
			db.execSQL( "DROP TABLE IF EXISTS accounts" );
			onCreate( db );
		}

		/**
		 * Number of rows in the database
		 * 
		 * @return Number of rows in the database
		 */
		public int numberOfRows()
		{
			SQLiteDatabase db = this.getReadableDatabase();
			int numRows = (int)DatabaseUtils.queryNumEntries( db, ACCOUNT_TABLE_NAME );
			return numRows;
		}

		/**
		 * Check if the account is already defined in the database
		 * 
		 * @param account
		 *            account number to check
		 * @return true if the account is defined
		 */
		public boolean accountDefined( String account )
		{
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor res = db.rawQuery( "select * from accounts where account_number=?", new String[]
			                              {account} );

			// A row blanked by deleteAccount still matches, so this stays true after deletion.
			boolean defined = res.getCount() > 0;
			res.close();
			return defined;
		}

		public boolean newAccount( String accessCode, String xymphonyip, String a_xymphonyip, String xymphonyport, String account, String uid, String password )
		{
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues contentValues = new ContentValues();

			// accessCode is the lookup key and goes into account_number; uid goes into auth_id,
			// and a_xymphonyip goes into the LAN address column.
			contentValues.put( ACCOUNT_COLUMN_ACCOUNT_NUMBER, accessCode );
			contentValues.put( ACCOUNT_COLUMN_ACCOUNT, account );
			contentValues.put( ACCOUNT_COLUMN_AUTH_ID, uid );
			contentValues.put( ACCOUNT_COLUMN_XYMPHONY_IP, xymphonyip);
			contentValues.put( ACCOUNT_COLUMN_XYMPHONY_LAN_IP, a_xymphonyip);
			contentValues.put( ACCOUNT_COLUMN_XYMPHONY_PORT, xymphonyport);
			contentValues.put( ACCOUNT_COLUMN_PASSWORD, password);
			
			// check if account already stored
			Cursor res = db.rawQuery( "select * from accounts where account_number=?",  new String[]  { accessCode } );

			// With no match, the method inserts and returns true; with a match, it updates and
			// returns false. For example, saving "201" twice returns true and then false, leaving
			// one row with the second call's values.
			if( res.getCount() <= 0 )
			{
				res.close();
				db.insert( ACCOUNT_TABLE_NAME, null, contentValues );
				db.close();
				return true;
			}
			else
			{ // need to update the account

				// Every row with that number gets all seven fields set above.
				db.update( ACCOUNT_TABLE_NAME, contentValues, "account_number = ? ", new String[] { accessCode } );
				db.close();
				res.close();
				return false;
			}

		}
		/**
		 * Get the account identified by its account number
		 * 
		 * @param accessCode
		 *            account number of the account
		 * @return an array holding the account number, xymphony ip, xymphony
		 *         lan ip, auth id, password, account and xymphony port, or
		 *         null entries if the account is not found
		 */
		public String[] getAccountsData( String accessCode )
		{
			String[] array_data = new String[7];
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor res = db.rawQuery( "SELECT * FROM accounts WHERE account_number=?", new String[]
			                              {accessCode} );
			// On an empty result, moveToFirst just returns false and the count check skips the
			// reads. Only the first matching row is read.
			res.moveToFirst();
			if( res.getCount() > 0 )
			{
				array_data[0] = res.getString( res.getColumnIndex( ACCOUNT_COLUMN_ACCOUNT_NUMBER ) );
				array_data[1] = res.getString( res.getColumnIndex( ACCOUNT_COLUMN_XYMPHONY_IP ) );
				array_data[2] = res.getString( res.getColumnIndex( ACCOUNT_COLUMN_XYMPHONY_LAN_IP ) );
				array_data[3] = res.getString( res.getColumnIndex( ACCOUNT_COLUMN_AUTH_ID ) );
				array_data[4] = res.getString( res.getColumnIndex( ACCOUNT_COLUMN_PASSWORD ) );
				array_data[5] = res.getString( res.getColumnIndex( ACCOUNT_COLUMN_ACCOUNT ) );
				array_data[6] = res.getString( res.getColumnIndex( ACCOUNT_COLUMN_XYMPHONY_PORT ) );
			}
			res.close();
			db.close();

			// An unknown number gives seven nulls, while an account blanked by deleteAccount gives
			// its number followed by six empty strings.
			return array_data;
		}
		
	
		public boolean deleteAccount( String accessCode )
		{
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			
			// The number is written back unchanged so the row can still be found by it. The other
			// six fields become empty strings.
			contentValues.put( ACCOUNT_COLUMN_ACCOUNT_NUMBER, accessCode );
			contentValues.put( ACCOUNT_COLUMN_XYMPHONY_IP, "");
			contentValues.put( ACCOUNT_COLUMN_XYMPHONY_LAN_IP,"");
			contentValues.put( ACCOUNT_COLUMN_XYMPHONY_PORT, "");
			contentValues.put( ACCOUNT_COLUMN_AUTH_ID, "");
			contentValues.put( ACCOUNT_COLUMN_PASSWORD,"");
			contentValues.put( ACCOUNT_COLUMN_ACCOUNT, "");
			
			Cursor res = db.rawQuery( "select * from accounts where account_number=?", new String[]
			                              {accessCode} );
			int count = res.getCount();
			res.close();

			if( count > 0 )
			{
				db.update( ACCOUNT_TABLE_NAME, contentValues, "account_number = ? ", new String[] { accessCode } );
				db.close();
				return true;
			}
			else
			{
				db.close();
				return false;
			}
		}
		
}
