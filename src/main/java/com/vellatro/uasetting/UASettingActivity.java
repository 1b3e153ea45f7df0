/*
 * Lets the user choose which user-agent string a WebView caller should use, in one of three modes:
 * the WebView's built-in default, an "other" string picked from a list read from a text file on
 * external storage, or custom text typed by the user. initView loads the saved mode and strings
 * from Settings.System and selects the matching radio button. The radio-group listener then
 * switches modes, filling the editor and toggling whether it can be edited. OK returns the mode
 * and the active mode's string to the caller in a result Intent, while Cancel finishes without
 * setting a result.
 */
package com.vellatro.uasetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UASettingActivity extends Activity {

    private Button mBtnOk;
    private RadioButton mBtnDefault;
    private RadioButton mBtnOther;
    private RadioButton mBtnCustom;
    private Button mBtnCancel;
    private RadioGroup mRadioGroup;
    private EditText mEditor;
    private WebView mWebView = null;

    /**
     * Current mode: 0 is default, 1 is other, 2 is custom. It decides what the editor shows,
     * whether it is editable, and which extra OK puts in the result.
     */
    private int mUaChoice;
    private String mCustomUaStr = null;
    private String mOtherUaStr = null;
    private String mDefaultUaStr = null;
    /**
     * Index ticked in the "other" dialog, used to read mChooseExternalUaValue when OK is pressed.
     */
    private int mOtherUaChoice;
    /**
     * Values from the most recent file parse, in the same order as the names shown in the dialog.
     */
    String []mChooseExternalUaValue;

    private RadioGroup.OnCheckedChangeListener mListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                default:
                    Log.d("eng/user-agent", "checkedId is <" + checkedId + ">");
                    break;
                case R.id.default_ua:
                    mEditor.setText(mDefaultUaStr);
                    mUaChoice = 0;
                    break;
                case R.id.other_ua:
                    // A value of 1 means "other" is already the active mode, for example after
                    // initView restored it. In that case the stored string is shown again and the
                    // file is not reread.
                    if(mUaChoice == 1) {
                        mEditor.setText(mOtherUaStr);
                    } else {
                        // Entries in the file look like <name=value/>
                        String otherUserAgent = userAgentRead("documents" + File.separator + "UserAgent.txt");
                        if (otherUserAgent != null) {
                            // The piece after the last "/>" is never parsed as an entry. Because
                            // userAgentRead decodes its whole 1024-byte buffer, that piece
                            // normally holds the zero-filled rest of the buffer. A text with no
                            // "/>" at all yields empty arrays and an empty dialog list.
                            String []uaAgent = otherUserAgent.split("/>");
                            String []key = new String[uaAgent.length - 1];
                            mChooseExternalUaValue = new String[uaAgent.length - 1];
                            int num;
                            for (int i = 0; i < (uaAgent.length - 1); i++) {
                                // Everything up to and including "<" is dropped. If there is no
                                // "<", indexOf gives -1 and substring(0) keeps the whole piece.
                                // Example: "\n<Phone=UA1" becomes "Phone=UA1", "=" is found at 5,
                                // the key is "Phone" and the value is "UA1".
                                num = uaAgent[i].indexOf("<");
                                otherUserAgent = uaAgent[i].substring(num + 1);
                                num = otherUserAgent.indexOf("=");
                                // An entry without "=" is both its own name and its value.
                                key[i] = (num < 0 ? otherUserAgent : otherUserAgent.substring(0, num)).trim();
                                mChooseExternalUaValue[i] = otherUserAgent.substring(num + 1).trim();
                                Log.d("eng/user-agent", "onCheckedChanged uaAgent.length = " + uaAgent.length + ", uaAgent["+i+"]= " + uaAgent[i]);
                                Log.d("eng/user-agent", "onCheckedChanged otherUserAgent = " + otherUserAgent + ", num == " + num
                                        + ",key==" + key + ",value==" +mChooseExternalUaValue);
                            }
                            // show() returns at once, so the lines after this block run before the
                            // user picks anything. Each dialog starts on the preselected first entry.
                            mOtherUaChoice = 0;
                            new AlertDialog.Builder(UASettingActivity.this).setTitle(getString(R.string.ua_other_title)).setSingleChoiceItems(key, 0,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                                mOtherUaChoice = which;
                                        }
                                    }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.e("eng/user-agent", "mChooseExternalUaValue.length = " + mChooseExternalUaValue.length);
									// This check stops an empty list from being read.
									if(mChooseExternalUaValue.length > mOtherUaChoice){
										mOtherUaStr = mChooseExternalUaValue[mOtherUaChoice];
										mEditor.setText(mOtherUaStr);
									}
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.read_ua_error), Toast.LENGTH_SHORT).show();
                        }
                        // Until the dialog's OK is pressed, the editor shows the previously stored
                        // other string, which may be null. The mode becomes 1 even if the file
                        // could not be read or the dialog is later cancelled.
                        mEditor.setText(mOtherUaStr);
                        mUaChoice = 1;
                    }
                    break;
                case R.id.custom_ua:
                    mEditor.setText(mCustomUaStr);
                    mEditor.setSelection(mEditor.getText().length());
                    mUaChoice = 2;
                    break;
            }
            // Only custom mode lets the editor take focus and show white. Every other mode greys
            // it out, drops focus and hides the soft keyboard, so the text cannot be edited.
            if (2 == mUaChoice) {
                mEditor.setBackgroundColor(Color.WHITE);
                mEditor.setTextColor(Color.BLACK);
                mEditor.setFocusableInTouchMode(true);
            } else {
                mEditor.setBackgroundColor(Color.GRAY);
                mEditor.setTextColor(Color.BLACK);
                mEditor.setFocusableInTouchMode(false);
                mEditor.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
            }
            Log.d("eng/user-agent", "mUaChoice: " + mUaChoice);
        }
     };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uasetting);
        mRadioGroup = findViewById(R.id.ua_group);
        mRadioGroup.setOnCheckedChangeListener(mListener);
        mBtnDefault = findViewById(R.id.default_ua);
        mBtnOther = findViewById(R.id.other_ua);
        mBtnCustom = findViewById(R.id.custom_ua);
        mEditor = findViewById(R.id.ua_editor);
        mBtnOk = findViewById(R.id.btn_ok);
        mBtnCancel = findViewById(R.id.btn_cancel);
        mWebView = new WebView(this);
        initView();
    }
 
    private void initView() {
        // The mode defaults to 0 when the setting is absent. The two strings are null when their
        // settings are absent.
        mUaChoice = Settings.System.getInt(getContentResolver(), "user_agent_choice", 0);
        mCustomUaStr = Settings.System.getString(getContentResolver(), "custom_user_agent_string");
        mOtherUaStr = Settings.System.getString(getContentResolver(), "other_user_agent_string");
        mWebView.getSettings();
        // The default agent is taken from the platform rather than from settings, so default mode
        // always shows the WebView's current built-in string.
        mDefaultUaStr = WebSettings.getDefaultUserAgent(this);

        Log.d("eng/user-agent", "-->initView-->mCustomUaStr is <" + mCustomUaStr + ">");
        Log.d("eng/user-agent", "-->initView-->mDefaultUaStr is <" + mDefaultUaStr + ">");
        Log.d("eng/user-agent", "-->initView-->mUaChoice is <" + mUaChoice + ">");
        if (2 == mUaChoice) {
            mEditor.setBackgroundColor(Color.WHITE);
            mEditor.setTextColor(Color.BLACK);
        } else {
            mEditor.setBackgroundColor(Color.GRAY);
            mEditor.setTextColor(Color.BLACK);
        }

        // In every mode the editor starts without focus and with the keyboard hidden. Only the
        // radio listener sets it focusable in touch mode.
        mEditor.setFocusableInTouchMode(false);
        mEditor.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
 
        switch (mUaChoice) {
        // Any stored mode other than 1 or 2 falls through to default, and mUaChoice is normalised
        // to 0 so that OK returns a valid mode.
        default:
        case 0:
            mBtnDefault.setChecked(true);
            mEditor.setText(mDefaultUaStr);
            mUaChoice = 0;
            break;
        case 1:
            mBtnOther.setChecked(true);
            mEditor.setText(mOtherUaStr);
            break;
        case 2:
            mBtnCustom.setChecked(true);
            mEditor.setText(mCustomUaStr);
            // Puts the cursor after the custom text so that typing appends to it.
            mEditor.setSelection(mEditor.getText().length());
            break;
        }

        // A tap requests focus only in custom mode. In the other modes it clears focus, which
        // keeps the read-only text from being edited.
        mEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("eng/user-agent", "-->mEditor-->onClick()");
                if (2 == mUaChoice) {
                    Log.d("eng/user-agent", "-->mEditor-->setFocusable = true");
                    mEditor.requestFocus();
                } else {
                    mEditor.clearFocus();
                }
            }
        });

        mEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("eng/user-agent", "-->mEditor-->OnFocusChange()");
                if (2 == mUaChoice) {
                }
           }
        });
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Intent always carries user_agent_choice. It carries only the string extra
                // for the active mode: in default mode no string is sent, and the caller can
                // derive the default itself.
                Intent intent = new Intent();
                try {
                    Log.d("eng/user-agent", "-->mBtnOk.onClick-->mUaChoice is <" + mUaChoice + ">");
                    intent.putExtra("user_agent_choice", mUaChoice);
                    if (2 == mUaChoice) {
                        // The custom string is read from the editor at the moment OK is pressed,
                        // so any edits are included. The other string comes from mOtherUaStr as
                        // set by the dialog or by initView.
                        mCustomUaStr = mEditor.getText().toString();
                        Log.d("eng/user-agent", "-->mBtnOk.onClick-->mCustomUaStr is <" + mCustomUaStr + ">");
                        intent.putExtra("custom_user_agent_string", mCustomUaStr);
                    } else if(1 == mUaChoice) {
                        Log.d("eng/user-agent", "-->mBtnOk.onClick-->mOtherUaStr is <" + mOtherUaStr + ">");
                        intent.putExtra("other_user_agent_string", mOtherUaStr);
                    }
                } catch (NumberFormatException e) {
                    Log.e("eng/user-agent", "Save User-Agent choice failed!", e);
                }
                // Nothing is written to Settings.System here. Storing the returned values is left
                // to the activity that started this one.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult call is made, so the caller gets Activity's default cancelled
                // result and the stored settings stay as they were.
                finish();
            }
        });
    }

    /**
     * Returns the start of a file under the external storage root, or null when storage is not
     * mounted, the file is absent or reading fails. The file name is relative, for example
     * "documents/UserAgent.txt".
     */
    public String userAgentRead(String filename) {
        try {
            byte[] byteArray = null;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + filename);
                if(file.exists()){
                    FileInputStream fis = new FileInputStream(file);
                    // At most 1024 bytes are read, in a single call.
                    byteArray = new byte[1024];
                    fis.read(byteArray);
                    fis.close();
                    Log.i("eng/user-agent","read user agent file success");
                    // The count returned by read is ignored, so the whole 1024-byte buffer is
                    // decoded with the platform default charset, including the zero bytes past the
                    // data. The caller's split depends on that trailing filler.
                    return new String(byteArray);
                } else {
                    Log.i("eng/user-agent","user agent file is not exits");
                    return null;
                }
            } else {
                Log.i("eng/user-agent","SD card is not mounted");
                return null;
            }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        return null;
    }
}
