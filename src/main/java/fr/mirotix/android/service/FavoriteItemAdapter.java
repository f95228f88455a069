/*
 * Fills a list with a client's favorite places, each row showing a title, a subtitle and the
 * distance from the device's last known position. Tapping a row fades it into a take-order pane,
 * which either opens order confirmation for that place or fades back. A long press opens a popup
 * to edit the favorite or delete it through the web service. The adapter holds no data until
 * updateData supplies a Client, and it needs an Activity as its context because its clicks start
 * activities for a result.
 */
package fr.mirotix.android.service;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import fr.mirotix.android.ClientOrderConfirmOrderActivity;
import fr.mirotix.android.CreateFavoriteActivity;
import fr.mirotix.android.R;
import fr.mirotix.android.domain.Client;
import fr.mirotix.android.domain.Marker;
import fr.mirotix.android.domain.requestbody.ErrorResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FavoriteItemAdapter extends BaseAdapter {
	private final Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * Starts as an empty Client, so the list shows nothing until updateData replaces it.
	 */
	private Client client;
	private final LocationManager locationManager;
	/**
	 * Loading dialog, shown while a delete request is in flight and dismissed on success or
	 * failure.
	 */
	private final ProgressDialog loader;
	private final String authLogin;
	private final String authToken;

	public FavoriteItemAdapter(Context context, LayoutInflater inflater,
			String authLogin, String authToken, ProgressDialog loader,
			LocationManager locationManager) {
		this.mContext = context;
		this.mInflater = inflater;
		this.client = new Client();
		this.authLogin = authLogin;
		this.authToken = authToken;
		this.loader = loader;
		this.locationManager = locationManager;
	}

	@Override
	public int getCount() {
		// A client with no favorites list counts as empty, so the list never calls getItem on a
		// null list.
		return client.favorites != null ? client.favorites.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return client.favorites.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Removes the favorite from the client's own list, not a copy, then redraws the rows.
	 */
	public void removeItem(int position) {
		client.favorites.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled: the holder is built once per new view and reused through the view's
		// tag, saving repeated findViewById lookups.
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.favorite_item, null);
			holder = new ViewHolder();
			holder.markerFirstLine = (TextView) convertView
					.findViewById(R.id.marker_first_line);
			holder.markerSecondLine = (TextView) convertView
					.findViewById(R.id.marker_second_line);
			holder.distance = (TextView) convertView
					.findViewById(R.id.distance);
			holder.favoriteDisplay = (LinearLayout) convertView
					.findViewById(R.id.favorite_display);
			holder.favoriteTakeOrder = (LinearLayout) convertView
					.findViewById(R.id.favorite_take_order);
			holder.favoriteYes = (TextView) convertView
					.findViewById(R.id.favorite_yes);
			holder.favoriteNo = (TextView) convertView
					.findViewById(R.id.favorite_no);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Marker marker = (Marker) getItem(position);
		// A recycled row may have been switched to its take-order pane: each row starts on its display.
		holder.favoriteDisplay.setVisibility(View.VISIBLE);
		holder.favoriteTakeOrder.setVisibility(View.GONE);
		holder.markerFirstLine.setText(marker.title);
		holder.markerSecondLine.setText(marker.subtitle);
		LatLng myLocation = null;
		Criteria criteria = new Criteria();

		Location location = null;
		// Only enabled providers are considered. If none is enabled, or none has a cached fix,
		// location stays null.
		String best = locationManager.getBestProvider(criteria, true);

		if (best != null) {
			location = locationManager.getLastKnownLocation(best);
		}

		if (location != null) {
			myLocation = new LatLng(location.getLatitude(),
					location.getLongitude());
			// Distance runs from the device's last fix to the favorite's stored position and is
			// formatted by MapUtils.
			holder.distance.setText(MapUtils.displayDistance(MapUtils.distance(
					myLocation,
					new LatLng(marker.location.position.latitude,
							marker.location.position.longitude))));
			holder.distance.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the distance field's space, so rows without a fix
			// keep the same layout.
			holder.distance.setVisibility(View.INVISIBLE);
		}
		// Listeners are set again on each bind, so a recycled row always acts on the marker and
		// position of its current item.
		holder.favoriteDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AlphaAnimation fade_in = new AlphaAnimation(0, 1);
				fade_in.setDuration(500);
				AlphaAnimation fade_out = new AlphaAnimation(1, 0);
				fade_out.setDuration(500);
				fade_out.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						holder.favoriteDisplay.setVisibility(View.GONE);
					}
				});

				// The display pane fades out over 500 ms and becomes GONE only when its animation
				// ends. Meanwhile the take-order pane is made visible at once and fades in over
				// the same 500 ms.
				holder.favoriteDisplay.startAnimation(fade_out);

				holder.favoriteTakeOrder.setVisibility(View.VISIBLE);
				holder.favoriteTakeOrder.startAnimation(fade_in);
			}
		});

		holder.favoriteDisplay
				.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {

						final Marker marker = (Marker) getItem(position);

						final Dialog dialog = new Dialog(mContext);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.favorite_options_popup);

						TextView modifyButton = (TextView) dialog
								.findViewById(R.id.modify_button);
						TextView deleteButton = (TextView) dialog
								.findViewById(R.id.delete_button);

						modifyButton
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
										Intent intent = new Intent(mContext,
												CreateFavoriteActivity.class);
										// The marker is passed as an extra, so the favorite editor
										// opens with the existing favorite.
										intent.putExtra("favorite", marker);
										((Activity) mContext).startActivityForResult(
												intent,
												Constants.ACTIVITY_CONFIRM_ORDER_FINISHED);
									}
								});

						deleteButton
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
										loader.show();

										// The prefix is stripped from the key before the call, for
										// example "favorite-42" becomes "42".
										MirotixWebServices.getInstance()
												.removeFavorite(
														authLogin,
														authToken,
														marker.key.replace(
																"favorite-", ""),
														new Callback<ErrorResponse>() {
															@Override
															public void success(
																	ErrorResponse errorResponse,
																	Response response) {
																loader.dismiss();
																// Uses the position captured when the row was bound,
																// and changes the list only after the server reports
																// success.
																removeItem(position);
															}

															@Override
															public void failure(
																	RetrofitError error) {
																// On failure the loader closes and the list is left
																// unchanged.
																loader.dismiss();
															}
														});
									}
								});

						dialog.show();

						// Returning true consumes the long press, so no click follows on release.
						return true;
					}
				});
		holder.favoriteYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						ClientOrderConfirmOrderActivity.class);
				// Only the favorite's location is passed to order confirmation, not the whole
				// marker.
				intent.putExtra("location", marker.location);
				((Activity) mContext).startActivityForResult(
						intent,
						Constants.ACTIVITY_CONFIRM_ORDER_FINISHED);				
			}
		});
		holder.favoriteNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reverses the display click: the take-order pane fades out, then becomes GONE,
				// while the display pane fades back in.
				AlphaAnimation fade_in = new AlphaAnimation(0, 1);
				fade_in.setDuration(500);
				AlphaAnimation fade_out = new AlphaAnimation(1, 0);
				fade_out.setDuration(500);
				fade_out.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						holder.favoriteTakeOrder.setVisibility(View.GONE);
					}
				});

				holder.favoriteTakeOrder.startAnimation(fade_out);

				holder.favoriteDisplay.setVisibility(View.VISIBLE);
				holder.favoriteDisplay.startAnimation(fade_in);
			}
		});

		return convertView;
	}

	/**
	 * Caches each row's child views, so rebinding a recycled row needs no findViewById lookups.
	 */
	private static class ViewHolder {
		public TextView markerFirstLine;
		public TextView markerSecondLine;
		public TextView distance;
		public LinearLayout favoriteDisplay;
		public LinearLayout favoriteTakeOrder;
		public TextView favoriteYes;
		public TextView favoriteNo;
	}

	/**
	 * Replaces the whole data set and redraws the list. Any row's take-order pane resets to the
	 * display pane when that row is bound again.
	 */
	public void updateData(Client client) {
		this.client = client;
		notifyDataSetChanged();
	}
}
