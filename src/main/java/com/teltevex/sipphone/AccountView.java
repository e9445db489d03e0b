/*
 * Fragment screen for two SIP accounts, numbered 1 and 2, each with a server URL, a LAN URL, a
 * port, an account, an auth ID and a password. onCreateView binds both sets of widgets and reads
 * each account's registration status from the hosting SipPhone activity. It then loads saved
 * values from DBAccountHelper through populateAccount, and only after that attaches the click,
 * text and focus listeners. A boolean per account decides whether that account's sign-in button
 * registers or unregisters, and any edit to the account's inputs sets it back to register.
 * Registering first passes checkCredentials, then stores the inputs and hands the account number
 * to the activity; deleting goes through a confirmation dialog.
 */
package com.teltevex.sipphone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Pattern;

/**
 * Every account-specific widget and value exists twice, suffixed One and Two, and both sets are
 * wired the same way. A change to one account's handling usually has to be mirrored in the other.
 */
public class AccountView extends Fragment {

    Context myContext;

    /**
     * Layouts wrapping the two password inputs. Their show-password toggle is enabled only while
     * the matching password input has focus.
     */
    TextInputLayout textPasswordOneLayout;
    TextInputLayout textPasswordTwoLayout;
    /**
     * Header buttons toggle an account's form open and closed. Sign-in buttons register or
     * unregister. Delete buttons open the confirmation dialog.
     */
    Button buttonAccountOne;
    Button buttonAccountTwo;
    Button buttonSignInOne;
    Button buttonSignInTwo;
    Button buttonDeleteOne;
    Button buttonDeleteTwo;
    /**
     * Editable inputs whose current text is validated and saved on sign-in. Every one of them
     * carries a watcher that resets its account's state.
     */
    EditText textXymphonyUrlOne;
    EditText textXymphonyUrlTwo;
    EditText textXymphonyUrlLanOne;
    EditText textXymphonyUrlLanTwo;
    EditText textXymphonyPortOne;
    EditText textXymphonyPortTwo;
    EditText textAuthIdOne;
    EditText textAuthIdTwo;
    EditText textAccountOne;
    EditText textAccountTwo;
    EditText textPasswordOne;
    EditText textPasswordTwo;

    /**
     * Summary labels rendered as a prompt string, ": " and a value. They are filled from the
     * database or placeholders on load, and from the inputs after a save.
     */
    TextView titleXymphonyUrlOne;
    TextView titleXymphonyUrlTwo;
    TextView titleXymphonyUrlLanOne;
    TextView titleXymphonyUrlLanTwo;
    TextView titleXymphonyPortOne;
    TextView titleXymphonyPortTwo;
    TextView titleAuthIdOne;
    TextView titleAuthIdTwo;
    TextView titleAccountOne;
    TextView titleAccountTwo;
    TextView titlePasswordOne;
    TextView titlePasswordTwo;

    /**
     * Values last read from the database, or the account_undefined string when no account is
     * stored. populateAccount shows them in the summary labels.
     */
    String xymphonyUrlOne;
    String xymphonyUrlTwo;
    String xymphonyUrlLanOne;
    String xymphonyUrlLanTwo;
    String xymphonyPortOne;
    String xymphonyPortTwo;
    String accountOne;
    String accountTwo;

    /**
     * Auth IDs and passwords cached the same way. The passwords get no placeholder, so they stay
     * null until a stored account is loaded.
     */
    String authIdOne;
    String authIdTwo;
    String passwordOne;
    String passwordTwo;

    /**
     * True when the account's sign-in button should unregister. It is seeded from
     * SipPhone.getAccountStatus and re-read whenever the header is tapped. Unregistering sets it
     * false, and so does every edit to that account's inputs.
     */
    boolean accountOneState;
    boolean accountTwoState;
    boolean isRegistered = false;

    /**
     * Storage for both accounts, addressed by the string keys "1" and "2".
     */
    DBAccountHelper accountDBObject;

    private static final Pattern PATTERN = Pattern.compile(
            "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

    ProgressDialog progress;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstance) {

        // Inflated without attaching to the container; the fragment machinery adds the returned
        // root itself.
        View root = inflater.inflate(R.layout.account_view, container, false);

        myContext = (getActivity().getApplication().getApplicationContext());

        // Read before the widgets are bound so the sign-in label below can match the current
        // registration. The cast means this fragment works only when hosted by SipPhone.
        accountOneState = ((SipPhone)getActivity()).getAccountStatus(1);

        buttonAccountOne = root.findViewById(R.id.xymphony_account_1);
        titleXymphonyUrlOne = root.findViewById(R.id.titleXymphonyUrl1);
        textXymphonyUrlOne = root.findViewById(R.id.xymphonyUrl1);
        titleXymphonyUrlLanOne = root.findViewById(R.id.titleXymphonyUrlLan1);
        textXymphonyUrlLanOne = root.findViewById(R.id.xymphonyUrlLan1);
        titleXymphonyPortOne = root.findViewById(R.id.titleXymphonyPort1);
        textXymphonyPortOne = root.findViewById(R.id.xymphonyPort1);
        titleAccountOne = root.findViewById(R.id.titleAccount1);
        textAccountOne = root.findViewById(R.id.account1);
        titleAuthIdOne = root.findViewById(R.id.titleAuthId1);
        textAuthIdOne = root.findViewById(R.id.authId1);
        titlePasswordOne = root.findViewById(R.id.titlePassword1);
        textPasswordOneLayout = root.findViewById(R.id.password1Layout1);
        textPasswordOne = root.findViewById(R.id.password1);
        buttonSignInOne = root.findViewById(R.id.xymphony_sign_in_button_1);
        buttonDeleteOne = root.findViewById(R.id.xymphony_delete_button_1);
        // Only the unregister label is set here; otherwise the button keeps the label the layout
        // gives it.
        if (accountOneState == true) {
            buttonSignInOne.setText(getString(R.string.action_unregister));
        }

        // Same setup as account 1, using the Two widgets and status number 2.
        accountTwoState = ((SipPhone)getActivity()).getAccountStatus(2);
        buttonAccountTwo = root.findViewById(R.id.xymphony_account_2);
        titleXymphonyUrlTwo = root.findViewById(R.id.titleXymphonyUrl2);
        textXymphonyUrlTwo = root.findViewById(R.id.xymphonyUrl2);
        titleXymphonyUrlLanTwo = root.findViewById(R.id.titleXymphonyUrlLan2);
        textXymphonyUrlLanTwo = root.findViewById(R.id.xymphonyUrlLan2);
        titleXymphonyPortTwo = root.findViewById(R.id.titleXymphonyPort2);
        textXymphonyPortTwo = root.findViewById(R.id.xymphonyPort2);
        titleAccountTwo = root.findViewById(R.id.titleAccount2);
        textAccountTwo = root.findViewById(R.id.account2);
        titleAuthIdTwo = root.findViewById(R.id.titleAuthId2);
        textAuthIdTwo = root.findViewById(R.id.authId2);
        titlePasswordTwo = root.findViewById(R.id.titlePassword2);
        textPasswordTwoLayout = root.findViewById(R.id.password1Layout2);
        textPasswordTwo = root.findViewById(R.id.password2);
        buttonSignInTwo = root.findViewById(R.id.xymphony_sign_in_button_2);
        buttonDeleteTwo = root.findViewById(R.id.xymphony_delete_button_2);
        if (accountTwoState == true) {
            buttonSignInTwo.setText(getString(R.string.action_unregister));
        }

        // Initialize values
        xymphonyUrlOne = getString(R.string.account_undefined);
        // These placeholders must be set before populateAccount runs, because its no-account
        // branch prints these fields into the labels.
        xymphonyUrlLanOne = getString(R.string.account_undefined);
        xymphonyPortOne = getString(R.string.account_undefined);
        authIdOne = getString(R.string.account_undefined);
        accountOne = getString(R.string.account_undefined);
        xymphonyUrlTwo = getString(R.string.account_undefined);
        xymphonyUrlLanTwo = getString(R.string.account_undefined);
        xymphonyPortTwo = getString(R.string.account_undefined);
        authIdTwo = getString(R.string.account_undefined);
        accountTwo = getString(R.string.account_undefined);

        // Created before populateAccount, which queries it for both accounts.
        accountDBObject = new DBAccountHelper(getActivity());

        // Runs before any TextWatcher is attached, so filling the inputs with saved values does
        // not reset accountOneState or accountTwoState. Moving it below the listeners would make
        // every loaded account's button read register.
        populateAccount();

        // The header toggles account 1's form. The status is re-read first so the label matches
        // the activity even after local edits set the state false, or after a sign-in that did not
        // update the state itself.
        buttonAccountOne.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                accountOneState = ((SipPhone) getActivity()).getAccountStatus(1);
                if (accountOneState == true) {
                    buttonSignInOne.setText(getString(R.string.action_unregister));
                } else {
                    buttonSignInOne.setText(getString(R.string.action_register));
                }
                // The URL input's visibility stands for the whole form. The summary labels, apart
                // from the password title, are never hidden by these handlers.
                if (textXymphonyUrlOne.getVisibility() == View.VISIBLE) {
                    titlePasswordOne.setVisibility(View.GONE);
                    textXymphonyUrlOne.setVisibility(View.GONE);
                    textXymphonyUrlLanOne.setVisibility(View.GONE);
                    textXymphonyPortOne.setVisibility(View.GONE);
                    textAccountOne.setVisibility(View.GONE);
                    textAuthIdOne.setVisibility(View.GONE);
                    textPasswordOne.setVisibility(View.GONE);
                    textPasswordOneLayout.setVisibility(View.GONE);
                    buttonSignInOne.setVisibility(View.GONE);
                    buttonDeleteOne.setVisibility(View.GONE);
                } else {
                    titlePasswordOne.setVisibility(View.VISIBLE);
                    textXymphonyUrlOne.setVisibility(View.VISIBLE);
                    textXymphonyUrlLanOne.setVisibility(View.VISIBLE);
                    textXymphonyPortOne.setVisibility(View.VISIBLE);
                    textAccountOne.setVisibility(View.VISIBLE);
                    textAuthIdOne.setVisibility(View.VISIBLE);
                    textPasswordOne.setVisibility(View.VISIBLE);
                    textPasswordOneLayout.setVisibility(View.VISIBLE);
                    buttonSignInOne.setVisibility(View.VISIBLE);
                    buttonDeleteOne.setVisibility(View.VISIBLE);

                    // Opening account 1 closes account 2, so these handlers never leave both forms
                    // open at once.
                    titlePasswordTwo.setVisibility(View.GONE);
                    textPasswordTwoLayout.setVisibility(View.GONE);
                    textXymphonyUrlTwo.setVisibility(View.GONE);
                    textXymphonyUrlLanTwo.setVisibility(View.GONE);
                    textXymphonyPortTwo.setVisibility(View.GONE);
                    textAccountTwo.setVisibility(View.GONE);
                    textAuthIdTwo.setVisibility(View.GONE);
                    textPasswordTwo.setVisibility(View.GONE);
                    buttonSignInTwo.setVisibility(View.GONE);
                    buttonDeleteTwo.setVisibility(View.GONE);
                }
            }
        });
        // Mirror of the account 1 header: it re-reads status 2, then toggles account 2's form and
        // closes account 1's form when opening.
        buttonAccountTwo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                accountTwoState = ((SipPhone) getActivity()).getAccountStatus(2);
                if (accountTwoState == true) {
                    buttonSignInTwo.setText(getString(R.string.action_unregister));
                } else {
                    buttonSignInTwo.setText(getString(R.string.action_register));
                }
                if (textXymphonyUrlTwo.getVisibility() == View.VISIBLE) {
                    titlePasswordTwo.setVisibility(View.GONE);
                    textXymphonyUrlTwo.setVisibility(View.GONE);
                    textXymphonyUrlLanTwo.setVisibility(View.GONE);
                    textXymphonyPortTwo.setVisibility(View.GONE);
                    textAccountTwo.setVisibility(View.GONE);
                    textAuthIdTwo.setVisibility(View.GONE);
                    textPasswordTwo.setVisibility(View.GONE);
                    textPasswordTwoLayout.setVisibility(View.GONE);
                    buttonSignInTwo.setVisibility(View.GONE);
                    buttonDeleteTwo.setVisibility(View.GONE);
                } else {
                    titlePasswordOne.setVisibility(View.GONE);
                    textXymphonyUrlOne.setVisibility(View.GONE);
                    textXymphonyUrlLanOne.setVisibility(View.GONE);
                    textXymphonyPortOne.setVisibility(View.GONE);
                    textAccountOne.setVisibility(View.GONE);
                    textAuthIdOne.setVisibility(View.GONE);
                    textPasswordOne.setVisibility(View.GONE);
                    textPasswordOneLayout.setVisibility(View.GONE);
                    buttonSignInOne.setVisibility(View.GONE);
                    buttonDeleteOne.setVisibility(View.GONE);

                    titlePasswordTwo.setVisibility(View.VISIBLE);
                    textXymphonyUrlTwo.setVisibility(View.VISIBLE);
                    textXymphonyUrlLanTwo.setVisibility(View.VISIBLE);
                    textXymphonyPortTwo.setVisibility(View.VISIBLE);
                    textAccountTwo.setVisibility(View.VISIBLE);
                    textAuthIdTwo.setVisibility(View.VISIBLE);
                    textPasswordTwo.setVisibility(View.VISIBLE);
                    textPasswordTwoLayout.setVisibility(View.VISIBLE);
                    buttonSignInTwo.setVisibility(View.VISIBLE);
                    buttonDeleteTwo.setVisibility(View.VISIBLE);
                }
            }
        });
        // Sign-in for account 1. When checkCredentials fails, nothing else happens, and the errors
        // and focus it set are left for the user. Otherwise the state picks the action: false
        // saves and registers, true unregisters. Example: for a registered account whose port was
        // just edited, the port watcher has set the state false, so a press saves the new port and
        // registers again instead of unregistering.
        buttonSignInOne.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                registerProgress();

                boolean cancel = false;
                // Runs for both actions, so unregistering also requires every required input of
                // account 1 to be filled.
                if (!checkCredentials("1")) {
                    cancel = true;
                }
                if (cancel == false) {
                    if (accountOneState == false) {
                        // newAccount takes the inputs in the order URL, LAN URL, port, account,
                        // auth ID, password. populateAccount reads them back in a different index
                        // order, so both sides must stay in step with DBAccountHelper.
                        accountDBObject.newAccount("1",
                                textXymphonyUrlOne.getText().toString(),
                                textXymphonyUrlLanOne.getText().toString(),
                                textXymphonyPortOne.getText().toString(),
                                textAccountOne.getText().toString(),
                                textAuthIdOne.getText().toString(),
                                textPasswordOne.getText().toString());
                        // Labels are refreshed straight from the inputs, without reloading from
                        // the database. After this the activity is asked to adjust and then
                        // register account 1, in that order. The state field and label are left as
                        // they are on this path and pick up the activity's status the next time
                        // the header is tapped.
                        titleXymphonyUrlOne.setText(getString(R.string.prompt_xymphony_url) + ": " + textXymphonyUrlOne.getText().toString());
                        titleXymphonyUrlLanOne.setText(getString(R.string.prompt_xymphony_url_lan) + ": " + textXymphonyUrlLanOne.getText().toString());
                        titleXymphonyPortOne.setText(getString(R.string.prompt_xymphony_port) + ": " + textXymphonyPortOne.getText().toString());
                        titleAccountOne.setText(getString(R.string.prompt_account) + ": " + textAccountOne.getText().toString());
                        titleAuthIdOne.setText(getString(R.string.prompt_auth_id) + ": " + textAuthIdOne.getText().toString());
                        ((SipPhone) getActivity()).adjustAccount(1);
                        ((SipPhone) getActivity()).registerAccount(1);
                    } else {
                        // Cleared before the activity call, so the button reads register at once.
                        accountOneState = false;
                        buttonSignInOne.setText(getString(R.string.action_register));
                        ((SipPhone) getActivity()).unregisterAccount(1);
                    }
                    // The form closes after either action if it is open.
                    if (textXymphonyUrlOne.getVisibility() == View.VISIBLE) {
                        titlePasswordOne.setVisibility(View.GONE);
                        textXymphonyUrlOne.setVisibility(View.GONE);
                        textXymphonyUrlLanOne.setVisibility(View.GONE);
                        textXymphonyPortOne.setVisibility(View.GONE);
                        textAccountOne.setVisibility(View.GONE);
                        textAuthIdOne.setVisibility(View.GONE);
                        textPasswordOne.setVisibility(View.GONE);
                        textPasswordOneLayout.setVisibility(View.GONE);
                        buttonSignInOne.setVisibility(View.GONE);
                        buttonDeleteOne.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Nothing is removed on this click; the dialog performs the delete only after
        // confirmation.
        buttonDeleteOne.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                deleteAccountConfirm(1);
            }
        });
        // Same flow as account 1's sign-in, with the Two widgets, the key "2" and account number
        // 2.
        buttonSignInTwo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                registerProgress();

                boolean cancel = false;
                if (!checkCredentials("2")) {
                    cancel = true;
                }
                if (cancel == false) {
                    // False also covers a registered account whose inputs were edited, so edits
                    // are always saved before registering again.
                    if (accountTwoState == false) {
                        accountDBObject.newAccount("2",
                                textXymphonyUrlTwo.getText().toString(),
                                textXymphonyUrlLanTwo.getText().toString(),
                                textXymphonyPortTwo.getText().toString(),
                                textAccountTwo.getText().toString(),
                                textAuthIdTwo.getText().toString(),
                                textPasswordTwo.getText().toString());
                        // Labels follow the saved inputs; the adjust and register calls that
                        // follow use account number 2, in that order.
                        titleXymphonyUrlTwo.setText(getString(R.string.prompt_xymphony_url) + ": " + textXymphonyUrlTwo.getText().toString());
                        titleXymphonyUrlLanTwo.setText(getString(R.string.prompt_xymphony_url_lan) + ": " + textXymphonyUrlLanTwo.getText().toString());
                        titleXymphonyPortTwo.setText(getString(R.string.prompt_xymphony_port) + ": " + textXymphonyPortTwo.getText().toString());
                        titleAccountTwo.setText(getString(R.string.prompt_account) + ": " + textAccountTwo.getText().toString());
                        titleAuthIdTwo.setText(getString(R.string.prompt_auth_id) + ": " + textAuthIdTwo.getText().toString());
                        ((SipPhone) getActivity()).adjustAccount(2);
                        ((SipPhone) getActivity()).registerAccount(2);
                    } else {
                        // Cleared before unregistering so the label switches at once.
                        accountTwoState = false;
                        buttonSignInTwo.setText(getString(R.string.action_register));
                        ((SipPhone) getActivity()).unregisterAccount(2);
                    }
                    // Closes account 2's form after either action if it is open.
                    if (textXymphonyUrlTwo.getVisibility() == View.VISIBLE) {
                        titlePasswordTwo.setVisibility(View.GONE);
                        textXymphonyUrlTwo.setVisibility(View.GONE);
                        textXymphonyUrlLanTwo.setVisibility(View.GONE);
                        textXymphonyPortTwo.setVisibility(View.GONE);
                        textAccountTwo.setVisibility(View.GONE);
                        textAuthIdTwo.setVisibility(View.GONE);
                        textPasswordTwo.setVisibility(View.GONE);
                        textPasswordTwoLayout.setVisibility(View.GONE);
                        buttonSignInTwo.setVisibility(View.GONE);
                        buttonDeleteTwo.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Deletion of account 2 likewise waits for confirmation.
        buttonDeleteTwo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                deleteAccountConfirm(2);
            }
        });
        // Any change to this input marks account 1 as needing registration, so the next press
        // saves and registers instead of unregistering. The other five inputs of account 1 get
        // identical watchers below.
        textXymphonyUrlOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Runs for programmatic setText calls as well as typing, including the clearing
                // done by the password focus listener.
                accountOneState = false;
                buttonSignInOne.setText(getString(R.string.action_register));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        textXymphonyUrlLanOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                accountOneState = false;
                buttonSignInOne.setText(getString(R.string.action_register));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        textXymphonyPortOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                accountOneState = false;
                buttonSignInOne.setText(getString(R.string.action_register));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        textAccountOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                accountOneState = false;
                buttonSignInOne.setText(getString(R.string.action_register));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        textAuthIdOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                accountOneState = false;
                buttonSignInOne.setText(getString(R.string.action_register));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Watching the password too means clearing or retyping it also forces a fresh save and
        // registration.
        textPasswordOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                accountOneState = false;
                buttonSignInOne.setText(getString(R.string.action_register));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Gaining focus clears the password input and enables the show-password toggle. The
        // clearing fires the password watcher above, so focusing alone resets account 1 to
        // register. The toggle is therefore enabled only while the loaded password has just been
        // wiped, and it is turned off again when focus leaves.
        textPasswordOne.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus){
                if (hasFocus) {
                    textPasswordOneLayout.setPasswordVisibilityToggleEnabled(true);
                    textPasswordOne.setText("");
                } else {
                    textPasswordOneLayout.setPasswordVisibilityToggleEnabled(false);
                }
            }
        });
        // Account 2's watchers mirror account 1's, resetting accountTwoState and the second
        // sign-in label.
        textXymphonyUrlTwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                accountTwoState = false;
                buttonSignInTwo.setText(getString(R.string.action_register));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        textXymphonyUrlLanTwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                accountTwoState = false;
                buttonSignInTwo.setText(getString(R.string.action_register));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        textXymphonyPortTwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                accountTwoState = false;
                buttonSignInTwo.setText(getString(R.string.action_register));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        textAccountTwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                accountTwoState = false;
                buttonSignInTwo.setText(getString(R.string.action_register));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        textAuthIdTwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                accountTwoState = false;
                buttonSignInTwo.setText(getString(R.string.action_register));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // As with account 1, watching the password means clearing it on focus also resets the
        // state.
        textPasswordTwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                accountTwoState = false;
                buttonSignInTwo.setText(getString(R.string.action_register));
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Same focus rule as account 1: focus wipes the input and enables the toggle, and the wipe
        // resets account 2 through its watcher.
        textPasswordTwo.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus){
                if (hasFocus) {
                    textPasswordTwoLayout.setPasswordVisibilityToggleEnabled(true);
                    textPasswordTwo.setText("");
                } else {
                    textPasswordTwoLayout.setPasswordVisibilityToggleEnabled(false);
                }
            }
        });

        // By now every listener is attached, so later programmatic text changes, such as
        // populateAccount after a delete, reach the watchers.
        return root;

    }

    /**
     * Loads each stored account into its cached strings, labels and inputs, or shows the cached
     * placeholders when none is stored. Accounts are looked up by the keys "1" and "2", each
     * independently of the other.
     */
    private void populateAccount() {
        // Check for previously defined accounts, if account defined fill in profile
        if (accountDBObject.accountDefined("1") == true) {
            // Indices read: 1 URL, 2 LAN URL, 3 auth ID, 4 password, 5 account, 6 port. Index 0 is
            // not read, so the array must hold at least seven entries.
            String[] result = accountDBObject.getAccountsData("1");
            xymphonyUrlOne = result[1];
            xymphonyUrlLanOne = result[2];
            authIdOne = result[3];
            passwordOne = result[4];
            accountOne = result[5];
            xymphonyPortOne = result[6];
            titleXymphonyUrlOne.setText(getString(R.string.prompt_xymphony_url) + ": " + xymphonyUrlOne);
            titleXymphonyUrlLanOne.setText(getString(R.string.prompt_xymphony_url_lan) + ": " + xymphonyUrlLanOne);
            titleXymphonyPortOne.setText(getString(R.string.prompt_xymphony_port) + ": " + xymphonyPortOne);
            titleAuthIdOne.setText(getString(R.string.prompt_auth_id) + ": " + authIdOne);
            titleAccountOne.setText(getString(R.string.prompt_account) + ": " + accountOne);
            // When this runs again from the delete dialog, the watchers are already attached.
            // Filling a still-stored account's inputs here then sets its state false and its
            // button label to register.
            textXymphonyUrlOne.setText(xymphonyUrlOne);
            textXymphonyUrlLanOne.setText(xymphonyUrlLanOne);
            textXymphonyPortOne.setText(xymphonyPortOne);
            textAuthIdOne.setText(authIdOne);
            textAccountOne.setText(accountOne);
            textPasswordOne.setText(passwordOne);
        }
        else {
            // Only the labels change in this branch, and the inputs keep their current text. On
            // the first call the cached fields hold the account_undefined string from
            // onCreateView, so each label reads prompt, ": ", placeholder.
            titleXymphonyUrlOne.setText(getString(R.string.prompt_xymphony_url) + ": " + xymphonyUrlOne);
            titleXymphonyUrlLanOne.setText(getString(R.string.prompt_xymphony_url_lan) + ": " + xymphonyUrlLanOne);
            titleXymphonyPortOne.setText(getString(R.string.prompt_xymphony_port) + ": " + xymphonyPortOne);
            titleAuthIdOne.setText(getString(R.string.prompt_auth_id) + ": " + authIdOne);
            titleAccountOne.setText(getString(R.string.prompt_account) + ": " + accountOne);
        }
        // Account 2 is loaded the same way, whatever happened with account 1.
        if (accountDBObject.accountDefined("2") == true) {
            // Same index layout as for account 1: 1 URL, 2 LAN URL, 3 auth ID, 4 password, 5
            // account, 6 port.
            String[] result = accountDBObject.getAccountsData("2");
            xymphonyUrlTwo = result[1];
            xymphonyUrlLanTwo = result[2];
            authIdTwo = result[3];
            passwordTwo = result[4];
            accountTwo = result[5];
            xymphonyPortTwo = result[6];
            titleXymphonyUrlTwo.setText(getString(R.string.prompt_xymphony_url) + ": " + xymphonyUrlTwo);
            titleXymphonyUrlLanTwo.setText(getString(R.string.prompt_xymphony_url_lan) + ": " + xymphonyUrlLanTwo);
            titleXymphonyPortTwo.setText(getString(R.string.prompt_xymphony_port) + ": " + xymphonyPortTwo);
            titleAuthIdTwo.setText(getString(R.string.prompt_auth_id) + ": " + authIdTwo);
            titleAccountTwo.setText(getString(R.string.prompt_account) + ": " + accountTwo);
            textXymphonyUrlTwo.setText(xymphonyUrlTwo);
            textXymphonyUrlLanTwo.setText(xymphonyUrlLanTwo);
            textXymphonyPortTwo.setText(xymphonyPortTwo);
            textAuthIdTwo.setText(authIdTwo);
            textAccountTwo.setText(accountTwo);
            textPasswordTwo.setText(passwordTwo);
        }
        else {
            // As for account 1, only the labels are rewritten and the inputs keep their text.
            titleXymphonyUrlTwo.setText(getString(R.string.prompt_xymphony_url) + ": " + xymphonyUrlTwo);
            titleXymphonyUrlLanTwo.setText(getString(R.string.prompt_xymphony_url_lan) + ": " + xymphonyUrlLanTwo);
            titleXymphonyPortTwo.setText(getString(R.string.prompt_xymphony_port) + ": " + xymphonyPortTwo);
            titleAuthIdTwo.setText(getString(R.string.prompt_auth_id) + ": " + authIdTwo);
            titleAccountTwo.setText(getString(R.string.prompt_account) + ": " + accountTwo);
        }
    }

    /**
     * Validates one account's inputs, chosen by the key "1" or "2"; any other key checks nothing
     * and returns true. Every empty required input gets its own error, not just the first. Focus
     * goes to the last empty one in check order: password, auth ID, account, port, URL. Example:
     * an empty password and an empty port give two errors and move focus to the port. Returns
     * false when any error was set.
     */
    private boolean checkCredentials(String account) {
        boolean cancel = false;
        View focusView = null;
        String password;
        String authId;
        String account1;
        String ip;
        String xymphonyUrlLan;
        String port;
        // The password is checked first, so it wins focus only when every later input is filled.
        if (account.equals("1")) {
            password = textPasswordOne.getText().toString();
            if (TextUtils.isEmpty(password)) {
                textPasswordOne.setError(getString(R.string.error_field_required_password));
                focusView = textPasswordOne;
                cancel = true;
            }
            authId = textAuthIdOne.getText().toString();
            if (TextUtils.isEmpty(authId)) {
                textAuthIdOne.setError(getString(R.string.error_field_required_accesscode));
                focusView = textAuthIdOne;
                cancel = true;
            }
            account1 = textAccountOne.getText().toString();
            if (TextUtils.isEmpty(account1)) {
                textAccountOne.setError(getString(R.string.error_field_required_account));
                focusView = textAccountOne;
                cancel = true;
            }
            xymphonyUrlLan = textXymphonyUrlLanOne.getText().toString();
            if (!TextUtils.isEmpty(xymphonyUrlLan)) {
            }
            // The port is only checked for being non-empty; any text passes.
            port = textXymphonyPortOne.getText().toString();
            if (TextUtils.isEmpty(port)) {
                textXymphonyPortOne.setError(getString(R.string.error_field_valid_port));
                focusView = textXymphonyPortOne;
                cancel = true;
            }
            // The URL is checked last, so an empty URL always takes focus.
            ip = textXymphonyUrlOne.getText().toString();
            if (TextUtils.isEmpty(ip)) {
                textXymphonyUrlOne.setError(getString(R.string.error_field_required_ip));
                focusView = textXymphonyUrlOne;
                cancel = true;
            }
        }
        // Same checks and order for account 2's inputs.
        if (account.equals("2")) {
            password = textPasswordTwo.getText().toString();
            if (TextUtils.isEmpty(password)) {
                textPasswordTwo.setError(getString(R.string.error_field_required_password));
                focusView = textPasswordTwo;
                cancel = true;
            }
            authId = textAuthIdTwo.getText().toString();
            if (TextUtils.isEmpty(authId)) {
                textAuthIdTwo.setError(getString(R.string.error_field_required_accesscode));
                focusView = textAuthIdTwo;
                cancel = true;
            }
            account1 = textAccountTwo.getText().toString();
            if (TextUtils.isEmpty(account1)) {
                textAccountTwo.setError(getString(R.string.error_field_required_account));
                focusView = textAccountTwo;
                cancel = true;
            }
            xymphonyUrlLan = textXymphonyUrlLanTwo.getText().toString();
            if (!TextUtils.isEmpty(xymphonyUrlLan)) {
            }
            port = textXymphonyPortTwo.getText().toString();
            if (TextUtils.isEmpty(port)) {
                textXymphonyPortTwo.setError(getString(R.string.error_field_valid_port));
                focusView = textXymphonyPortTwo;
                cancel = true;
            }
            ip = textXymphonyUrlTwo.getText().toString();
            if (TextUtils.isEmpty(ip)) {
                textXymphonyUrlTwo.setError(getString(R.string.error_field_required_ip));
                focusView = textXymphonyUrlTwo;
                cancel = true;
            }
        }
        // focusView is non-null here, because every branch that sets cancel also sets it.
        if (cancel == true) {
            focusView.requestFocus();
            return false;
        }
        // Reached when all required inputs of the chosen account hold text, or when the key
        // matched neither account.
        return true;
    }

    private boolean isURLValid(String url) {
        return PATTERN.matcher(url).matches();
    }

    /**
     * Asks before deleting the given account number. Both buttons are created with null listeners,
     * and the delete action is attached in onShow, because getButton returns the button only once
     * the dialog has been shown.
     */
    private void deleteAccountConfirm(final int accountNumberToDelete) {
        // Built with the context from SipPhone.getContext() rather than this fragment's own.
        final AlertDialog myBuilder = new AlertDialog.Builder(SipPhone.getContext()).
                setTitle(getString(R.string.title_delete)).
                setPositiveButton(getString(R.string.button_delete), null).
                setNegativeButton(getString(R.string.add_favorite_cancel_button), null).
                create();
        // The cancel button keeps the dialog's default handling and just closes it.
        myBuilder.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Setting a listener on the button itself replaces the dialog's own close-on-click
                // behaviour, so the handler must close the dialog.
                Button deleteButton = myBuilder.getButton(AlertDialog.BUTTON_POSITIVE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The number is turned into the string key, for example 2 becomes "2",
                        // matching the keys used by newAccount and populateAccount. The record is
                        // removed, the activity unregisters the account, and populateAccount then
                        // refreshes the screen from what remains stored.
                        accountDBObject.deleteAccount("" + accountNumberToDelete);
                        ((SipPhone) getActivity()).unregisterAccount(accountNumberToDelete);
                        populateAccount();
                        // Closes the dialog by hand, as the replaced button listener no longer
                        // does it.
                        myBuilder.cancel();
                    }
                });
            }
        });
        // onShow runs after this call, which is when the delete handler is attached.
        myBuilder.show();

    }

    private void registerProgress() {
    }
}
