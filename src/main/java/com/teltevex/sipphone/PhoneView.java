/*
 * Runs the dial-pad screen. The digit, star and hash keys type into a static dial field and can
 * play a DTMF tone; clear and backspace edit it. The two call buttons pass the typed number with
 * account "1" or "2" to the host activity through OnLineDialedNumberListener. The retrieve button
 * reports onRetrievePressed. onCreateView copies hold state from SipPhone's static fields, then
 * setCallButtonView shows each account's button and sets its state. setRetrieveButton either
 * starts mUpdateTimeTask on the shared static handler or hides the button and clears SipPhone's
 * hold fields. Several views and hold values are static, so the timer and setRetrieveButton act on
 * the views from the most recent onCreateView.
 */
package com.teltevex.sipphone;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class PhoneView extends Fragment implements View.OnClickListener {
    /**
     * Static and replaced on every onCreateView; onClick and getInputText read the field from the
     * latest inflated view.
     */
    public static EditText mDialField;
    private SharedPreferences loginPreferences;
    public View contentView;
    private OnLineDialedNumberListener myOnLineDialedNumberListener;
    DBAccountHelper myDBAccountHelper;
    Context myContext;
    FloatingActionButton keyCallOne;
    FloatingActionButton keyCallTwo;
    static Button keyRetrieve;
    boolean accountOneState;
    boolean accountTwoState;
    AudioManager am;
    ToneGenerator mToneGenerator;
    static boolean isRetrieve;
    /**
     * Held-call time in milliseconds. onCreateView only ever raises it from SipPhone's value, and
     * each timer tick adds one second.
     */
    static long holdCallDuration;
    int holdUserId;
    static String holdContactName;
    boolean touchTone;
    TextView keyCallOneText;
    TextView keyCallTwoText;
    static TextView keyRetrieveText;
    /**
     * One handler shared by all instances, so removeCallbacks in setRetrieveButton cancels a tick
     * posted from any instance.
     */
    public static Handler mHandler = new Handler();
    /**
     * Adds one second per tick and shows the held time as m:ss after the contact name. Example:
     * 65000 ms becomes 66000, giving "Name - 1:06". It reposts itself every 1000 ms while a call
     * is held.
     */
    public static Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            PhoneView.holdCallDuration += ScreenCall.MILLISECONDS_IN_SECONDS;
            // The integer cut drops partial seconds. For example, 600000 ms gives 600 s, which
            // shows as "10:00" because the remainder 0 takes the padding branch.
            int totalSeconds = (int) (PhoneView.holdCallDuration / ScreenCall.MILLISECONDS_IN_SECONDS);
            int minutes = totalSeconds / 60;
            if (totalSeconds % 60 < 10)
                PhoneView.keyRetrieveText.setText(PhoneView.holdContactName + " - " + minutes + ":" + 0 + totalSeconds % 60);
            else
                PhoneView.keyRetrieveText.setText(PhoneView.holdContactName + " - " + minutes + ":" + totalSeconds % 60);
            // A holdCallId of -1 means SipPhone has no held call, so the retrieve button is hidden,
            // the hold fields are reset and the timer stops.
            if (SipPhone.holdCallId == -1)
                setRetrieveButton(false);
            else
                mHandler.postDelayed(this, ScreenCall.MILLISECONDS_IN_SECONDS);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The application context is kept in myContext for the preferences here and for
        // DBAccountHelper in setCallButtonView.
        myContext = getActivity().getApplication().getApplicationContext();
        am = (AudioManager) myContext.getSystemService(Context.AUDIO_SERVICE);
        int curRingVolume = am.getStreamVolume(AudioManager.STREAM_RING);
        // Tone volume is the current ring volume times 14, on ToneGenerator's 0–100 scale; a ring
        // volume of 5 gives 70.
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, curRingVolume * 14);
        mToneGenerator.stopTone();
        loginPreferences = myContext.getSharedPreferences("sipPhoneSettings", Context.MODE_PRIVATE);
        // Defaults to true when the key is absent. It is read only here, so a changed setting
        // applies once the fragment is created again.
        touchTone = loginPreferences.getBoolean("touchTone", true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Frees the tone generator that onCreate built; no tone can play after this.
        mToneGenerator.release();
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnLineDialedNumberListener, or attaching fails with
            // a ClassCastException naming the activity.
            myOnLineDialedNumberListener = (OnLineDialedNumberListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLineDialedNumberListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isRetrieve = SipPhone.isRetrieve;
        holdContactName = SipPhone.holdContactName;
        holdUserId = SipPhone.holdUserId;
        // Raises the count but never lowers it, so a local timer already past SipPhone's value
        // keeps its count: with 70000 here and 65000 in SipPhone, 70000 stays.
        if (holdCallDuration < SipPhone.holdCallDuration)
            holdCallDuration = SipPhone.holdCallDuration;
        // Registration states are read once per view creation; setCallButtonView colours the
        // buttons from these values.
        accountOneState = RegistrationService.getAccountState(RegistrationService.accIdOne);
        accountTwoState = RegistrationService.getAccountState(RegistrationService.accIdTwo);
        contentView = inflater.inflate(R.layout.phone_view, container, false);
        mDialField = contentView.findViewById(R.id.dial_field);
        // Passes the touch on to the field for cursor placement, then hides the soft keyboard so
        // only the on-screen pad types. Returning true consumes the event.
        mDialField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
        });
        TextView t9_0 = contentView.findViewById(R.id.t9_key_0);
        TextView t9_1 = contentView.findViewById(R.id.t9_key_1);
        TextView t9_2 = contentView.findViewById(R.id.t9_key_2);
        TextView t9_3 = contentView.findViewById(R.id.t9_key_3);
        TextView t9_4 = contentView.findViewById(R.id.t9_key_4);
        TextView t9_5 = contentView.findViewById(R.id.t9_key_5);
        TextView t9_6 = contentView.findViewById(R.id.t9_key_6);
        TextView t9_7 = contentView.findViewById(R.id.t9_key_7);
        TextView t9_8 = contentView.findViewById(R.id.t9_key_8);
        TextView t9_9 = contentView.findViewById(R.id.t9_key_9);
        TextView t9_hash = contentView.findViewById(R.id.t9_key_hash);
        TextView t9_star = contentView.findViewById(R.id.t9_key_star);
        ImageView t9_clear = contentView.findViewById(R.id.t9_key_clear);
        ImageView t9_backspace = contentView.findViewById(R.id.t9_key_backspace);
        keyCallOneText = contentView.findViewById(R.id.bottom_menu_key_call_one_text);
        keyCallTwoText = contentView.findViewById(R.id.bottom_menu_key_call_two_text);
        keyRetrieveText = contentView.findViewById(R.id.bottom_menu_key_call_retrieve_text);
        keyCallOne = contentView.findViewById(R.id.bottom_menu_key_call_one);
        keyCallTwo = contentView.findViewById(R.id.bottom_menu_key_call_two);
        keyRetrieve = contentView.findViewById(R.id.bottom_menu_key_call_retrieve);
        // Every key and button shares onClick below, which tells them apart by tag or id.
        t9_0.setOnClickListener(this);
        t9_1.setOnClickListener(this);
        t9_2.setOnClickListener(this);
        t9_3.setOnClickListener(this);
        t9_4.setOnClickListener(this);
        t9_5.setOnClickListener(this);
        t9_6.setOnClickListener(this);
        t9_7.setOnClickListener(this);
        t9_8.setOnClickListener(this);
        t9_9.setOnClickListener(this);
        t9_hash.setOnClickListener(this);
        t9_star.setOnClickListener(this);
        t9_clear.setOnClickListener(this);
        t9_backspace.setOnClickListener(this);
        keyCallOne.setOnClickListener(this);
        keyCallTwo.setOnClickListener(this);
        keyRetrieve.setOnClickListener(this);

        // Must run after the lookups above, since it sets visibility and tint on those buttons.
        setCallButtonView();
        return contentView;
    }

    public void setCallButtonView() {
        myDBAccountHelper = new DBAccountHelper(myContext);
        // Both rows are fetched before accountDefined is checked; index 3 decides visibility and
        // index 5 gives the label. An undefined account leaves its button as the layout sets it.
        String[] DATA1 = myDBAccountHelper.getAccountsData("1");
        String[] DATA2 = myDBAccountHelper.getAccountsData("2");
        if (myDBAccountHelper.accountDefined("1")) {
            if (DATA1[3].isEmpty()) {
                keyCallOne.setVisibility(View.GONE);
                keyCallOneText.setVisibility(View.GONE);
            } else {
                keyCallOne.setVisibility(View.VISIBLE);
                keyCallOneText.setVisibility(View.VISIBLE);
                keyCallOneText.setText(DATA1[5]);
                setAccountOneStatus(accountOneState);
            }

        }
        if (myDBAccountHelper.accountDefined("2")) {
            if (DATA2[3].isEmpty()) {
                keyCallTwo.setVisibility(View.GONE);
                keyCallTwoText.setVisibility(View.GONE);
            } else {
                keyCallTwo.setVisibility(View.VISIBLE);
                keyCallTwoText.setVisibility(View.VISIBLE);
                keyCallTwoText.setText(DATA2[5]);
                setAccountTwoStatus(accountTwoState);
            }
        }
        // The helper is closed before the retrieve button is set from the hold state copied in
        // onCreateView.
        myDBAccountHelper.close();
        setRetrieveButton(isRetrieve);


    }

    public void changeText(String s) {
        // Reads the field through getView, so this works only once onCreateView has returned a
        // view.
        EditText keypad = getView().findViewById(R.id.dial_field);
        keypad.setText(s);
    }

    @Override
    public void onClick(View v) {
        // Digit keys carry the tag "number_button". Their single-digit text is parsed into the
        // tone type, because TONE_DTMF_0 to TONE_DTMF_9 equal 0 to 9: "5" plays TONE_DTMF_5 for
        // 100 ms. The digit goes in at the selection start, ahead of any selected text.
        if ((v.getTag() != null) &&
                "number_button".equals(v.getTag())) {
            if (touchTone)
                mToneGenerator.startTone(Integer.parseInt("" + ((TextView) v).getText()), 100);
            mDialField.getText().insert(mDialField.getSelectionStart(),
                    ((TextView) v).getText());
            // Returning here keeps a digit key out of the id switch below.
            return;
        }
        switch (v.getId()) {
            case R.id.t9_key_clear:
                if (touchTone)
                    mToneGenerator.startTone(ToneGenerator.TONE_DTMF_9, 100);
                mDialField.setText(null);
                break;
            case R.id.t9_key_star:
                if (touchTone)
                    mToneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
                mDialField.getText().insert(mDialField.getSelectionStart(),
                        ((TextView) v).getText());
                break;
            case R.id.t9_key_hash:
                if (touchTone)
                    mToneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
                mDialField.getText().insert(mDialField.getSelectionStart(),
                        ((TextView) v).getText());
                break;
            case R.id.t9_key_backspace:
                if (touchTone)
                    mToneGenerator.startTone(ToneGenerator.TONE_DTMF_7, 100);
                // With no selection, the character before the cursor is removed: "1234" with the
                // cursor at 2 becomes "134". Nothing happens at position 0. A selection is deleted
                // as a whole.
                if (mDialField.getSelectionStart() == mDialField.getSelectionEnd()) {
                    if (mDialField.getSelectionStart() > 0)
                        mDialField.getText().delete(mDialField.getSelectionStart() - 1,
                                mDialField.getSelectionStart());
                } else
                    mDialField.getText().delete(mDialField.getSelectionStart(),
                            mDialField.getSelectionEnd());
                break;
            case R.id.bottom_menu_key_call_one:
                // An empty field is ignored. Otherwise the number goes to the host for account "1"
                // and the field is cleared.
                if (!getInputText().equals("")) {
                    myOnLineDialedNumberListener.onNumberDialed(getInputText(), "1");
                    mDialField.setText("");
                }
                break;
            case R.id.bottom_menu_key_call_two:
                if (!getInputText().equals("")) {
                    myOnLineDialedNumberListener.onNumberDialed(getInputText(), "2");
                    mDialField.setText("");
                }
                break;
            case R.id.bottom_menu_key_call_retrieve:
                // Unlike the call buttons, this always notifies the host and clears the field,
                // whatever was typed.
                myOnLineDialedNumberListener.onRetrievePressed();
                mDialField.setText("");
                break;
        }

    }

    public String getInputText() {
        return mDialField.getText().toString();
    }

    /**
     * Posts to the UI thread through getActivity, so callers on other threads can use it while the
     * fragment is attached. When registered the button is enabled and green, otherwise disabled
     * and gray.
     */
    public void setAccountOneStatus(final boolean state) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                keyCallOne.setEnabled(state);
                if (state)
                    keyCallOne.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_green_light)));
                else
                    keyCallOne.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.darker_gray)));
            }
        });
    }

    public void setAccountTwoStatus(final boolean state) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                keyCallTwo.setEnabled(state);
                if (state)
                    keyCallTwo.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_green_light)));
                else
                    keyCallTwo.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.darker_gray)));
            }
        });
    }

    /**
     * Static, so it works on the keyRetrieve views from the last onCreateView and posts through
     * the activity returned by SipPhone.getContext. Showing starts the timer. Hiding uses
     * INVISIBLE, which keeps the layout space, stops the timer and resets every SipPhone hold
     * field.
     */
    public static void setRetrieveButton(final boolean state) {
        SipPhone.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state) {
                    keyRetrieve.setVisibility(View.VISIBLE);
                    keyRetrieveText.setVisibility(View.VISIBLE);
                    // The timer starts after 100 ms only while the local counter is not ahead of
                    // SipPhone's. A tick still pending is dropped first: one timer runs.
                    if (holdCallDuration <= SipPhone.holdCallDuration) {
                        mHandler.removeCallbacks(mUpdateTimeTask);
                        mHandler.postDelayed(mUpdateTimeTask, 100);
                    }
                } else {
                    keyRetrieve.setVisibility(View.INVISIBLE);
                    keyRetrieveText.setVisibility(View.INVISIBLE);
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    SipPhone.isRetrieve = false;
                    SipPhone.holdCallId = -1;
                    SipPhone.holdContactName = "";
                    SipPhone.holdAccountNumber = "";
                    SipPhone.holdContactNumber = "";
                    SipPhone.holdUserId = 0;
                }

            }
        });
    }

    /**
     * Only stores the name and time shown on the next tick; the timer is not started or stopped
     * here.
     */
    public void setHoldInfo(String name, long duration) {
        holdContactName = name;
        holdCallDuration = duration;

    }

    /**
     * The host activity implements this: onNumberDialed receives the typed text and the account
     * "1" or "2", and onRetrievePressed takes no data.
     */
    public interface OnLineDialedNumberListener {
        public void onNumberDialed(String num, String account);

        public void onRetrievePressed();
    }


}
