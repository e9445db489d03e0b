/*
 * When boot completes, starts the SipPhone activity unless the "startInBoot" preference in
 * "sipPhoneSettings" is false. A missing preference counts as true.
 */
package com.teltevex.sipphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BroadcastReceiverOnBootComplete extends BroadcastReceiver
{
    private SharedPreferences loginPreferences;
    private boolean startInBoot;
    @Override
    public void onReceive(Context context, Intent intent)
    {      
    	
    	  loginPreferences = context.getSharedPreferences( "sipPhoneSettings",Context.MODE_PRIVATE);
    	  
    	  startInBoot =  loginPreferences.getBoolean("startInBoot", true);
    	
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED) && startInBoot)
        {
            Intent i = new Intent(context, SipPhone.class);
            // A receiver context is not an activity, so the started activity needs its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
