/*
 * Base action-bar activity that hosts a left navigation drawer and a right drawer, which lists the
 * server's surroundings result for the device's last known position. onCreate reads the stored
 * auth login, token and profile and takes one location fix. onStart looks up the drawer views once
 * and wires the menu, choosing driver or client listeners by the stored profile, and every menu
 * action goes through MirotixWebServices callbacks that start another activity. Location updates
 * follow the resume/pause cycle and provider toggles, but the position used for requests stays the
 * one read in onCreate. The content view, set before onStart runs, must hold the drawer and menu
 * ids looked up there.
 */
package fr.mirotix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.mirotix.android.domain.Client;
import fr.mirotix.android.domain.Driver;
import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.Settings;
import fr.mirotix.android.domain.Surroundings;
import fr.mirotix.android.domain.requestbody.ErrorResponse;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.Constants;
import fr.mirotix.android.service.SurroundingsAdapter;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DrawersActionBarActivity extends ActionBarActivity implements LocationListener {

    /**
     * Drawer views and toggle stay null until the first onStart, and onStart builds them only
     * while any of these four is still null.
     */
    private DrawerLayout mDrawerLayout;
    private View mLeftDrawerView;
    private View mRightDrawerView;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Shown when the surroundings request fails or returns no markers, and hidden when markers
     * come back.
     */
    private RelativeLayout noMirotixLayout;

    private ActionBar actionBar;

    /**
     * Fed by the right-drawer request and bound to rightMenuListView in onStart.
     */
    protected SurroundingsAdapter surroundingsAdapter;
    /**
     * Spinner shown around some web calls and dismissed in their callbacks and in onDestroy.
     */
    protected ProgressDialog loader;
    protected ListView rightMenuListView;

    /**
     * Both buttons live in the custom action bar view, not in the activity layout.
     */
    private ImageView homeButton;
    private ImageView rightButton;

    private ImageView accountImage;
    private ImageView serviceImage;

    /**
     * Read once in onCreate from the shared preferences; a missing key gives an empty string,
     * which is still sent as is to each web call.
     */
    protected String authLogin;
    protected String authToken;
    /**
     * Sent to fetchCurrentOrder and logoutSession; onStart picks the driver menu only when the
     * stored profile equals "driver".
     */
    protected String profile;

    protected RelativeLayout menuOrderButton;
    protected RelativeLayout menuMyAccountButton;
    protected RelativeLayout menuServicesButton;
    private ImageView logoLeftMenu;

    /**
     * The two sub-layouts act as an accordion, and the toggles in commonsListeners show at most
     * one of them at a time.
     */
    protected LinearLayout myProfileSubLayout;
    private LinearLayout servicesSubLayout;

    protected ImageView orderImage;

    protected TextView accountSubView;
    protected TextView creditsSubView;
    protected TextView ordersSubView;
    private TextView newsSubView;
    private TextView refereeSubView;
    private TextView contactusSubView;
    private TextView aboutusSubView;

    private RelativeLayout menuProfileLayout;
    protected CircleImageView menuProfileImage;
    protected TextView menuProfileName;
    protected TextView menuProfileCredits;
    private ImageView logoffButton;

    protected SharedPreferences mSharedPreferences;
    /**
     * Last known fix from onCreate, possibly null; while null, opening the right drawer sends no
     * request.
     */
    protected Location location;
    protected LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This file holds the auth values, and logoff clears all of it.
        mSharedPreferences = getSharedPreferences("mirotix_preferences", MODE_PRIVATE);
        // Built before any listener can call show or dismiss on it.
        loader = AnimUtils.setUpLoadingSpinner(this);
        actionBar = getSupportActionBar();
        // The custom layout replaces title, logo and home icon, which the following three calls
        // turn off.
        actionBar.setCustomView(R.layout.actionbar_custom_logo_drawers);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        // Looked up inside the custom view, so this only works after setCustomView above.
        homeButton = (ImageView) actionBar.getCustomView().findViewById(R.id.home);
        rightButton = (ImageView) actionBar.getCustomView().findViewById(R.id.right);
        // Cleared by logoff; with an empty login and token the calls still go out and the server
        // decides what to return.
        authLogin = mSharedPreferences.getString("X-Auth-Login", "");
        authToken = mSharedPreferences.getString("X-Auth-Token", "");
        profile = mSharedPreferences.getString("X-Auth-Profile", "");

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only prompts the user; location is still read below even when GPS is off.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            buildAlertMessageNoGps();
        }
        // Takes the first cached fix from any provider; no fresh fix is requested here.
        location = getLocation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible, so this guard keeps the adapter and
        // toggle from being rebuilt; the menu lookups and listener wiring after it run on every
        // start.
        if (mDrawerLayout == null || mLeftDrawerView == null || mRightDrawerView == null || mDrawerToggle == null) {

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mLeftDrawerView = findViewById(R.id.left_drawer);

            mRightDrawerView = findViewById(R.id.right_drawer);
            // The list sits inside the right drawer, so it is searched from that view.
            rightMenuListView = (ListView) mRightDrawerView.findViewById(R.id.right_menu_listview);

            surroundingsAdapter = new SurroundingsAdapter(this, getLayoutInflater());
            rightMenuListView.setAdapter(surroundingsAdapter);

            // The toggle is also the drawer listener, so each open, close and slide of either
            // drawer passes through the overrides below.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.bar_button_default_header_menu_lateral,
                    R.string.drawer_open, R.string.drawer_close) {
                // Only the left drawer restores the right button; closing the right drawer leaves
                // the buttons as they are.
                public void onDrawerClosed(View drawerView) {
                    if (drawerView.equals(mLeftDrawerView)) {
                        rightButton.setVisibility(View.VISIBLE);
                        getSupportActionBar().setTitle(getTitle());
                        supportInvalidateOptionsMenu();
                        mDrawerToggle.syncState();
                    }
                }

                // The right button is hidden while the left menu is open, so both drawers are not
                // driven from the action bar at once.
                public void onDrawerOpened(View drawerView) {
                    if (drawerView.equals(mLeftDrawerView)) {
                        rightButton.setVisibility(View.INVISIBLE);
                        getSupportActionBar().setTitle(getString(R.string.app_name));
                        supportInvalidateOptionsMenu();
                        mDrawerToggle.syncState();
                    }

                    // Each opening of the right drawer refetches, and latitude and longitude are
                    // sent as decimal strings built from the cached fix.
                    if (drawerView.equals(mRightDrawerView) && location != null) {
                        loader.show();
                        MirotixWebServices.getInstance().getSurroundings(authLogin, authToken, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), "30", new Callback<Surroundings>() {
                            @Override
                            public void success(Surroundings surroundings, Response response) {
                                loader.dismiss();
                                // A null result, a null marker list and an empty list all count as
                                // nothing found.
                                if (surroundings != null && surroundings.markers != null && !surroundings.markers.isEmpty()) {
                                    noMirotixLayout.setVisibility(View.GONE);
                                } else {
                                    noMirotixLayout.setVisibility(View.VISIBLE);
                                }
                                // Runs even when nothing was found, so the adapter receives the
                                // null or empty result with the current position.
                                surroundingsAdapter.updateData(surroundings, new LatLng(location.getLatitude(), location
                                        .getLongitude()));
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                loader.dismiss();
                                // The error handler shows the message, and the empty-state layout
                                // covers the old list.
                                WebServiceErrorHandler.handleFailure(error, DrawersActionBarActivity.this, getLayoutInflater());
                                noMirotixLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // Keep the toggle icon still while the right drawer slides.
                    if (drawerView != null && drawerView == mRightDrawerView) {
                        super.onDrawerSlide(drawerView, 0);
                    } else {
                        super.onDrawerSlide(drawerView, slideOffset);
                    }
                }
            };

            // Without this registration the toggle's overrides above would never be called.
            mDrawerLayout.setDrawerListener(mDrawerToggle);

        }

        // These lookups run on every start and reassign the fields, so later handlers use the
        // views of the current layout.
        menuOrderButton = (RelativeLayout) findViewById(R.id.order_button);
        menuMyAccountButton = (RelativeLayout) findViewById(R.id.my_account_button);
        menuServicesButton = (RelativeLayout) findViewById(R.id.services_button);
        logoLeftMenu = (ImageView) findViewById(R.id.logo_left_menu);

        myProfileSubLayout = (LinearLayout) findViewById(R.id.my_profile_sub_layout);
        servicesSubLayout = (LinearLayout) findViewById(R.id.services_sub_layout);

        orderImage = (ImageView) findViewById(R.id.order_image);
        accountImage = (ImageView) findViewById(R.id.account_image);
        serviceImage = (ImageView) findViewById(R.id.service_image);

        accountSubView = (TextView) findViewById(R.id.account_sub_view);
        creditsSubView = (TextView) findViewById(R.id.credits_sub_view);
        ordersSubView = (TextView) findViewById(R.id.orders_sub_view);
        newsSubView = (TextView) findViewById(R.id.news_sub_view);
        refereeSubView = (TextView) findViewById(R.id.referee_sub_view);
        contactusSubView = (TextView) findViewById(R.id.contact_us_sub_view);
        aboutusSubView = (TextView) findViewById(R.id.aboutus_sub_view);

        menuProfileLayout = (RelativeLayout) findViewById(R.id.menu_profile_layout);
        menuProfileImage = (CircleImageView) findViewById(R.id.menu_profile_image);
        menuProfileName = (TextView) findViewById(R.id.menu_profile_name);
        menuProfileCredits = (TextView) findViewById(R.id.menu_profile_credits);
        logoffButton = (ImageView) findViewById(R.id.logoff_button);

        // Looked up here, after the toggle is built, but only used inside the async callbacks,
        // which run after onStart ends.
        noMirotixLayout = (RelativeLayout) findViewById(R.id.no_mirotix_layout);

        // Reads the preference again instead of the profile field; any value other than exactly
        // "driver", including an empty one, gets the client menu.
        if ("driver".equals(mSharedPreferences.getString("X-Auth-Profile", ""))) {
            driverSpecificListeners();
        } else {
            clientSpecificListener();
        }
        // Runs after the profile-specific wiring, so both menus share the accordion, news,
        // contact, about and drawer-button handlers.
        commonsListeners();
    }

    // NAVIGATION
    private void driverSpecificListeners() {

        // Drivers have no credits entry, so it is taken out of the profile sub-menu.
        myProfileSubLayout.removeView(creditsSubView);

        menuOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The server's current order picks the driver screen. Each known status maps to
                // one activity, and any other status, or no order at all, goes to DriverMainActivity. This screen
                // always finishes, so it is not left behind the next one.
                MirotixWebServices.getInstance().fetchCurrentOrder(authLogin, authToken, profile, new Callback<Order>() {

                    @Override
                    public void success(Order order, Response response) {
                        Intent driverIntent;
                        // Example: an order with status "waiting" opens
                        // DriverOrderWaitingActivity; status "done" or a null order falls to the
                        // last branch.
                        if (order != null && "sent".equals(order.status)) {
                            driverIntent = new Intent(DrawersActionBarActivity.this, DriverOrderSentActivity.class);
                        } else if (order != null && "started".equals(order.status)) {
                            driverIntent = new Intent(DrawersActionBarActivity.this, DriverOrderStartedActivity.class);
                        } else if (order != null && "waiting".equals(order.status)) {
                            driverIntent = new Intent(DrawersActionBarActivity.this, DriverOrderWaitingActivity.class);
                        } else if (order != null && "running".equals(order.status)) {
                            driverIntent = new Intent(DrawersActionBarActivity.this, DriverOrderRunningActivity.class);
                        } else if (order != null && "arrived".equals(order.status)) {
                            driverIntent = new Intent(DrawersActionBarActivity.this, DriverOrderArrivedActivity.class);
                        } else if (order != null && "owed".equals(order.status)) {
                            driverIntent = new Intent(DrawersActionBarActivity.this, DriverPleaseWaitPaymentActivity.class);
                        } else {
                            driverIntent = new Intent(DrawersActionBarActivity.this, DriverMainActivity.class);
                            // These flags clear any activities above an existing
                            // DriverMainActivity instance so the driver lands on a fresh main
                            // screen.
                            driverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // With no active order the separate map settings preferences file is
                            // wiped; commit writes it synchronously before the next screen starts.
                            SharedPreferences mapSettingsPreferences = getSharedPreferences("mirotix_settings_preferences", MODE_PRIVATE);
                            SharedPreferences.Editor e = mapSettingsPreferences.edit();
                            e.clear();
                            e.commit();
                        }
                        // The order is attached in every branch, so the extra is null when the
                        // server returned no order.
                        driverIntent.putExtra("order", order);
                        startActivity(driverIntent);
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {

                        // Show the error to the user
                        WebServiceErrorHandler.handleFailure(error, DrawersActionBarActivity.this, getLayoutInflater());

                        // If it's not a network error, go back to the profile choice screen
                        if (!error.isNetworkError()) {
                            // Only non-network errors end here; after a network error the user
                            // stays on this screen.
                            Intent chooseProfileIntent = new Intent(DrawersActionBarActivity.this, ChooseProfileActivity.class);
                            startActivity(chooseProfileIntent);
                            finish();
                        }
                    }
                });
            }
        });

        accountSubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent accountIntent = new Intent(DrawersActionBarActivity.this, DriverAccountActivity.class);
                startActivity(accountIntent);
            }
        });

        // Runs on every onStart, so the header is refilled each time the activity becomes visible.
        MirotixWebServices.getInstance().fetchDriver(authLogin, authToken, new Callback<Driver>() {
            @Override
            public void success(Driver driver, Response response) {
                // Picasso loads the avatar asynchronously into the circular image.
                Picasso.with(getApplicationContext()).load(driver.avatar).into(menuProfileImage);
                menuProfileName.setText(driver.firstName + " " + driver.lastName);
                // Drivers get a fixed label where clients get their credit balance.
                menuProfileCredits.setText("MIROTIX DRIVER");
                menuProfileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent accountIntent = new Intent(DrawersActionBarActivity.this, DriverAccountActivity.class);
                        startActivity(accountIntent);
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                // With no driver data the header hides credits, logoff button and avatar, and a
                // tap on the header logs off instead of opening the account.
                menuProfileCredits.setVisibility(View.GONE);
                logoffButton.setVisibility(View.GONE);
                menuProfileImage.setVisibility(View.GONE);
                menuProfileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logoff(view);
                    }
                });
            }
        });

        refereeSubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DrawersActionBarActivity.this, DriverRefereeActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Wires the client variant of the menu: order routing by current order status, the credits
     * entry, the header filled from the client record and the referral entry.
     */
    private void clientSpecificListener() {

        menuOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile is sent as the fixed value "client", not the stored profile field.
                MirotixWebServices.getInstance().fetchCurrentOrder(authLogin, authToken, "client", new Callback<Order>() {
                    @Override
                    public void success(Order order, Response response) {
                        // The four in-progress statuses share one workflow screen; "sent" is not
                        // among them and goes to ClientMainActivity with the other statuses.
                        if (order != null &&
                                ("started".equals(order.status) ||
                                        "waiting".equals(order.status) ||
                                        "running".equals(order.status) ||
                                        "arrived".equals(order.status))) {
                            Intent intent = new Intent(DrawersActionBarActivity.this, ClientOrderWorkflowActivity.class);
                            intent.putExtra("order", order);
                            startActivity(intent);
                            finish();
                        } else if (order != null && "owed".equals(order.status)) {
                            Intent intent = new Intent(DrawersActionBarActivity.this, ChoosePaymentModeActivity.class);
                            intent.putExtra("order", order);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(DrawersActionBarActivity.this, ClientMainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Unlike the driver path, every failure, network ones included, still
                        // moves on to ClientMainActivity after showing the error.
                        WebServiceErrorHandler.handleFailure(error, DrawersActionBarActivity.this, getLayoutInflater());
                        Intent intent = new Intent(DrawersActionBarActivity.this, ClientMainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });

        accountSubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent accountIntent = new Intent(DrawersActionBarActivity.this, ClientAccountActivity.class);
                startActivity(accountIntent);
            }
        });

        creditsSubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent buyCreditz = new Intent(DrawersActionBarActivity.this, BuyMirotixCreditsActivity.class);
                startActivity(buyCreditz);
            }
        });

        // Runs on every onStart to fill the header; the failure branch reduces the header to a
        // logoff shortcut.
        MirotixWebServices.getInstance().fetchClient(authLogin, authToken, new Callback<Client>() {
            @Override
            public void success(Client client, Response response) {
                Picasso.with(getApplicationContext()).load(client.avatar).into(menuProfileImage);
                menuProfileName.setText(client.firstName + " " + client.lastName);
                // The French currency format puts the comma and euro sign on the amount.
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.FRANCE);
                // The balance is scaled by 0.01 before formatting, so 1250 becomes 12.5, shown as
                // "12,50 €"; a balance of exactly 0 shows the fixed text instead.
                if (client.credit.balance == 0) {
                    menuProfileCredits.setText("PAS DE CRÉDIT");
                } else {
                    menuProfileCredits.setText(format.format(client.credit.balance * 0.01));
                }
                menuProfileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent accountIntent = new Intent(DrawersActionBarActivity.this, ClientAccountActivity.class);
                        startActivity(accountIntent);
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                menuProfileCredits.setVisibility(View.GONE);
                logoffButton.setVisibility(View.GONE);
                menuProfileImage.setVisibility(View.GONE);
                menuProfileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logoff(view);
                    }
                });
            }
        });

        // Both the client record and the settings are needed, so the requests run one after the
        // other and the screen starts only when both succeed.
        refereeSubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MirotixWebServices.getInstance().fetchClient(authLogin, authToken, new Callback<Client>() {
                    @Override
                    public void success(final Client client, Response response) {
                        MirotixWebServices.getInstance().getSettings(new Callback<Settings>() {
                            @Override
                            public void success(Settings settings, Response response) {
                                loader.dismiss();
                                Intent intent = new Intent(DrawersActionBarActivity.this, ClientRefereeActivity.class);
                                intent.putExtra("client", client);
                                intent.putExtra("settings", settings);
                                startActivity(intent);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                WebServiceErrorHandler.handleFailure(error, DrawersActionBarActivity.this, getLayoutInflater());
                            }
                        });
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        WebServiceErrorHandler.handleFailure(error, DrawersActionBarActivity.this, getLayoutInflater());
                    }
                });
            }
        });
    }

    /**
     * Only request code 10 with RESULT_OK closes this screen; any other code or result leaves it
     * open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10) {
            if(resultCode == RESULT_OK){
                finish();
            }
        }
    }

    /**
     * Wires the handlers shared by both profiles: the two accordion sections, the static
     * sub-entries, the settings-backed screens and the two action-bar buttons.
     */
    private void commonsListeners() {

        // Toggles the account section: a visible sub-layout means collapse, otherwise it expands
        // and resets the services section.
        menuMyAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myProfileSubLayout.getVisibility() == View.VISIBLE) {
                    accountImage.setImageResource(R.drawable.button_commandes_default_menu_lateral_profil);
                    menuMyAccountButton.setBackgroundColor(Color.TRANSPARENT);
                    // Layouts that have a logo show or hide the logo; layouts without one show or
                    // hide the other top-level buttons instead, keeping room for the open
                    // sub-menu.
                    if (logoLeftMenu != null) {
                        logoLeftMenu.setVisibility(View.VISIBLE);
                    } else {
                        menuOrderButton.setVisibility(View.VISIBLE);
                        menuServicesButton.setVisibility(View.VISIBLE);
                    }
                    myProfileSubLayout.setVisibility(View.GONE);
                    servicesSubLayout.setVisibility(View.GONE);
                } else {
                    // The services button background and icons are reset first, so only the
                    // account entry looks selected after expanding.
                    menuServicesButton.setBackgroundColor(Color.TRANSPARENT);
                    orderImage.setImageResource(R.drawable.button_commandes_default_menu_lateral_commandes);
                    serviceImage.setImageResource(R.drawable.button_commandes_default_menu_lateral_services);
                    accountImage.setImageResource(R.drawable.button_commandes_selected_menu_lateral_profil);
                    if (logoLeftMenu != null) {
                        logoLeftMenu.setVisibility(View.GONE);
                    } else {
                        menuOrderButton.setVisibility(View.GONE);
                        menuServicesButton.setVisibility(View.GONE);
                    }
                    servicesSubLayout.setVisibility(View.GONE);
                    menuMyAccountButton.setBackgroundColor(Color.BLACK);
                    myProfileSubLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Same accordion logic as the account toggle, mirrored for the services section.
        menuServicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (servicesSubLayout.getVisibility() == View.VISIBLE) {
                    menuServicesButton.setBackgroundColor(Color.TRANSPARENT);
                    serviceImage.setImageResource(R.drawable.button_commandes_default_menu_lateral_services);
                    if (logoLeftMenu != null) {
                        logoLeftMenu.setVisibility(View.VISIBLE);
                    } else {
                        menuMyAccountButton.setVisibility(View.VISIBLE);
                        menuOrderButton.setVisibility(View.VISIBLE);
                    }
                    myProfileSubLayout.setVisibility(View.GONE);
                    servicesSubLayout.setVisibility(View.GONE);
                } else {
                    menuMyAccountButton.setBackgroundColor(Color.TRANSPARENT);
                    orderImage.setImageResource(R.drawable.button_commandes_default_menu_lateral_commandes);
                    serviceImage.setImageResource(R.drawable.button_commandes_selected_menu_lateral_services);
                    accountImage.setImageResource(R.drawable.button_commandes_default_menu_lateral_profil);
                    if (logoLeftMenu != null) {
                        logoLeftMenu.setVisibility(View.GONE);
                    } else {
                        menuMyAccountButton.setVisibility(View.GONE);
                        menuOrderButton.setVisibility(View.GONE);
                    }
                    // The account sub-layout is closed, but the account icon is only reset above,
                    // so opening services always leaves one section open.
                    myProfileSubLayout.setVisibility(View.GONE);
                    menuServicesButton.setBackgroundColor(Color.BLACK);
                    servicesSubLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        ordersSubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent historyIntent = new Intent(DrawersActionBarActivity.this, OrdersHistoryActivity.class);
                startActivity(historyIntent);
            }
        });

        newsSubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent newsIntent = new Intent(DrawersActionBarActivity.this, NewsListActivity.class);
                startActivity(newsIntent);
            }
        });

        contactusSubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Contact details come from the server settings, which are passed to the next
                // screen as an extra.
                MirotixWebServices.getInstance().getSettings(new Callback<Settings>() {
                    @Override
                    public void success(Settings s, Response response) {
                        loader.dismiss();
                        Intent contactUsIntent = new Intent(DrawersActionBarActivity.this, ContactUsActivity.class);
                        contactUsIntent.putExtra("settings", s);
                        startActivity(contactUsIntent);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loader.dismiss();
                        WebServiceErrorHandler.handleFailure(error, DrawersActionBarActivity.this, getLayoutInflater());
                    }
                });
            }
        });

        aboutusSubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner is shown before the call, and both callbacks dismiss it.
                loader.show();
                MirotixWebServices.getInstance().getSettings(new Callback<Settings>() {
                    @Override
                    public void success(Settings s, Response response) {
                        loader.dismiss();
                        Intent aboutUsIntent = new Intent(DrawersActionBarActivity.this, AboutUsActivity.class);
                        aboutUsIntent.putExtra("settings", s);
                        startActivity(aboutUsIntent);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loader.dismiss();
                        WebServiceErrorHandler.handleFailure(error, DrawersActionBarActivity.this, getLayoutInflater());
                    }
                });
            }
        });

        // Closes the right drawer first, then toggles the left one and hides the right button
        // while the left menu is open.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDrawerLayout.isDrawerOpen(mRightDrawerView)) {
                    mDrawerLayout.closeDrawer(mRightDrawerView);
                }
                if (mDrawerLayout.isDrawerOpen(mLeftDrawerView)) {
                    mDrawerLayout.closeDrawer(mLeftDrawerView);
                    rightButton.setVisibility(View.VISIBLE);
                } else {
                    mDrawerLayout.openDrawer(mLeftDrawerView);
                    rightButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Closes the left drawer first so only one drawer is open, then toggles the right one; the
        // right button stays visible.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDrawerLayout.isDrawerOpen(mLeftDrawerView)) {
                    mDrawerLayout.closeDrawer(mLeftDrawerView);
                }
                if (mDrawerLayout.isDrawerOpen(mRightDrawerView)) {
                    mDrawerLayout.closeDrawer(mRightDrawerView);
                } else {
                    mDrawerLayout.openDrawer(mRightDrawerView);
                }
            }
        });
    }

    /**
     * onPostCreate runs after onStart, so mDrawerToggle is already built when syncState aligns the
     * indicator with the drawer state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    /**
     * Updates are requested only while GPS is enabled; onProviderEnabled covers GPS being turned
     * on later.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            subscribeLocation();
        }
    }

    /**
     * Balances onResume and stops updates while the screen is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        unsubscribeLocation();
    }

    /**
     * Dismissing here keeps a visible spinner from outliving the activity window.
     */
    @Override
    protected void onDestroy() {
        if(loader != null) {
            loader.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Only the home and right-drawer ids are handled here; other items go to the superclass, whose
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toggle opens or closes the left drawer, and the right drawer is closed so
                // the two are not open together.
                mDrawerToggle.onOptionsItemSelected(item);
                if (mDrawerLayout.isDrawerOpen(mRightDrawerView)) {
                    mDrawerLayout.closeDrawer(mRightDrawerView);
                }
                break;
            case R.id.right_drawer:
                if (mDrawerLayout.isDrawerOpen(mLeftDrawerView)) {
                    mDrawerLayout.closeDrawer(mLeftDrawerView);
                }
                if (mDrawerLayout.isDrawerOpen(mRightDrawerView)) {
                    mDrawerLayout.closeDrawer(mRightDrawerView);
                } else {
                    mDrawerLayout.openDrawer(mRightDrawerView);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Both outcomes clear the whole preferences file, so the local session ends even when the
     * server logout fails; success restarts at MainActivity, failure goes to profile choice.
     */
    public void logoff(View view) {
        loader.show();
        MirotixWebServices.getInstance().logoutSession(authLogin, authToken, profile, new Callback<ErrorResponse>() {
            @Override
            public void success(ErrorResponse errorResponse, Response response) {
                loader.dismiss();
                SharedPreferences.Editor e = mSharedPreferences.edit();
                e.clear();
                e.apply();
                Intent restartIntent = new Intent(DrawersActionBarActivity.this, MainActivity.class);
                // Clears activities above an existing MainActivity so the signed-out user does not
                // return to screens that used the old token.
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(restartIntent);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                loader.dismiss();
                SharedPreferences.Editor e = mSharedPreferences.edit();
                e.clear();
                e.apply();
                Intent chooseProfileIntent = new Intent(DrawersActionBarActivity.this, ChooseProfileActivity.class);
                startActivity(chooseProfileIntent);
                finish();
            }
        });
    }

    /**
     * Uses the framework fragment manager: with an empty back stack the activity finishes,
     * otherwise one fragment transaction is popped.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates are ignored; the location is read once in onCreate
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle bundle) {
    }

    /**
     * Matches the GPS check in onResume; it subscribes both providers, not GPS alone.
     */
    @Override
    public void onProviderEnabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            subscribeLocation();
        }
    }

    /**
     * Turning GPS off stops all updates for this listener, including the network provider's.
     */
    @Override
    public void onProviderDisabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            unsubscribeLocation();
        }
    }

    /**
     * Both providers use the same time and distance thresholds and report to this activity, whose
     * onLocationChanged ignores them.
     */
    protected void subscribeLocation() {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Constants.LOCATION_REFRESH_TIME, Constants.LOCATION_REFRESH_DISTANCE, this);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Constants.LOCATION_REFRESH_TIME, Constants.LOCATION_REFRESH_DISTANCE, this);
    }

    /**
     * Removes every registration of this listener, so one call covers both providers.
     */
    protected void unsubscribeLocation() {
        locationManager.removeUpdates(this);
    }

    /**
     * An empty Criteria with enabledOnly false lists every provider, disabled ones included; the
     * first non-null cached fix in list order wins, and null is returned when none has one.
     */
    protected Location getLocation() {
        Criteria criteria = new Criteria();
        Location loc = null;
        List<String> providers = locationManager.getProviders(criteria, false);
        for (String provider : providers) {
            loc = locationManager.getLastKnownLocation(provider);
            if (loc != null) {
                return loc;
            }
        }
        return loc;
    }

    /**
     * A later close of the left drawer makes the button visible again through onDrawerClosed.
     */
    protected void hideRightMenuButton(){
        rightButton.setVisibility(View.INVISIBLE);
    }

    /**
     * The dialog cannot be dismissed by tapping outside; "Oui" opens the system location settings,
     * and onResume checks GPS again on return.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Vous devez activer votre GPS pour profiter pleinement de cette application. Voulez vous l'activer ?")
                .setCancelable(false)
                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        // Closing the dialog leaves location updates off until GPS is enabled.
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
