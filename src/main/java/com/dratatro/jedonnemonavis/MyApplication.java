/*
 * On process start, enables ACRA crash reporting and then installs PushRegistrationImpl as the
 * push manager's request interface, so later push registration calls go through it.
 */
package com.dratatro.jedonnemonavis;

import android.app.Application;

import com.arellomobile.android.push.PushManager;
import com.dratatro.jedonnemonavis.model.PushRegistrationImpl;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
		formUri = "http://crash-reports.example/crash/add")
		
public class MyApplication extends Application
{

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The following line triggers the initialization of ACRA
		ACRA.init(this);
		
		// registration interface implementation 
		PushManager.setRequestInterface(new PushRegistrationImpl());
	}
}
