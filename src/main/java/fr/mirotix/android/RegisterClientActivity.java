/*
 * A single form either creates a client account or, when the "modify" extra is true, edits one
 * prefilled from the "client_info" extra. A photo taken with the camera or picked from the gallery
 * is downsampled, cropped to 256x256, shown, and kept as base64 in encodedImage for the next
 * submission. register refuses to continue until the terms are accepted. It then builds a Client
 * with a Device and calls registerClient or updateClient. After registration it stores the
 * returned credentials and opens the confirmation-code screen; after an update it copies the
 * billing fields into preferences and closes. The camera file path is shared by createImageFile,
 * onSaveInstanceState, onCreate and onActivityResult, so it survives the activity being recreated
 * while the camera is open.
 */
package fr.mirotix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fr.mirotix.android.domain.Address;
import fr.mirotix.android.domain.Client;
import fr.mirotix.android.domain.Device;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.ImageUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegisterClientActivity extends Activity {

    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
     */
    public final static int REQUEST_TAKE_PICTURE = 0;
    public final static int REQUEST_PICK_PHOTO = 1;


    // View
    private ProgressDialog loader;
    private EditText firstNameText;
    private EditText lastNameText;
    private EditText emailText;
    private EditText phoneText;
    private DatePicker birthdayDate;
    private EditText passwordText;
    private EditText confirmPasswordText;
    private TextView loginButton;
    private TextView deleteButton;
    private TextView textCgu;
    /**
     * Gate checked by register. It is set from the checkbox by onCheckboxClicked, and forced true
     * in modify mode where the terms block is hidden.
     */
    private boolean cguChecked;

    private EditText refereeText;
    private CheckBox checkboxCgu;
    private SharedPreferences mSharedPreferences;

    /**
     * Taken from the "modify" extra, defaulting to false. It selects the prefill, which sections
     * are visible, and which web service register calls.
     */
    private boolean isModifyAccount;

    private EditText companyText;
    private EditText addressText;
    private EditText zipCodeText;
    private EditText cityText;
    private EditText countryText;
    private ImageView photoImageView;

    /**
     * Base64 of the last cropped photo. It stays null until a photo is chosen and is sent as
     * avatarEncoded.
     */
    private String encodedImage;

    private LinearLayout formBottom;
    private LinearLayout actionButtons;
    private LinearLayout cguLayout;
    /**
     * Full-size camera output file. It is set by createImageFile and restored from the saved
     * state.
     */
    private String mCurrentPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_register);
        // On recreation, onActivityResult runs after onCreate, so the path must be restored here
        // before the camera result is read.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("photo_path");
        }

        mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);


        isModifyAccount = getIntent().getBooleanExtra("modify", false);

        TextView selectPhoto = (TextView)findViewById(R.id.select_photo_button);
        photoImageView = (ImageView)findViewById(R.id.photo_image_view);
        selectPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        TextView createAccountLabel = (TextView) findViewById(R.id.create_account_label);
        lastNameText = (EditText) findViewById(R.id.last_name_text);
        firstNameText = (EditText) findViewById(R.id.first_name_text);
        emailText = (EditText) findViewById(R.id.identifiant_text);
        phoneText = (EditText) findViewById(R.id.phone_text);
        birthdayDate = (DatePicker) findViewById(R.id.birthday_date);
        passwordText = (EditText) findViewById(R.id.password_text);
        confirmPasswordText = (EditText) findViewById(R.id.confirm_password_text);
        refereeText = (EditText) findViewById(R.id.referee_text);

        checkboxCgu = (CheckBox) findViewById(R.id.checkbox_cgu);
        textCgu = (TextView) findViewById(R.id.text_cgu);
        cguLayout = (LinearLayout) findViewById(R.id.cgu_layout);

        companyText = (EditText)findViewById(R.id.company_text);
        addressText = (EditText)findViewById(R.id.address_text);
        zipCodeText = (EditText)findViewById(R.id.zipcode_text);
        cityText = (EditText)findViewById(R.id.city_text);
        countryText = (EditText)findViewById(R.id.country_text);

        formBottom = (LinearLayout)findViewById(R.id.form_bottom);
        actionButtons = (LinearLayout)findViewById(R.id.action_buttons);
        loginButton = (TextView) findViewById(R.id.login_button);
        deleteButton = (TextView)findViewById(R.id.delete_button);

        // Modify mode expects a Client in "client_info" whose address is non-null, because its
        // fields are read without checks.
        if(isModifyAccount){
            createAccountLabel.setText("MODIFIER VOTRE COMPTE");
            Client client = (Client)getIntent().getSerializableExtra("client_info");
            lastNameText.setText(client.lastName);
            firstNameText.setText(client.firstName);
            emailText.setText(client.email);
            phoneText.setText(client.phone);
            if(client.birthDate != null) {
                // The server date is parsed as yyyy-MM-dd, while register sends dd-MM-yyyy. For
                // example, "1990-03-15" becomes init(1990, 2, 15).
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
                DateTime dt = formatter.parseDateTime(client.birthDate);
                // DatePicker months are zero-based
                birthdayDate.init(dt.getYear(), dt.getMonthOfYear() - 1, dt.getDayOfMonth(), null);
            }

            // The stored passwords are prefilled so that register sends them back unchanged unless
            // edited.
            passwordText.setText(client.password);
            confirmPasswordText.setText(client.confirmPassword);

            // Picasso loads the avatar URL asynchronously for display only. encodedImage stays
            // null, so no avatar is resent unless a new photo is picked.
            Picasso.with(getApplicationContext()).load(client.avatar).into(photoImageView);

            companyText.setText(client.company);
            addressText.setText(client.address.street);
            zipCodeText.setText(client.address.zipCode);
            cityText.setText(client.address.city);
            countryText.setText(client.address.country);
            cguChecked = true;
            cguLayout.setVisibility(View.GONE);
        } else {
            // In creation mode the company and address block and the delete button are hidden.
            // register reads those fields only in modify mode.
            formBottom.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register(v);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterClientActivity.this, DeleteAccountActivity.class);
                startActivity(intent);
            }
        });

        textCgu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterClientActivity.this, CguWebviewActivity.class);
                startActivity(intent);
            }
        });

    }





    /**
     * The chosen entry is matched by its label text, so each label in items must equal the string
     * it is compared with below.
     */
    private void selectImage() {

        final CharSequence[] items = { "Prendre une photo", "Choisir dans la bibliothèque",
                "Annuler" };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choisir une photo");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Prendre une photo")) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            // Besides returning the file, createImageFile stores its path in
                            // mCurrentPhotoPath, which the camera result handler later reads.
                            photoFile = createImageFile();
                        } catch (IOException ex){
                            ex.printStackTrace();
                            WebServiceErrorHandler.popupMessage("Impossible de prendre une photo !", RegisterClientActivity.this, getLayoutInflater());
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // With EXTRA_OUTPUT the camera writes the full image to this file
                            // instead of returning it in the result intent.
                            takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(photoFile));
                            startActivityForResult(takePictureIntent, REQUEST_TAKE_PICTURE);
                        }
                    }
                } else if (items[item].equals("Choisir dans la bibliothèque")) {
                    Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The gallery returns the picked image's content URI as the result intent's
                    // data.
                    startActivityForResult(pickPhotoIntent, REQUEST_PICK_PHOTO);
                } else if (items[item].equals("Annuler")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this instance; the new one reads its picture from this path.
        outState.putString("photo_path", mCurrentPhotoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // A cancelled or failed result skips both branches and keeps the previous photo and
        // encodedImage.
        switch (requestCode) {
            case REQUEST_TAKE_PICTURE:
                if (resultCode == RESULT_OK) {
                    try {
                        // The picture is reloaded from the saved path; the camera's result intent
                        // is not read.
                        File f = new File(mCurrentPhotoPath);
                        Uri selectedImage = Uri.fromFile(f);
                        Bitmap selectedImageBmp = decodeUri(selectedImage);
                        // The same cropped bitmap is both encoded and displayed, so the preview
                        // matches what is uploaded.
                        Bitmap croppedBitmap = ImageUtils.scaleCenterCrop(selectedImage.getPath(), selectedImageBmp, 256, 256);
                        encodedImage = ImageUtils.transformBitmapToBase64(croppedBitmap);
                        photoImageView.setImageBitmap(croppedBitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                        WebServiceErrorHandler.popupMessage("Impossible de charger la photo !", RegisterClientActivity.this, getLayoutInflater());
                    }
                }
            break;
            case REQUEST_PICK_PHOTO:
                if (resultCode == RESULT_OK) {
                    try {
                        // The picked URI is opened through the content resolver inside decodeUri.
                        Uri selectedImage = imageReturnedIntent.getData();
                        Bitmap selectedImageBmp = decodeUri(selectedImage);
                        Bitmap croppedBitmap = ImageUtils.scaleCenterCrop(selectedImage.getPath(), selectedImageBmp, 256, 256);
                        encodedImage = ImageUtils.transformBitmapToBase64(croppedBitmap);
                        photoImageView.setImageBitmap(croppedBitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                        WebServiceErrorHandler.popupMessage("Impossible de charger la photo !", RegisterClientActivity.this, getLayoutInflater());
                    }
                }
            break;
        }
    }


    /**
     * Mirrors the checkbox state into cguChecked, which register checks.
     */
    public void onCheckboxClicked(View view) {
        cguChecked = ((CheckBox) view).isChecked();
    }


    /**
     * The loader is shown first and dismissed on every path: refused terms, web service success,
     * and web service failure.
     */
    public void register(View view) {

        // Show loader
        loader = AnimUtils.setUpLoadingSpinner(this);
        loader.show();


        if (cguChecked) {
            // Build Client item
            Client client = new Client();
            client.firstName = firstNameText.getText().toString();
            client.lastName = lastNameText.getText().toString();
            client.email = emailText.getText().toString();

            // For example, picking 15 March 1990 gives day 15, month 2 and year 1990, which is
            // formatted as "15-03-1990".
            int day = birthdayDate.getDayOfMonth();
            // DatePicker and Calendar months are both zero-based
            int month = birthdayDate.getMonth();
            int year = birthdayDate.getYear();
            Calendar c = Calendar.getInstance();
            // clear resets every Calendar field, including the time of day, so only the picked
            // date feeds the formatted string.
            c.clear();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DATE, day);

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            client.birthDate = sdf.format(c.getTime());
            client.password = passwordText.getText().toString();
            client.confirmPassword = confirmPasswordText.getText().toString();
            client.phone = phoneText.getText().toString();
            // Null when no new photo was chosen in this session.
            client.avatarEncoded = encodedImage;
            client.sponsorLogin = refereeText.getText().toString();

            Device device = new Device();
            // A missing appVersion falls back to Integer.MIN_VALUE, which is sent as
            // "-2147483648". A missing registration id is sent as "".
            device.version = String.valueOf(mSharedPreferences.getInt("appVersion", Integer.MIN_VALUE));
            device.registrationType = "android";
            device.registrationId = mSharedPreferences.getString("registration_id", "");

            client.device = device;

            // Only modify mode sets company and address; a new registration leaves them unset.
            if(isModifyAccount){
                client.company = companyText.getText().toString();
                client.address = new Address();
                client.address.street = addressText.getText().toString();
                client.address.zipCode = zipCodeText.getText().toString();
                client.address.city = cityText.getText().toString();
                client.address.country = countryText.getText().toString();
            }


            if(isModifyAccount) {

                // The update is authenticated with the login and token stored by a previous
                // registration or login.
                MirotixWebServices.getInstance().updateClient(mSharedPreferences.getString("X-Auth-Login", ""), mSharedPreferences.getString("X-Auth-Token", ""), client, new Callback<Client>() {
                    @Override
                    public void success(Client user, Response response) {
                        // Hide loader
                        loader.dismiss();

                        // After a successful update, the billing details are copied from the form
                        // fields into mirotix_bill_preferences, the email included.
                        SharedPreferences billPreferences = getSharedPreferences("mirotix_bill_preferences", MODE_PRIVATE);
                        SharedPreferences.Editor e = billPreferences.edit();
                        e.putString("billing_company", companyText.getText().toString());
                        e.putString("billing_street", addressText.getText().toString());
                        e.putString("billing_zip_code", zipCodeText.getText().toString());
                        e.putString("billing_city", cityText.getText().toString());
                        e.putString("billing_country", countryText.getText().toString());
                        e.putString("billing_email", emailText.getText().toString());
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background.
                        e.apply();

                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {

                        // Hide loader
                        loader.dismiss();

                        // Handle failure
                        WebServiceErrorHandler.handleFailure(error, RegisterClientActivity.this, getLayoutInflater());
                    }
                });
            }else{

                // Registration sends no credentials. On success, the email and token returned by
                // the server become the stored auth values, with profile "client".
                MirotixWebServices.getInstance().registerClient(client, new Callback<Client>() {
                    @Override
                    public void success(Client user, Response response) {
                        // Hide loader
                        loader.dismiss();

                        // Propagate auth information
                        Intent confirmationCodeIntent = new Intent(RegisterClientActivity.this, ConfirmationCodeActivity.class);
                        SharedPreferences.Editor e = mSharedPreferences.edit();
                        e.putString("X-Auth-Login", user.email);
                        e.putString("X-Auth-Token", user.authenticationToken);
                        e.putString("X-Auth-Profile", "client");
                        // apply makes the new values visible in memory right away, so the
                        // confirmation screen started next reads them from the same preferences
                        // file.
                        e.apply();

                        startActivity(confirmationCodeIntent);
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Hide loader
                        loader.dismiss();

                        // Handle failure
                        WebServiceErrorHandler.handleFailure(error, RegisterClientActivity.this, getLayoutInflater());
                    }
                });
            }

        } else {

            // Hide loader
            loader.dismiss();

            // The terms were not accepted, so no request is sent and the form stays open.
            WebServiceErrorHandler.popupMessage("Merci d'accepter les conditions générales d'utilisation", this, getLayoutInflater());
        }
    }

    /**
     * Create a temporary file for the picture on external storage
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile appends its own unique part after this prefix, so two pictures taken in
        // the same second still get distinct files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The file goes to the root of external storage so the separate camera app can write to
        // it.
        File storageDir = Environment.getExternalStorageDirectory();

        // Reserved the file
        File image = File.createTempFile(imageFileName, ".jpeg", storageDir);

        // Recorded for onActivityResult and saved in the instance state.
        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes pixels
     * with a power-of-two sample size.
     */
    private Bitmap decodeUri(Uri selectedImage) throws IOException {

        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel memory
        // is allocated.
        o.inJustDecodeBounds = true;
        InputStream stream = getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(stream, null, o);
        stream.close();

        // The new size we want to scale to
        final int REQUIRED_SIZE = 500;

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        // Halving stops before either side would drop below 500. For 3000x2000: 1500 and 1000 both
        // pass, giving scale 2; 750 and 500 pass, giving scale 4; 375 fails, so the image decodes
        // at about 750x500. Any side under 1000 keeps scale at 1.
        int scale = 1;
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        // The first stream was consumed by the bounds pass, so the URI is opened again for the
        // real decode.
        stream = getContentResolver().openInputStream(selectedImage);
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, o2);
        stream.close();
        return bitmap;
    }


}
