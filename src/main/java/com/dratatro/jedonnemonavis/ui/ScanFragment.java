package com.dratatro.jedonnemonavis.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.dratatro.jedonnemonavis.R;

/**
 * Onglet scan : un bouton qui lance le lecteur de code.
 */
public class ScanFragment extends SherlockFragment {

	public static ScanFragment newInstance() {
		return new ScanFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_scan, container, false);
		view.findViewById(R.id.buttonScan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TabsMainActivity) getActivity()).actionStartScan();
			}
		});
		return view;
	}
}
