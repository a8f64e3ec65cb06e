package com.dratatro.jedonnemonavis.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.dratatro.jedonnemonavis.R;

/**
 * Propose d'ouvrir les réglages de localisation quand le GPS est coupé.
 */
public class AskGPSDialogFragment extends DialogFragment {

	public static AskGPSDialogFragment newInstance() {
		return new AskGPSDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.gps_dialog_title)
				.setMessage(R.string.gps_dialog_message)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.btn_no, null)
				.create();
	}
}
