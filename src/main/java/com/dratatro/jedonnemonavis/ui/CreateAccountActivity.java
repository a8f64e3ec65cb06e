/*
 * Lets a user create an account: on creation it shows the terms in a dialog that cannot be
 * cancelled, where refusing leaves the screen and accepting uncovers the form. The create button
 * checks the email and password fields in turn and, only when every check passes, starts
 * CreateProfileTask. That task shows a progress dialog, calls DataManager.createUser off the UI
 * thread and then shows either a success dialog or an error alert. Closing the success dialog
 * finishes the activity with RESULT_NEW_ACCOUNT_CREATED, while the error path keeps the form open
 * for another try.
 */
package com.dratatro.jedonnemonavis.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dratatro.jedonnemonavis.R;
import com.dratatro.jedonnemonavis.model.CommunicationManager;
import com.dratatro.jedonnemonavis.model.DataManager;
import com.dratatro.jedonnemonavis.utils.MyLog;
import com.dratatro.jedonnemonavis.utils.UIUtils;

public class CreateAccountActivity extends SherlockFragmentActivity implements View.OnClickListener {

    public final static String TAG = CreateAccountActivity.class.getSimpleName();

    /**
     * Passed to setResult when creation succeeds, so the launching activity can tell a new account
     * from leaving by back or up, which sets no result.
     */
    public final static int RESULT_NEW_ACCOUNT_CREATED = 1;

    private EditText editTextMail;
    private EditText editTextPassword;
    private EditText editTextPasswordVerif;
    private Button btnNewProfile;
    /**
     * Shared by CreateProfileTask: created in onPreExecute, then cancelled and cleared in
     * onPostExecute.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLog.d(TAG, "onCreateView()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_account);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setTitle(getString(R.string.profile_new_account_title));

        //UI works
        editTextMail = (EditText) findViewById(R.id.editTextEmail);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextPasswordVerif = (EditText) findViewById(R.id.editTextPasswordVerification);

        btnNewProfile = (Button) findViewById(R.id.buttonNewProfile);
        btnNewProfile.setOnClickListener(this);

        //show terms and conditions
        WebView wv = new WebView(this);
        wv.loadUrl("http://terms.example/static/apps/cgu.html");
        // Keeps links clicked inside the terms page in this WebView instead of handing them to
        // another app; returning true marks the URL as handled after loading it here.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return true;
            }
        });

        // Not cancelable, so back or a tap outside cannot skip the accept or refuse choice.
        AlertDialog dialogCGU = new AlertDialog.Builder(this).setTitle(R.string.cgu_title)
                .setCancelable(false)
                .setPositiveButton(R.string.cgu_btn_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.cancel();
                    }
                }).setNegativeButton(R.string.cgu_btn_refuse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.cancel();
                        // Refusing the terms leaves through the superclass back handling, without
                        // calling setResult.
                        CreateAccountActivity.super.onBackPressed();
                    }
                }).setView(wv).create();

        dialogCGU.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Force hide the soft keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before leaving so it is not left showing once this screen
                // closes.
                imm.hideSoftInputFromWindow(editTextMail.getApplicationWindowToken(), 0);

                super.onBackPressed();

                break;

            default:
                break;
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonNewProfile: {
                MyLog.d(TAG, "btn 'save profile' pressed.");

                String email = this.editTextMail.getText().toString();
                final String password = this.editTextPassword.getText().toString();
                String passwordVerif = this.editTextPasswordVerif.getText().toString();

                //validate the data before going further

                if (email.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    //invalid mail address
                    UIUtils.createAlertDialog(this,
                            getString(R.string.profile_invalid_entry_title),
                            getString(R.string.profile_invalid_entry_mail_invalid),
                            getString(R.string.OK)).show();
                } else if (password.length() < 4) {
                    //invalid password length
                    UIUtils.createAlertDialog(this,
                            getString(R.string.profile_invalid_entry_title),
                            getString(R.string.profile_invalid_entry_password_length, 4),
                            getString(R.string.OK)).show();
                } else if (passwordVerif.length() == 0) {
                    //password verification blank (not entered)
                    UIUtils.createAlertDialog(this,
                            getString(R.string.profile_invalid_entry_title),
                            getString(R.string.profile_invalid_entry_password_verification_blank),
                            getString(R.string.OK)).show();
                } else if (!passwordVerif.equals(password)) {
                    //password verification different from password
                    UIUtils.createAlertDialog(this,
                            getString(R.string.profile_invalid_entry_title),
                            getString(R.string.profile_invalid_entry_password_verification_mismatch),
                            getString(R.string.OK)).show();
                } else {
                    //send the creation through webservice
                    new CreateProfileTask().execute();
                }
                break;
            }

            default:
                break;
        }
    }

    private class CreateProfileTask extends AsyncTask<Void, Void, Void> {

        /**
         * Starts false in onPreExecute and becomes true only when createUser returns true; a
         * WebserviceException is caught and leaves it false, so a refused request and an error
         * both end in the same error alert.
         */
        boolean result;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(CreateAccountActivity.this,
                    getString(R.string.profile_new_account_create_dialog_title),
                    getString(R.string.profile_new_account_create_dialog_message));

            result = false;

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The fields are read again here rather than passed from onClick, so the values sent
            // are whatever the fields hold when the task runs.
            String email = editTextMail.getText().toString();
            String password = editTextPassword.getText().toString();

            DataManager dataManager = DataManager.getInstance(CreateAccountActivity.this);
            try {
                result = dataManager.createUser(CreateAccountActivity.this, email, password);
            } catch (CommunicationManager.WebserviceException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Cleared after cancelling so the field no longer holds a closed dialog.
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }

            if (result) {
                //user account creation succeeded
                MyLog.d(TAG, "Succeeded in creating the user account.");

                AlertDialog dialog = UIUtils.createAlertDialog(
                        CreateAccountActivity.this,
                        getString(R.string.profile_new_account_create_ok_dialog_title),
                        getString(R.string.profile_new_account_create_ok_dialog_message),
                        null, 3000);

                // Finishing is tied to dismissal, so the activity closes with the new-account
                // result however the success dialog is dismissed.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finishWithResult(RESULT_NEW_ACCOUNT_CREATED);
                    }
                });

                dialog.show();

            } else {
                //user account creation failed
                MyLog.d(TAG, "Failed to create the user account.");

                // On failure the activity stays open with the entered values, so the user can
                // correct them and press the button again.
                UIUtils.createAlertDialog(CreateAccountActivity.this,
                        getString(R.string.Error),
                        getString(R.string.profile_new_account_create_error_dialog_message),
                        getString(R.string.OK)).show();
            }
        }

    }

    /**
     * The result is set before finish() so the launching activity receives it.
     */
    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }


}
