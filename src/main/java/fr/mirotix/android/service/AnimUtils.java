/*
 * Builds the modal loading spinner that screens show while a request is in progress.
 */
package fr.mirotix.android.service;

import android.app.ProgressDialog;
import android.content.Context;

import fr.mirotix.android.R;

public class AnimUtils {

	/**
	 * Crée un dialog progress avec un spinner.
	 * 
	 * @return ProgressDialog
	 */
	public static ProgressDialog setUpLoadingSpinner(Context activity) {
		// The dialog is created with the app's own theme and made non-cancelable, so the user
		// can't close it with Back; the caller must dismiss it.
		ProgressDialog loader = new ProgressDialog(activity, R.style.MyTheme);
		loader.setCancelable(false);
		loader.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		return loader;
	}
}
