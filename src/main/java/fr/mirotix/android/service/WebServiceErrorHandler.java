/*
 * Shows API errors and plain messages as a full-screen toast built from a custom layout, and signs
 * the user out on an authorisation failure. handleFailure takes the message from the error body,
 * falling back to a connection message when no body can be read, then on a 401 status clears
 * stored preferences and restarts MainActivity. Every method casts its context to Activity, so
 * callers must pass an Activity.
 */
package fr.mirotix.android.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import fr.mirotix.android.MainActivity;
import fr.mirotix.android.R;
import fr.mirotix.android.domain.requestbody.ErrorResponse;

import retrofit.RetrofitError;

public class WebServiceErrorHandler {

	/**
	 * Context must be an Activity, since it is cast to find the popup's root view and later
	 * finished.
	 */
	public static void handleFailure(RetrofitError error, Context context, LayoutInflater inflater) {
		
	    	// custom error popup
	    	View layout = inflater.inflate(R.layout.custom_error_popup, (ViewGroup) ((Activity) context).findViewById(R.id.custom_popup_layout));

			TextView title = (TextView) layout.findViewById(R.id.title);
			TextView text = (TextView) layout.findViewById(R.id.popup_text);
	    	
			try {
				// getBody converts the response using the callback's declared type, so the cast
				// fits endpoints typed Callback<ErrorResponse>; a failed conversion or cast, or a
				// network error with no body, lands in the catch and the connection message is
				// shown instead.
				ErrorResponse errorResponse = (ErrorResponse) error.getBody();
				text.setText(errorResponse.error);
			} catch (RuntimeException e) {
				Log.e("WebServiceErrorHandler", "No error body to show", e);
				
				text.setText("Merci de vérifier votre connexion internet.");
			}
			
			Toast toast = new Toast(context.getApplicationContext());
			// FILL gravity stretches the toast over the whole screen; the application context
			// keeps it from holding the Activity.
			toast.setGravity(Gravity.FILL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();

			try {
				// getResponse is null when no HTTP response arrived, and the resulting exception
				// is caught below, so only real 401 replies trigger the sign-out.
				if (error.getResponse().getStatus() == 401) {
				    SharedPreferences mSharedPreferences = context.getSharedPreferences("mirotix_preferences", Context.MODE_PRIVATE);
				    SharedPreferences.Editor editor = mSharedPreferences.edit();
				    // Clears every key in the preferences file, so any stored login and token are
				    // gone before the restart.
				    editor.clear();
				    editor.apply();
				    // Restart on the main screen
				    Intent i = new Intent(context, MainActivity.class);
				    // CLEAR_TOP drops activities above MainActivity and NEW_TASK lets the start
				    // proceed; the current activity is then finished.
				    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				    context.startActivity(i);
				    ((Activity) context).finish();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Leaves the title view as the layout defines it and sets only the body text.
	 */
	public static void popupMessage(String message, Context context, LayoutInflater inflater) {
    	// custom error popup
    	View layout = inflater.inflate(R.layout.custom_error_popup, (ViewGroup) ((Activity) context).findViewById(R.id.custom_popup_layout));

		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView text = (TextView) layout.findViewById(R.id.popup_text);
		text.setText(message);
		
		Toast toast = new Toast(context.getApplicationContext());
		toast.setGravity(Gravity.FILL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}
	
	public static void popupMessage(String messageTitle, String message, Context context, LayoutInflater inflater) {
    	// custom error popup
    	View layout = inflater.inflate(R.layout.custom_error_popup, (ViewGroup) ((Activity) context).findViewById(R.id.custom_popup_layout));

		TextView title = (TextView) layout.findViewById(R.id.title);
		// A null or empty title hides the title view entirely instead of showing a blank line.
		if (messageTitle == null || "".equals(messageTitle)) {
			title.setVisibility(View.GONE);
		} else {
			title.setText(messageTitle);
		}
		TextView text = (TextView) layout.findViewById(R.id.popup_text);
		text.setText(message);
		
		Toast toast = new Toast(context.getApplicationContext());
		toast.setGravity(Gravity.FILL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}
}
