/*
 * Screen where the user asks for a new password by entering an email address. The button handler
 * checks the text against Android's email address pattern and shows an error dialog if it does not
 * match. If it matches, it starts AskNewPasswordTask, which shows a progress dialog and calls
 * DataManager.getNewUserPassword in the background. The task then reports the result: on success,
 * dismissing the confirmation dialog finishes the activity; on failure, an error dialog leaves the
 * form open for another try. The action bar's Up button hides the keyboard and goes back.
 */
package com.dratatro.jedonnemonavis.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

/**
 * Activity launched to ask a forgotten password for a user account.
 */
public class PasswordForgottenActivity extends SherlockFragmentActivity implements View.OnClickListener {

	/**
	 * FIELDS
	 */
	public static final String TAG = PasswordForgottenActivity.class.getSimpleName();
	
	/**
	 * Shared between the task's onPreExecute, which shows it, and onPostExecute, which cancels it
	 * and sets it to null.
	 */
	private ProgressDialog progressDialog;
	private EditText editTextMail;
	private Button btnNewPassword;
	
	
	/**
	 * ACTIVITY
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.d(TAG, "onCreateView()");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_password_forgotten);
			
	    // Set up the action bar
		ActionBar ab = getSupportActionBar();
	    // Enable the Up button
		ab.setDisplayUseLogoEnabled(true); 
	    ab.setDisplayShowTitleEnabled(true); 
	    // Enables the Up caret, whose android.R.id.home selection is handled in
	    // onOptionsItemSelected.
	    ab.setDisplayHomeAsUpEnabled(true);
	    ab.setHomeButtonEnabled(true);
	    ab.setTitle(getString(R.string.profile_pwd_forgotten_title));
		
		this.editTextMail = (EditText) findViewById(R.id.editTextEmail);
		this.btnNewPassword = (Button) findViewById(R.id.buttonNewPassword);		
		this.btnNewPassword.setOnClickListener(this);
    }
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    
    	switch (item.getItemId()) 
    	{    	
    		case android.R.id.home:
                // This called when the up caret is touched
        		
        		
        		// force keyboard hiding
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// The keyboard is hidden before going back so it does not stay open over the
				// previous screen.
				imm.hideSoftInputFromWindow(editTextMail.getApplicationWindowToken(), 0);
                
                super.onBackPressed();
                
            break;            
    	}
    	// Returns true for every item, including ones this switch does not handle.
    	return true;
    }
	
	
	/**
	 * CLICK
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.buttonNewPassword: 
			MyLog.d(TAG, "btn 'new password' pressed.");
			String email = this.editTextMail.getText().toString();
			
			// Only an address matching Android's built-in email pattern starts a request; an empty
			// field fails this check.
			if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

				// The address is not passed to the task; doInBackground reads the field again when
				// it runs.
				new AskNewPasswordTask().execute();
			}
			else {
				// Invalid user email...
				AlertDialog dialog = UIUtils.createAlertDialog(this,
						getString(R.string.Error),
						getString(R.string.profile_pwd_forgotten_error_mail_dialog_message), 
						getString(R.string.OK));
				dialog.show();
			}
			
			break;
		}
	}

	/**
	 * TASKS
	 */
	private class AskNewPasswordTask extends AsyncTask<Void, Void, Void> 
	{
		boolean result;
	    
	    @Override
	    protected void onPreExecute() 
	    {	   	
	    	progressDialog = ProgressDialog.show(PasswordForgottenActivity.this,
	    			getString(R.string.profile_pwd_forgotten_running_dialog_title), 
	    			getString(R.string.profile_pwd_forgotten_running_dialog_message));	    	
	    	// Reset so each run starts as a failure; it becomes true only if getNewUserPassword
	    	// returns true without throwing.
	    	this.result = false;
	    	super.onPreExecute();
	    }
	    
	    protected Void doInBackground(Void... param) 
	    {	    		    							
			String email = PasswordForgottenActivity.this.editTextMail.getText().toString();
			
			DataManager dataManager = DataManager.getInstance(PasswordForgottenActivity.this);
    		
    		// throws WebserviceException
			try {
				this.result = dataManager.getNewUserPassword(PasswordForgottenActivity.this, email);				
			} catch (CommunicationManager.WebserviceException e) {
				e.printStackTrace();
			}
							
			return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void param) 
	    {
	    	
	    	if( null!=progressDialog ) {
	    		// Ending loading dialog.
	    		progressDialog.cancel();
	    		progressDialog = null;
	    	}
	    	
	    	if(this.result)
	    	{
	    		MyLog.d(TAG, "Succeeded in asking new password.");
	    		AlertDialog dialog = UIUtils.createAlertDialog(PasswordForgottenActivity.this,
	    				getString(R.string.profile_pwd_forgotten_ok_dialog_title), 
	    				getString(R.string.profile_pwd_forgotten_ok_dialog_message), getString(R.string.OK));
	    		
	    		// The activity is finished only after the user closes the success dialog, so the
	    		// confirmation message is seen first.
	    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						PasswordForgottenActivity.this.finish();			
					}
				});
	    		dialog.show();	    		
	    		
	    	}else
	    	{
	    		// On failure the activity stays open with the address still in the field, so the
	    		// request can be sent again.
	    		MyLog.d(TAG, "Failed to ask new password.");
	    		UIUtils.createAlertDialog(PasswordForgottenActivity.this, getString(R.string.Error), 
	    				getString(R.string.profile_pwd_forgotten_error_dialog_message), 
	    				getString(R.string.OK)).show();
	    	}
	    }
	}
}
