package com.teltevex.sipphone;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class CallService extends IntentService
{

	public interface CallCallbacks
	{
		public void updateRegistration( long regStatus, boolean isRegistered );
		public void updateClient( String data );
	}

	private final IBinder mBinder = new LocalBinder();
	static CallCallbacks activity;

	public class LocalBinder extends Binder
	{
		public CallService getServiceInstance()
		{
			return CallService.this;
		}
	}

	/**
	 * The name argument is ignored. The worker thread is always named "Call Service".
	 */
	public CallService( String name )
	{
		super( "Call Service" );
	}

	public CallService()
	{
		super( "Call Service" );
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return this.mBinder;
	}

	public void registerClient( Activity a )
	{
		// The activity is kept in a static field, so the last one registered is shared by all
		// instances.
		activity = (CallCallbacks)a;
	}

	public static boolean mRunning;
	static NotificationManager notificationManager;

	public static boolean isRunning()
	{
		return mRunning;
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public void onCreate()
	{
		super.onCreate();

		// Each new instance starts not running. Only the first onStartCommand afterwards sets the
		// flag.
		mRunning = false;
	}

	/**
	 * Every start returns START_STICKY. Later starts do not go to IntentService, whose worker
	 * would stop the service after onHandleIntent.
	 */
	public int onStartCommand( Intent intent, int flags, int startId )
	{

		if( mRunning == false )
		{
			mRunning = true;
			return START_STICKY;
		}
		else
		{
			return START_STICKY;
		}
	}

	/**
	 * regMsg is ignored. It posts a notification with the header, ticker message and icon under
	 * NOTIFY_ID, replacing any earlier one with that id. notificationManager must be non-null
	 * here.
	 */
	public static void setNotificationIcon( String headerStr, String tickerMsg,
	                                        int statusIconResourceId, String regMsg )
	{
		Notification not = CallService.buildForegroundNotification( headerStr, tickerMsg, statusIconResourceId );
		notificationManager.notify( NOTIFY_ID, not );
	}

	/** Notification Service ID */
	public static final int		NOTIFY_ID		= 111313;

	/**
	 * Build foreground notification used to display service "always running"
	 * notification in background
	 * 
	 * @param headerStr
	 *            String to be set as the content text
	 * @param tickerMsg
	 *            String to be shown in the expanded text style
	 * @param statusIconResourceId
	 *            Icon to be display in header area
	 * @return Notification instance
	 */
	private static Notification buildForegroundNotification( String headerStr, String tickerMsg,
	                                                         int statusIconResourceId )
	{
		String title = "";
		// The title stays empty when SipPhone has no context.
		if( SipPhone.getContext() != null )
		{
			title = SipPhone.getContext()
			                .getString( R.string.notify_title );
		}

		// Build Intent
		Intent intent = new Intent( SipPhone.getContext(), SipPhone.class );
		intent.putExtra( "From", "notifyForegroundRegistrationService" );
		intent.putExtra( "MissedCall", "noMissedCall" );
		// CLEAR_TOP with SINGLE_TOP brings an existing SipPhone forward and hands it this intent
		// instead of stacking a new instance.
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |
		                Intent.FLAG_ACTIVITY_SINGLE_TOP );
		// Request code 0 with FLAG_UPDATE_CURRENT means every build reuses one PendingIntent and
		// overwrites its extras.
		PendingIntent pendingIntent = PendingIntent
		                .getActivity( SipPhone.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );

		NotificationCompat.Builder notBuilder = new NotificationCompat.Builder( SipPhone.getContext() );
		// The notification is ongoing and not auto-cancelled, so swiping or tapping does not
		// remove it.
		notBuilder.setOngoing( true )
		          .setContentTitle( title )
		          .setSmallIcon( R.drawable.logo_mini_online )
		          .setLargeIcon(
		                        BitmapFactory
		                                        .decodeResource(
		                                                        SipPhone.getContext()
		                                                                        .getResources(),
		                                                        statusIconResourceId ) )
		          .setContentText( headerStr )
		          .setStyle( new NotificationCompat.BigTextStyle()
		          .bigText( tickerMsg ) )
		          .setAutoCancel( false )

		          .setContentIntent( pendingIntent );

		return notBuilder.build();
	}
	
	
	private synchronized void  startAV(String origin,String destination,String profileName,String callerId,String accountCode, boolean isIncoming,String callId)
	{
				Intent i = new Intent( this, ScreenCall.class );
				i.putExtra( "is_incoming", isIncoming );
				i.putExtra( "dialedNumber", origin );
				i.putExtra( "contactName", profileName );
				i.putExtra( "AccountAccessCode", callerId);
				i.putExtra( "AccountCode", accountCode );
				i.putExtra( "caller_id", callerId );
				// callId must be a decimal integer string. Anything else throws
				// NumberFormatException before the call screen starts.
				i.putExtra( "call_id", Integer.parseInt(callId) );
				i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				startActivity( i );
	
	}
	
	public void startMyCall(String origin,String destination,String profileName,String accountAccessCode)
	{

	}

}
