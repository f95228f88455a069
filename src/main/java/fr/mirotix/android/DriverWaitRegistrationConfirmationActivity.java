package fr.mirotix.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Écran affiché au driver une fois l'enregistrement terminé, en attente de validation du compte
 */
public class DriverWaitRegistrationConfirmationActivity extends Activity {

  /**
   * Only shows the layout; holds no state and sends no request.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_driver_wait_registration_confirmation);
  }

}
