/*
 * Reports two audio settings based on the platform level and the device: a driver choice by SDK
 * version, and the output sample rate for voice calls.
 */
package com.teltevex.sipphone;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

public class AudioConfig
{
    public static int getSelectedAudioDriver()
    {
        // Returns 1 on API level 8 or lower and 0 on any newer level.
        return ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) ? 1 : 0;
    }

	public static int getNativeSampleRate(Activity context)
    {
        // get the nominal output sample rate
    	int sampleRate = AudioTrack.getNativeOutputSampleRate( AudioManager.STREAM_VOICE_CALL );

        String device = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();

        // From API 17, the AudioManager property replaces the AudioTrack reading; Integer.parseInt
        // throws NumberFormatException if the property is null or not a number.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            AudioManager outAudioManager = (AudioManager)context.getSystemService( Context.AUDIO_SERVICE );

            sampleRate = Integer.parseInt( outAudioManager.getProperty( AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE ) );
        }

        // the Samsung Galaxy Nexus is always run at 8000 Hz
        if( device.equalsIgnoreCase("samsung") && model.equalsIgnoreCase("Galaxy Nexus") )
        {
        	// This is set last, so it overrides both earlier readings.
        	sampleRate = 8000;
        }

        return sampleRate;
    }
}
