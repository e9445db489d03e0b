package com.teltevex.sipphone;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This is the settings screen. Each control writes its value to the "sipPhoneSettings" preferences
 * at once, and most changes offer a restart to apply them.
 */
public class SettingsView extends Fragment{

	private boolean enhancedMicGain, useMobileData, touchTone, runInBg, startInBoot;
	private SharedPreferences loginPreferences;
	private SharedPreferences.Editor loginPrefsEditor;
	private String prefix;
	private int networkSettings, ringTonePosition, defaultRingtonePosition;
	private Uri defaultRingtoneUri;
	private Spinner ringToneSpinner;
	Context myContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate view
		View view = inflater.inflate(R.layout.settings_view, container, false);
		// get UI resources
		CheckBox runInBackgroundCheckBox = view.findViewById(R.id.runInBackgroundCheckBox);
		CheckBox startInBootCheckBox = view.findViewById(R.id.startInBootCheckBox);
		CheckBox microphoneGainCheckBox = view.findViewById(R.id.microphoneGainCheckBox);
		CheckBox keypadTouchToneCheckBox = view.findViewById(R.id.keypadTouchToneCheckBox);
		final EditText prefixText = view.findViewById(R.id.prefixText);
		final ImageView imageLTE = view.findViewById(R.id.imageLTE);
		final ImageView imageWiFi = view.findViewById(R.id.imageWiFi);
		final ImageView imageLTEWiFi = view.findViewById(R.id.imageLTEWiFi);
		final SeekBar seekBar = view.findViewById(R.id.seekBar1);
		final TextView textViewLTE = view.findViewById(R.id.textViewLTE);
		final TextView textViewWiFi = view.findViewById(R.id.textViewWiFi);
		final TextView textViewLTEWiFi = view.findViewById(R.id.textViewLTEWiFi);
		// img grayscale effect
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 turns the icons grey. All three icons are greyed, then only the selected
		// one is cleared.
		matrix.setSaturation(0);
		final ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(matrix);
		// setup context and other variables to persist
		myContext = getActivity().getApplication().getApplicationContext();
		loginPreferences = getActivity().getSharedPreferences("sipPhoneSettings", Context.MODE_PRIVATE);
		loginPrefsEditor = loginPreferences.edit();
		useMobileData = loginPreferences.getBoolean("useMobileData", true);
		// The default of 2 selects both mobile data and Wi-Fi.
		networkSettings = loginPreferences.getInt("networkSettings", 2);
		seekBar.setProgress(networkSettings);	
		runInBg = loginPreferences.getBoolean("runInBg", true);
		runInBackgroundCheckBox.setChecked(runInBg);
		startInBoot = loginPreferences.getBoolean("startInBoot", true);
		startInBootCheckBox.setChecked(startInBoot);
		prefix = loginPreferences.getString("prefix", "");
		// The text is set before the watcher is added below, so loading the saved prefix does not
		// write it back.
		prefixText.setText(prefix);
		enhancedMicGain = loginPreferences.getBoolean("enhancedMicGain", true);
		microphoneGainCheckBox.setChecked(enhancedMicGain);
		touchTone = loginPreferences.getBoolean("touchTone", true);
		keypadTouchToneCheckBox.setChecked(touchTone);
		// The stored value is an index into the ringtone list as it was when saved, and -1 means
		// nothing is saved yet. The matching path, saved under "ringToneUri", picks the position
		// below, since the device's list may have changed since.
		ringTonePosition =  loginPreferences.getInt("ringTone", -1);
		// images and text color set up
		imageWiFi.setColorFilter(grayFilter);
		imageLTEWiFi.setColorFilter(grayFilter);
		imageLTE.setColorFilter(grayFilter);
		if(networkSettings == 2)
			imageLTEWiFi.clearColorFilter();
		else if(networkSettings == 1)
			imageWiFi.clearColorFilter();
		else
			imageLTE.clearColorFilter();
		// get rings from device always so that they might change from user, those android music and ui are also returned it seems!
		String[] ringTonePaths =  getRingtones().values().toArray(new String[0]);
		// Names come from a second getRingtones() call and are paired with ringTonePaths by index.
		// Both arrays therefore rely on the two maps listing their entries in the same order.
		Set <String> set = getRingtones().keySet();
		final String [] ringToneNames = set.toArray(new String[0]);
		ringToneSpinner = view.findViewById(R.id.ringToneSpinner);
		ArrayAdapter<String> adapter =  new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ringToneNames);
		// get the default ring tone and search for it within ring tone names
		defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE);
		for(int i=0; i<ringTonePaths.length;i++){
			
			if(defaultRingtoneUri != null && ringTonePaths[i].contains(defaultRingtoneUri.toString())){
				defaultRingtonePosition = i;
			}
		}
		if(loginPreferences.contains("ringToneUri"))
			ringTonePosition = Arrays.asList(ringTonePaths).indexOf(loginPreferences.getString("ringToneUri", ""));
		// this is to start app with default device ringtone if no users favorite already set and saved
		if(ringTonePosition == -1)
			ringTonePosition = defaultRingtonePosition;
		// set content within UI
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ringToneSpinner.setAdapter(adapter);
		// The spinner listener is attached only after this selection. The spinner's first callback
		// reports this same position, so the check against ringTonePosition stops the initial load
		// from playing or saving anything.
		ringToneSpinner.setSelection(ringTonePosition);
		// save users prefered ringtone for later use and persistence
		final Ringtone [] playingOne = new Ringtone[1];
		// A one-element array lets the anonymous listener replace the playing ringtone. The
		// previous ringtone is stopped first, so only the latest preview plays.
		ringToneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, final int position, long id) {
				Log.d("myDebug", "on item selected");
				if(playingOne[0] != null && playingOne[0].isPlaying()){
					Log.d("myDebug", "r is playing");
					playingOne[0].stop();
				}
				final Ringtone r  = RingtoneManager.getRingtone(getActivity(), Uri.parse(ringTonePaths[position]));
				playingOne[0] = r;
				// save users chosen ringtone according to its path
				if(ringTonePosition != position)
				{
					Log.d("myDebug", "selected ringtone: " + ringToneNames[position] +
							" and uri is: " + ringTonePaths[position]);
					// play for 6 seconds
					r.play();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							r.stop();
						}
					}, 6000);
					ringTonePosition = position;
					// now save users chosen as persistent for later use until changed
					loginPrefsEditor.putInt("ringTone", ringTonePosition);
					loginPrefsEditor.putString("ringToneUri", ringTonePaths[position]);
					loginPrefsEditor.commit();
					// show alert to inform app for restart
					alertIndication(getString(R.string.warning_settings_restart));
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// imageLTE listener
		imageLTE.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only "useData" is written here. The seek bar listener then writes
				// "networkSettings", "useMobileData", "useWiFiData" and "useData" again for the new position.
				seekBar.setProgress(0);
				loginPrefsEditor.putInt("useData", 0);
				loginPrefsEditor.commit();
			}
		});
		// imageWiFi listener
		imageWiFi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekBar.setProgress(1);
				loginPrefsEditor.putInt("useData", 1);
				loginPrefsEditor.commit();
			}
		});
		// imageLTEWiFi listener
		imageLTEWiFi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekBar.setProgress(2);
				loginPrefsEditor.putInt("useData", 2);
				loginPrefsEditor.commit();
			}
		});
		// runInBackground listener
		runInBackgroundCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginPrefsEditor.putBoolean("runInBg", runInBackgroundCheckBox.isChecked());
				loginPrefsEditor.commit();
				// show alert to inform app for restart
				alertIndication(getString(R.string.warning_settings_restart));
			}
		});
		// startInBoot listener
		startInBootCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginPrefsEditor.putBoolean("startInBoot", startInBootCheckBox.isChecked());
				loginPrefsEditor.commit();
				// show alert to inform app for restart
				alertIndication(getString(R.string.warning_settings_restart));
			}
		});
		// microphoneGain listener
		microphoneGainCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginPrefsEditor.putBoolean("enhancedMicGain", microphoneGainCheckBox.isChecked());
				loginPrefsEditor.commit();
				// show alert to inform app for restart
				alertIndication(getString(R.string.warning_settings_restart));
			}
		});
		// keypadTouchToneCheckBox listener
		keypadTouchToneCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginPrefsEditor.putBoolean("touchTone", keypadTouchToneCheckBox.isChecked());
				loginPrefsEditor.commit();
				// show alert to inform app for restart
				alertIndication(getString(R.string.warning_settings_restart));
			}
		});
		// prefix listener
		prefixText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// this will hold new prefix
				loginPrefsEditor.putString("prefix", prefixText.getText().toString());
				// This commits on every keystroke, so the stored prefix always matches the field.
				loginPrefsEditor.commit();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		// initial network setting literal state
		if(seekBar.getProgress()<1){
			textViewLTE.setTextColor(getResources().getColor(android.R.color.holo_blue_bright)); 		// first process selected color value
			textViewWiFi.setTextColor(getResources().getColor(android.R.color.darker_gray)); 			// 2d process unselected color value
			textViewLTEWiFi.setTextColor(getResources().getColor(android.R.color.darker_gray)); 		// 3rd process unselected color value
		}else if(seekBar.getProgress()>1){
			textViewLTE.setTextColor(getResources().getColor(android.R.color.darker_gray)); 				// first process unselected color value
			textViewWiFi.setTextColor(getResources().getColor(android.R.color.darker_gray)); 			// 2d process unselected color value
			textViewLTEWiFi.setTextColor(getResources().getColor(android.R.color.holo_blue_bright)); 		// 3rd process selected color value
		}else{
			textViewLTE.setTextColor(getResources().getColor(android.R.color.darker_gray)); 				// 1st process unselected color value
			textViewWiFi.setTextColor(getResources().getColor(android.R.color.holo_blue_bright)); 		// 2d process selected color value
			textViewLTEWiFi.setTextColor(getResources().getColor(android.R.color.darker_gray)); 		// 3rd process unselected color value
		}
		// network setting seekBarListener
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// onProgressChanged ignores fromUser, so setProgress calls from the image listeners
			// also save the setting and show the restart dialog. The listener is attached after
			// the initial setProgress(networkSettings), so loading the screen neither saves nor
			// alerts.
			int progress = 0;
			// 0 IS FOR MOBILE DATA ONLY, 1 IS FOR WIFI ONLY AND 2 IS FOR BOTH
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
				progress = progressValue;
				if(progressValue < 1){																							// the 1st process // build translation for lte
					textViewLTE.setTextColor(getResources().getColor(android.R.color.holo_blue_bright)); 		// first process selected color value
					textViewWiFi.setTextColor(getResources().getColor(android.R.color.darker_gray)); 			// 2d process unselected color value
					textViewLTEWiFi.setTextColor(getResources().getColor(android.R.color.darker_gray)); 		// 3rd process unselected color value
					loginPrefsEditor.putBoolean("useMobileData", true);
					loginPrefsEditor.putBoolean("useWiFiData", false);
					imageWiFi.setColorFilter(grayFilter);
					imageLTEWiFi.setColorFilter(grayFilter);
					imageLTE.clearColorFilter();
				}else if(progressValue > 1){																					// the 3rd process // build translation to both wifi and data
					textViewLTE.setTextColor(getResources().getColor(android.R.color.darker_gray)); 				// 1st process unselected color value
					textViewWiFi.setTextColor(getResources().getColor(android.R.color.darker_gray)); 			// 2d process unselected color value
					textViewLTEWiFi.setTextColor(getResources().getColor(android.R.color.holo_blue_bright)); 	// 3rd process selected color value
					loginPrefsEditor.putBoolean("useMobileData", true);
					loginPrefsEditor.putBoolean("useWiFiData", true);
					imageWiFi.setColorFilter(grayFilter);
					imageLTEWiFi.clearColorFilter();
					imageLTE.setColorFilter(grayFilter);
				}else{																											// the 2d process // build wifi translation
					textViewLTE.setTextColor(getResources().getColor(android.R.color.darker_gray)); 				// 1st process unselected color value
					textViewWiFi.setTextColor(getResources().getColor(android.R.color.holo_blue_bright)); 		// 2d process selected color value
					textViewLTEWiFi.setTextColor(getResources().getColor(android.R.color.darker_gray)); 		// 3rd process unselected color value
					loginPrefsEditor.putBoolean("useMobileData", false);
					loginPrefsEditor.putBoolean("useWiFiData", true);
					imageWiFi.clearColorFilter();
					imageLTEWiFi.setColorFilter(grayFilter);
					imageLTE.setColorFilter(grayFilter);
				}
				// now save users saved network chosen option according to its value selected for later use until changed
				// this will chage network setting dynamically when seekBar is changed
				loginPrefsEditor.putInt("networkSettings", progress);
				loginPrefsEditor.putInt("useData", progress);
				loginPrefsEditor.commit();
				alertIndication(getString(R.string.warning_settings_restart));
			}
		});
		return view;
	}

	// dialog asking to restart the app after a setting is changed
	private void alertIndication(String message) {
		final AlertDialog myBuilder = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.title_warning))
				.setMessage(message)
				.setPositiveButton(getString(R.string.action_restart), null)
				.setNegativeButton(getString(R.string.action_later), null)
				.create();
		// create listeners for each button in dialog
		myBuilder.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Dialog buttons exist only once the dialog is shown, so the positive click
				// handler is set here rather than through the builder. The negative button keeps
				// the default behaviour and just dismisses, leaving the saved setting in place.
				Button positiveButton = myBuilder.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// relaunch the app after 3 seconds, then stop the service and exit
						Intent intent = new Intent(myContext, SipPhone.class);
						intent.setAction(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						// NEW_TASK is required because the launch comes from the application
						// context, not from an activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
						// FLAG_CANCEL_CURRENT drops any earlier pending relaunch with this request
						// code, so repeated taps schedule only one.
						PendingIntent pendingIntent = PendingIntent.getActivity(myContext, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager alarmManager = (AlarmManager) myContext.getSystemService(Context.ALARM_SERVICE);
						// The 3000 ms delay gives this process time to exit before the relaunch.
						// RTC does not wake a sleeping device, so the relaunch may wait until the
						// device is awake.
						alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, pendingIntent);
						SipPhone.myService.stopSelf();
						// The alarm is held by the system, so it still fires after this process
						// exits.
						System.exit(0);
					}
				});
			}
		});
		myBuilder.show();
	}

	// get ringtones as the android device holds them, title mapped to uri
	public Map<String,String> getRingtones() {
		// This returns each title mapped to its full ringtone URI. Because titles are the keys,
		// ringtones sharing a title keep only the one read last.
		RingtoneManager manager = new RingtoneManager(getActivity());
		manager.setType(RingtoneManager.TYPE_RINGTONE);
		Cursor cursor = manager.getCursor();
		Map<String,String> list= new HashMap<String,String>();
		while (cursor.moveToNext()) {
			String notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
			// The URI column holds the collection URI, so the id is appended to address a single
			// ringtone.
			String notificationUri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
			list.put(notificationTitle, notificationUri);
			Log.d("myDebug", notificationTitle + " : " + notificationUri);
		}
		return list;
	}
}
