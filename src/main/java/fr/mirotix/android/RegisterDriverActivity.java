/*
 * Collects a driver's identity, licence, payout and address details in one form and sends them to
 * the web service. With no "modify" extra it creates an account; with the extra it updates the
 * Driver passed in "driver_info". onCreate binds the views and, in modify mode, pre-fills them and
 * hides the terms checkbox. register reads the views back into a Driver plus a Device and calls
 * either registerDriver or updateDriver. The photo path runs from selectImage to the camera or the
 * gallery, then to onActivityResult, which uses decodeUri to load a downsampled bitmap and keeps
 * its Base64 form in encodedImage for register to send.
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
import fr.mirotix.android.domain.Device;
import fr.mirotix.android.domain.Driver;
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

public class RegisterDriverActivity extends Activity {

	/**
	 * Request codes given to startActivityForResult in selectImage and matched again in
	 * onActivityResult.
	 */
	public static final int REQUEST_TAKE_PICTURE = 0;
	public static final int REQUEST_PICK_PHOTO = 1;
	/**
	 * Base64 of the last loaded photo; stays null until a photo is loaded, in which case register
	 * sets avatarEncoded to null.
	 */
	private String encodedImage;
	private EditText lastNameText;
	private EditText firstNameText;
	private EditText emailText;
	private EditText passwordText;
	private EditText confirmPasswordText;
	private EditText capNumberText;
	private EditText phoneText;
	private DatePicker capReleaseDate;
	private EditText siretText;
	private EditText ibanText;
	private EditText bicText;
	private EditText accountFirstNameText;
	private EditText accountLastNameText;
	private EditText companyText;
	private EditText addressText;
	private EditText zipCodeText;
	private EditText cityText;
	private EditText countryText;
	private TextView loginButton;
	private TextView deleteButton;
	private ProgressDialog loader;
	private SharedPreferences mSharedPreferences;
	/**
	 * Set from the "modify" extra; it decides pre-filling, which fields register copies and which
	 * web call it makes.
	 */
	private boolean isModifyAccount;
	/**
	 * Gate checked by register; starts false for a new account and is forced true in modify mode,
	 * where the checkbox is hidden.
	 */
	private boolean cguChecked;
	private LinearLayout formBottom;
	private ImageView photoImageView;
	private CheckBox checkboxCgu;
	/**
	 * Absolute path of the file the camera app writes to, set by createImageFile and read back for
	 * REQUEST_TAKE_PICTURE.
	 */
	private String mCurrentPhotoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_register);
		// After recreation, such as while the camera app was in front, restore the path so the
		// capture result can still be found.
		if (savedInstanceState != null) {
			mCurrentPhotoPath = savedInstanceState.getString("photo_path");
		}

		TextView selectPhoto = (TextView) findViewById(R.id.select_photo_button);
		photoImageView = (ImageView) findViewById(R.id.photo_image_view);
		selectPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage();
			}
		});

		mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
		// Defaults to false, which means new-account mode.
		isModifyAccount = getIntent().getBooleanExtra("modify", false);

		TextView createAccountLabel = (TextView) findViewById(R.id.create_account_label);
		lastNameText = (EditText) findViewById(R.id.last_name_text);
		firstNameText = (EditText) findViewById(R.id.first_name_text);
		emailText = (EditText) findViewById(R.id.identifiant_text);
		phoneText = (EditText) findViewById(R.id.phone_text);
		passwordText = (EditText) findViewById(R.id.password_text);
		confirmPasswordText = (EditText) findViewById(R.id.confirm_password_text);
		capNumberText = (EditText) findViewById(R.id.cap_number_text);
		capReleaseDate = (DatePicker) findViewById(R.id.cap_release_date);
		checkboxCgu = (CheckBox) findViewById(R.id.checkbox_cgu);
		loginButton = (TextView) findViewById(R.id.login_button);
		siretText = (EditText) findViewById(R.id.siret_text);
		ibanText = (EditText) findViewById(R.id.iban_text);
		bicText = (EditText) findViewById(R.id.bic_text);
		accountFirstNameText = (EditText) findViewById(R.id.account_first_name_text);
		accountLastNameText = (EditText) findViewById(R.id.account_last_name_text);
		companyText = (EditText) findViewById(R.id.company_text);
		addressText = (EditText) findViewById(R.id.address_text);
		zipCodeText = (EditText) findViewById(R.id.zipcode_text);
		cityText = (EditText) findViewById(R.id.city_text);
		countryText = (EditText) findViewById(R.id.country_text);
		formBottom = (LinearLayout) findViewById(R.id.form_bottom);
		deleteButton = (TextView) findViewById(R.id.delete_button);

		if (isModifyAccount) {
			createAccountLabel.setText("MODIFIER VOTRE COMPTE");
			// The driver and its address are dereferenced without checks below, so the caller must
			// supply both in modify mode.
			Driver driver = (Driver) getIntent().getSerializableExtra("driver_info");
			lastNameText.setText(driver.lastName);
			firstNameText.setText(driver.firstName);
			emailText.setText(driver.email);
			phoneText.setText(driver.phone);
			passwordText.setText(driver.password);
			confirmPasswordText.setText(driver.confirmPassword);
			capNumberText.setText(driver.apc);
			if(driver.apcDate != null) {
				DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
				// Throws on text that does not match yyyy-MM-dd; joda months run 1 to 12, so month
				// 3 reaches the picker as 2.
				DateTime dt = formatter.parseDateTime(driver.apcDate);
				// DatePicker months are zero-based
				capReleaseDate.init(dt.getYear(), dt.getMonthOfYear() - 1, dt.getDayOfMonth(), null);
			}
			// Picasso loads the avatar asynchronously, so the image can appear after the form.
			Picasso.with(getApplicationContext()).load(driver.avatar).into(photoImageView);
			siretText.setText(driver.siret);
			ibanText.setText(driver.iban);
			bicText.setText(driver.bic);
			accountFirstNameText.setText(driver.creditorFirstName);
			accountLastNameText.setText(driver.creditorLastName);
			companyText.setText(driver.company);
			addressText.setText(driver.address.street);
			zipCodeText.setText(driver.address.zipCode);
			cityText.setText(driver.address.city);
			countryText.setText(driver.address.country);
			// Existing accounts count as having accepted the terms.
			cguChecked = true;
			checkboxCgu.setVisibility(View.GONE);
		} else {
			// The payout, company and address block and the delete button exist only for existing
			// accounts.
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
				// Deletion happens on its own screen; this activity is not finished and stays on
				// the back stack.
				Intent intent = new Intent(RegisterDriverActivity.this, DeleteAccountActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Offers camera, gallery or cancel. Choices are matched by their label text, so the strings in
	 * items and in the comparisons below must stay identical.
	 */
	private void selectImage() {
		final CharSequence[] items = { "Prendre une photo", "Choisir dans la bibliothèque", "Annuler" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choisir une photo");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Take Photo
				if (items[item].equals("Prendre une photo")) {
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Ensure that there's a camera activity to handle the intent
					if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
						// Create the File where the photo should go
						File photoFile = null;
						try {
							photoFile = createImageFile();
						} catch (IOException ex) {
							ex.printStackTrace();
							WebServiceErrorHandler.popupMessage("Impossible de prendre une photo!",
									RegisterDriverActivity.this, getLayoutInflater());
						}
						// Continue only if the File was successfully created
						if (photoFile != null) {
							// With EXTRA_OUTPUT the camera writes the full image to the file, so
							// onActivityResult reads mCurrentPhotoPath instead of the returned
							// intent.
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
							startActivityForResult(takePictureIntent, REQUEST_TAKE_PICTURE);
						}
					}
				}
				// Choose from Library
				else if (items[item].equals("Choisir dans la bibliothèque")) {
					Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// The gallery returns the chosen image as a content Uri in the result intent's
					// data.
					startActivityForResult(pickPhotoIntent, REQUEST_PICK_PHOTO);
				}
				else if (items[item].equals("Annuler")) {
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
		// Results other than RESULT_OK, such as the user backing out, leave the previous photo and
		// encodedImage untouched.
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch (requestCode) {
		case REQUEST_TAKE_PICTURE: {
			if (resultCode == RESULT_OK) {
				try {
					// Relies on mCurrentPhotoPath from createImageFile, or on the copy restored in
					// onCreate if the activity was recreated meanwhile.
					File f = new File(mCurrentPhotoPath);
					Uri selectedImage = Uri.fromFile(f);
					Bitmap selectedImageBmp = decodeUri(selectedImage);
					// The 256x256 centre crop is only displayed; encodedImage is built from the
					// uncropped downsampled bitmap on the next line.
					Bitmap croppedBitmap = ImageUtils.scaleCenterCrop(selectedImage.getPath(), selectedImageBmp, 256,256);
					encodedImage = ImageUtils.transformBitmapToBase64(selectedImageBmp);
					photoImageView.setImageBitmap(croppedBitmap);
				} catch(IOException e) {
					e.printStackTrace();
					WebServiceErrorHandler.popupMessage("Impossible de charger la photo !",
							RegisterDriverActivity.this, getLayoutInflater());
				}
			}
			break;
		}
		case REQUEST_PICK_PHOTO: {
			if (resultCode == RESULT_OK) {
				try {
					// decodeUri opens this content Uri twice through the ContentResolver.
					Uri selectedImage = imageReturnedIntent.getData();
					Bitmap selectedImageBmp = decodeUri(selectedImage);
					Bitmap croppedBitmap = ImageUtils.scaleCenterCrop(selectedImage.getPath(), selectedImageBmp, 256,256);
					encodedImage = ImageUtils.transformBitmapToBase64(selectedImageBmp);
					photoImageView.setImageBitmap(croppedBitmap);
				} catch(IOException e) {
					e.printStackTrace();
					WebServiceErrorHandler.popupMessage("Impossible de charger la photo !",
							RegisterDriverActivity.this, getLayoutInflater());
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Takes the clicked CheckBox's current state as the terms flag; view must be a CheckBox or the
	 * cast throws.
	 */
	public void onCheckboxClicked(View view) {
		cguChecked = ((CheckBox) view).isChecked();
	}

	public void register(View view) {
		// The spinner is shown before the terms check, so every branch below must dismiss it.
		loader = AnimUtils.setUpLoadingSpinner(this);
		loader.show();

		if (cguChecked) {
			Driver driver = new Driver();
			driver.firstName = firstNameText.getText().toString();
			driver.lastName = lastNameText.getText().toString();
			driver.email = emailText.getText().toString();
			driver.password = passwordText.getText().toString();
			driver.confirmPassword = confirmPasswordText.getText().toString();
			driver.phone = phoneText.getText().toString();
			driver.avatarEncoded = encodedImage;
			driver.apc = capNumberText.getText().toString();

			// apc Date (DatePicker and Calendar months are both zero-based)
			int day = capReleaseDate.getDayOfMonth();
			int month = capReleaseDate.getMonth();
			int year = capReleaseDate.getYear();

			Calendar c = Calendar.getInstance();
			// clear() drops the current time of day, so the formatted value depends only on the
			// picked year, month and day.
			c.clear();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DAY_OF_MONTH, day);

			// Sent as day-month-year: picker month index 2 with day 7 gives "07-03-" followed by
			// the year.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			driver.apcDate = sdf.format(c.getTime());

			Device device = new Device();
			// Without a stored appVersion this sends "-2147483648".
			device.version = String.valueOf(mSharedPreferences.getInt("appVersion", Integer.MIN_VALUE));
			device.registrationType = "android";
			// Sends an empty id when none is stored.
			device.registrationId = mSharedPreferences.getString("registration_id", "");
			driver.device = device;

			// New accounts leave the payout, company and address fields of Driver unset.
			if (isModifyAccount) {
				driver.siret = siretText.getText().toString();
				driver.iban = ibanText.getText().toString();
				driver.bic = bicText.getText().toString();
				driver.creditorFirstName = accountFirstNameText.getText().toString();
				driver.creditorLastName = accountLastNameText.getText().toString();
				driver.company = companyText.getText().toString();
				driver.address = new Address();
				driver.address.street = addressText.getText().toString();
				driver.address.zipCode = zipCodeText.getText().toString();
				driver.address.city = cityText.getText().toString();
				driver.address.country = countryText.getText().toString();
			}

			if (isModifyAccount) {
				// Authenticates with the login and token saved after registration; both are empty
				// strings if absent.
				MirotixWebServices.getInstance().updateDriver(mSharedPreferences.getString("X-Auth-Login", ""),
						mSharedPreferences.getString("X-Auth-Token", ""), driver, new Callback<Driver>() {
							@Override
							public void success(Driver driver, Response response) {
								loader.dismiss();
								WebServiceErrorHandler.popupMessage("", "Modification effectuée !",
										RegisterDriverActivity.this, getLayoutInflater());
								finish();
							}

							@Override
							public void failure(RetrofitError error) {
								loader.dismiss();
								WebServiceErrorHandler.handleFailure(error, RegisterDriverActivity.this,
										getLayoutInflater());
							}
						});
			} else {
				MirotixWebServices.getInstance().registerDriver(driver, new Callback<Driver>() {
					@Override
					public void success(Driver driver, Response response) {
						loader.dismiss();
						// Stores the credentials returned by the server; later screens, such as
						// the service chat, read them back as X-Auth-Login and X-Auth-Token.
						SharedPreferences.Editor e = mSharedPreferences.edit();
						e.putString("X-Auth-Login", driver.email);
						e.putString("X-Auth-Token", driver.authenticationToken);
						e.putString("X-Auth-Profile", "driver");
						// apply() writes asynchronously, while the in-memory preferences are
						// updated at once.
						e.apply();

						Intent waitConfirmationIntent = new Intent(RegisterDriverActivity.this,
								DriverWaitRegistrationConfirmationActivity.class);
						startActivity(waitConfirmationIntent);
						// Finishing removes the form, so back does not return to it.
						finish();
					}

					@Override
					public void failure(RetrofitError error) {
						loader.dismiss();
						WebServiceErrorHandler.handleFailure(error, RegisterDriverActivity.this, getLayoutInflater());
					}
				});
			}
		} else {
			loader.dismiss();
			WebServiceErrorHandler.popupMessage("Merci d'accepter les conditions générales d'utilisation", this,
					getLayoutInflater());
		}
	}

	/**
	 * Creates an empty, uniquely named ".jpeg" file in the external storage root. createTempFile
	 * adds random characters between the "JPEG_<timestamp>_" prefix and the suffix. Throws
	 * IOException when the file cannot be created.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStorageDirectory();
		File image = File.createTempFile(imageFileName, ".jpeg", storageDir);

		// Save the path for use in onActivityResult
		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	//Get a resized image from Uri
	private Bitmap decodeUri(Uri selectedImage) throws IOException
	{
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// This first pass reads only the dimensions into outWidth and outHeight and builds no
		// bitmap.
		o.inJustDecodeBounds = true;
		InputStream stream = getContentResolver().openInputStream(selectedImage);
		BitmapFactory.decodeStream(stream, null, o);
		stream.close();

		//Find the correct scale value. It should be the power of 2.
		final int REQUIRED_SIZE = 500;
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		// Halves while both halves stay at least 500. For example, 2000x1500 becomes 1000x750 with
		// scale 2, then 375 < 500 stops the loop. Images under 1000 on either side keep scale 1.
		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE
					|| height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		//decode with final (correct) inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		// The first pass consumed the stream, so it is reopened for the real decode.
		stream = getContentResolver().openInputStream(selectedImage);
		// BitmapFactory returns null when the data cannot be decoded.
		Bitmap bitmap = BitmapFactory.decodeStream(stream, null, o2);
		stream.close();
		return bitmap;
	}
}
