package com.dratatro.jedonnemonavis.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class UIUtils {

	/** Applique l'alpha (0..255) à la couleur du texte */
	public static void setTextViewAlpha(TextView tv, int alpha) {
		int c = tv.getCurrentTextColor();
		tv.setTextColor(Color.argb(alpha, Color.red(c), Color.green(c), Color.blue(c)));
	}

	/** Dialogue (non affiché) avec un bouton qui le ferme */
	public static AlertDialog createAlertDialog(Context context, String title, String message, String positive) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(message);
		if (positive != null) {
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		return builder.create();
	}

	/** Idem, et se ferme seul autoDismissMs ms après son affichage */
	public static AlertDialog createAlertDialog(Context context, String title, String message, String positive, final int autoDismissMs) {
		final AlertDialog dialog = createAlertDialog(context, title, message, positive);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				}, autoDismissMs);
			}
		});
		return dialog;
	}
}
