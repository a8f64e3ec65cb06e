/*
 * Login screen that checks the two input fields and then signs the user in off the UI thread.
 * onClick either shows an error dialog for an empty field, starts ConnexionTask with the login and
 * password, or hands the two other buttons to the host TabsMainActivity. ConnexionTask shows a
 * progress dialog, calls DataManager.login in the background, then dismisses the dialog. It then
 * tells the host activity about a successful login, or shows the same error dialog used for empty
 * fields.
 */
package com.dratatro.jedonnemonavis.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.dratatro.jedonnemonavis.R;
import com.dratatro.jedonnemonavis.model.DataManager;
import com.dratatro.jedonnemonavis.utils.MyLog;
import com.dratatro.jedonnemonavis.utils.UIUtils;

public class LoginFragment extends SherlockFragment implements View.OnClickListener {
	/**
	 * FIELDS
	 */
	public static final String TAG = LoginFragment.class.getSimpleName();
	
	private EditText editTextLogin;
	private EditText editTextPassword;
	private Button btnConnexion;
	private Button btnPasswordForgotten;
	private Button btnNewAccount;
	/**
	 * Created in onPreExecute and cancelled and cleared in onPostExecute, so at most one login
	 * dialog is tracked at a time.
	 */
	private ProgressDialog progressDialog;

	public static LoginFragment newInstance() {
		LoginFragment fragment = new LoginFragment();
		return fragment;
	}

	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MyLog.d(TAG, "onCreateView()");
		View view = inflater.inflate(R.layout.fragment_login, container, false);		
		this.editTextLogin = (EditText) view.findViewById(R.id.editTextLogin);
		this.editTextPassword = (EditText) view.findViewById(R.id.editTextPassword);
		this.btnConnexion = (Button) view.findViewById(R.id.buttonProfileConnexion);
		this.btnPasswordForgotten = (Button) view.findViewById(R.id.buttonProfilePasswordForgotten);
		this.btnNewAccount = (Button) view.findViewById(R.id.buttonNewProfile);
		
		this.btnConnexion.setOnClickListener(this);
		this.btnPasswordForgotten.setOnClickListener(this);
		this.btnNewAccount.setOnClickListener(this);	
		return view;
	}
	
	
	@Override
    public void onClick(View v) {
    	
		switch (v.getId() ) 
    	{
		    case R.id.buttonProfileConnexion:
		    {
		    	String strLogin = editTextLogin.getEditableText().toString()	;
		    	String strPassword = editTextPassword.getEditableText().toString()	;
		    	
		    	// An empty login or password is caught here, before any network call, and gives
		    	// the same error message as a rejected login.
		    	if(strLogin==null || strPassword==null || strLogin.length()<=0 || strPassword.length()<=0) 
		    	{
		    		// Request data for login
		    		String title = getString(R.string.Error); 
		    		String message = getString(R.string.profile_login_error_dialog_message); 
		    		String positive = getString(R.string.OK);
		    		
		    		AlertDialog dialog = UIUtils.createAlertDialog(getActivity(), title, message, positive);
		    		dialog.show();
		    	}else 
		    	{	    		
		    		// The two values are passed in this order; doInBackground reads param[0] as
		    		// the login and param[1] as the password.
		    		new ConnexionTask().execute(strLogin, strPassword);
		    	}
		    	
		    	break;
		    }
		    case R.id.buttonProfilePasswordForgotten:
		    	((TabsMainActivity)getActivity()).actionShowPasswordAccountForgotten();
		        break;
		    case R.id.buttonNewProfile:
		    	((TabsMainActivity)getActivity()).actionShowCreateAccount();
		    	break;
        
    	}
		
    }
   
    
	
	
	private class ConnexionTask extends AsyncTask<String, Void, Void> 
	{
		/**
		 * Defaults to false, so the result is a failure unless login returns true. This covers a
		 * wrong number of params or an exception.
		 */
		boolean loginResult;
	    
	    @Override
	    protected void onPreExecute() 
	    {	   	
	    	progressDialog = ProgressDialog.show(getActivity(), 
			    			getString(R.string.profile_login_dialog_title), 
			    			getString(R.string.profile_login_dialog_message));	    	
	    	
	    	super.onPreExecute();
	    }
	    
	    protected Void doInBackground(String... param) 
	    {			
	    	String strLogin = null;
	    	String strPassword = null;
	    	// Any other parameter count skips the login call entirely, and loginResult stays
	    	// false.
	    	if (null != param && 2 == param.length) {
	    		strLogin = param[0];
	    		strPassword = param[1];
		    							
				DataManager dataManager = DataManager.getInstance(getActivity());				
				
				try {					
					loginResult = dataManager.login(getActivity(), strLogin,  strPassword);					
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
				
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
	    	
	    	// On success the host activity handles navigation; on failure the form stays as it is
	    	// so the user can try again.
	    	if(loginResult)
	    	{
	    		MyLog.d(TAG, "Succeed to login.");
	    		// Send the user to his page.
	    		
	    		((TabsMainActivity)getActivity()).actionUserSucceedToLogin();
	    		
	    	}else
	    	{
	    		MyLog.d(TAG, "Fail to login ");
	    		// Request data for login
	    		String title = getString(R.string.Error); 
	    		String message = getString(R.string.profile_login_error_dialog_message); 
	    		String positive = getString(R.string.OK);
	    		
	    		AlertDialog dialog = UIUtils.createAlertDialog(getActivity(), title, message, positive);
	    		dialog.show();
	    	}
	    }
	}

	


	
}
