/*
 * Base activity for screens that show a left navigation drawer under a custom action bar title.
 * onCreate reads the session login, token and profile from private preferences and installs the
 * custom title bar. onStart finds the drawer, builds its toggle once, and looks up the menu views.
 * It then wires the listeners for either a driver or a client, followed by the listeners both
 * share. The order entry asks the server for the current order and opens the screen that matches
 * its status. Subclasses must set a content view containing drawer_layout, left_drawer and the
 * menu ids before onStart runs, because every lookup here goes through findViewById.
 */
package fr.mirotix.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.mirotix.android.domain.Client;
import fr.mirotix.android.domain.Driver;
import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.Settings;
import fr.mirotix.android.domain.requestbody.ErrorResponse;
import fr.mirotix.android.service.AnimUtils;
import fr.mirotix.android.service.MirotixWebServices;
import fr.mirotix.android.service.WebServiceErrorHandler;

import java.text.NumberFormat;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LeftDrawerTitleActionBarActivity extends ActionBarActivity {

    /**
     * Protected so subclasses can set their own title in the custom bar. It is filled in onCreate
     * from the custom view.
     */
    protected TextView actionBarTitle;
    private ImageView homeButton;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    private View mLeftDrawerView;
    /**
     * Session credentials are read once in onCreate and passed unchanged to every web service
     * call. They are empty strings when no session is stored.
     */
    protected String authLogin;
    protected String authToken;
    protected String profile;
    /**
     * Spinner shared by the network actions. Only logoff and the about-us entry call show(), and
     * onDestroy dismisses it.
     */
    protected ProgressDialog loader;
    private TextView refereeSubView;
    private ImageView accountImage;
    protected ImageView orderImage;
    private ImageView serviceImage;
    protected TextView accountSubView;
    protected TextView ordersSubView;
    private TextView newsSubView;
    private TextView contactusSubView;
    private TextView aboutusSubView;
    private RelativeLayout menuProfileLayout;
    protected CircleImageView menuProfileImage;
    protected TextView menuProfileName;
    protected TextView menuProfileCredits;
    private ImageView logoffButton;
    /**
     * Private "mirotix_preferences" file holding the X-Auth-* keys. logoff clears the whole file.
     */
    protected SharedPreferences mSharedPreferences;
    protected RelativeLayout menuOrderButton;
    protected RelativeLayout menuMyAccountButton;
    protected RelativeLayout menuServicesButton;
    protected LinearLayout myProfileSubLayout;
    private LinearLayout servicesSubLayout;
    protected TextView creditsSubView;
    /**
     * May be null when the inflated layout has no logo_left_menu. The submenu toggles then hide
     * the sibling buttons instead of the logo.
     */
    private ImageView logoLeftMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSharedPreferences = getSharedPreferences("mirotix_preferences", Context.MODE_PRIVATE);

        // Built once per activity instance and reused by every click handler that shows or
        // dismisses it.
        loader = AnimUtils.setUpLoadingSpinner(this);
        //Rajout d'un TextView sur la Action Bar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_custom_title_drawers);
        // Turns off the default title, logo and home icon so only the custom layout shows in the
        // bar.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        // homeButton is the drawer opener; commonsListeners makes it toggle the left drawer.
        homeButton = (ImageView) actionBar.getCustomView().findViewById(R.id.home);
        actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);

        // The "" default means a missing session yields empty credentials rather than null.
        authLogin = mSharedPreferences.getString("X-Auth-Login", "");
        authToken = mSharedPreferences.getString("X-Auth-Token", "");
        profile = mSharedPreferences.getString("X-Auth-Profile", "");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the screen comes back to the foreground. This guard builds the
        // toggle and registers it as the drawer listener only once per instance.
        if (mDrawerLayout == null || mLeftDrawerView == null || mDrawerToggle == null) {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mLeftDrawerView = findViewById(R.id.left_drawer);
            mDrawerToggle = new ActionBarDrawerToggle(
                    this,
                    mDrawerLayout,
                    R.drawable.bar_button_default_header_menu_lateral,
                    R.string.drawer_open,
                    R.string.drawer_close) {

                /** Called when a drawer has settled in a completely closed state. */
                public void onDrawerClosed(View drawerView) {
                    // Only the left drawer reacts. The title goes back to the activity title, the
                    // options menu is rebuilt and the toggle icon is resynced.
                    if (drawerView.equals(mLeftDrawerView)) {

                        getSupportActionBar().setTitle(getTitle());
                        supportInvalidateOptionsMenu();
                        mDrawerToggle.syncState();
                    }
                }

                /** Called when a drawer has settled in a completely open state. */
                public void onDrawerOpened(View drawerView) {
                    // When the drawer has fully opened, the title is set to the app name and the
                    // menu is rebuilt the same way.
                    if (drawerView.equals(mLeftDrawerView)) {

                        getSupportActionBar().setTitle(getString(R.string.app_name));
                        supportInvalidateOptionsMenu();
                        mDrawerToggle.syncState();
                    }
                }

                // Passes the slide to the toggle so its indicator follows the drawer offset.
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                }
            };

            // Set the drawer toggle as the DrawerListener
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }

        // These lookups are not guarded, so they run and the listeners are reattached on each
        // onStart.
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

        // Reads the profile from preferences again instead of the profile field. Both come from
        // the same key, so only "driver" selects the driver menu and anything else, including "",
        // selects the client menu.
        if ("driver".equals(mSharedPreferences.getString("X-Auth-Profile", ""))) {
            driverSpecificListeners();
        }
        else {
            clientSpecificListener();
        }

        // Runs after the profile-specific wiring. The two sets touch different views, so neither
        // overrides the other.
        commonsListeners();
    }

    /**
     * Driver menu: removes the credits entry, routes the order button by current order status,
     * opens the driver account and referee screens, and fills the header from the driver profile.
     */
    private void driverSpecificListeners() {

        // Drivers have no credits entry, so it is detached from the profile submenu. The field
        // still points to the detached view.
        myProfileSubLayout.removeView(creditsSubView);

        menuOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap asks the server for the current order. The callback replaces this
                // screen with the one matching the order's state.
                MirotixWebServices.getInstance().fetchCurrentOrder(authLogin, authToken, profile, new retrofit.Callback<Order>() {
                    @Override
                    public void success(Order order, Response response) {
                        Intent driverIntent;
                        // Six statuses each map to their own screen; for example "running" opens
                        // DriverOrderRunningActivity. A null order fails every test and falls to
                        // the else branch.
                        if (order != null && "sent".equals(order.status)) {
                            driverIntent = new Intent(LeftDrawerTitleActionBarActivity.this, DriverOrderSentActivity.class);
                        } else if (order != null && "started".equals(order.status)) {
                            driverIntent = new Intent(LeftDrawerTitleActionBarActivity.this, DriverOrderStartedActivity.class);
                        } else if (order != null && "waiting".equals(order.status)) {
                            driverIntent = new Intent(LeftDrawerTitleActionBarActivity.this, DriverOrderWaitingActivity.class);
                        } else if (order != null && "running".equals(order.status)) {
                            driverIntent = new Intent(LeftDrawerTitleActionBarActivity.this, DriverOrderRunningActivity.class);
                        } else if (order != null && "arrived".equals(order.status)) {
                            driverIntent = new Intent(LeftDrawerTitleActionBarActivity.this, DriverOrderArrivedActivity.class);
                        } else if (order != null && "owed".equals(order.status)) {
                            driverIntent = new Intent(LeftDrawerTitleActionBarActivity.this, DriverPleaseWaitPaymentActivity.class);
                        } else {
                            // Any status not listed above, or no order at all, means there is no ride in progress. The
                            // driver goes to the main screen on a cleared stack, and the map
                            // settings preferences are wiped.
                            driverIntent = new Intent(LeftDrawerTitleActionBarActivity.this, DriverMainActivity.class);
                            driverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            SharedPreferences mapSettingsPreferences = getSharedPreferences(
                                    "mirotix_settings_preferences",
                                    Context.MODE_PRIVATE);
                            // commit() writes the cleared settings synchronously before the main
                            // screen is started, unlike the apply() used in logoff.
                            SharedPreferences.Editor e = mapSettingsPreferences.edit();
                            e.clear();
                            e.commit();
                        }
                        // The order is attached in every branch, including the fallback to the
                        // main screen.
                        driverIntent.putExtra("order", order);
                        startActivity(driverIntent);
                        // Finishing removes this screen from the back stack, so Back does not
                        // return to the drawer screen.
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {

                        WebServiceErrorHandler.handleFailure(error, LeftDrawerTitleActionBarActivity.this, getLayoutInflater());
                        // After the shared error handler runs, a network error leaves the user
                        // here. Any other failure, such as an HTTP error status, sends the user to
                        // profile selection.
                        if (!error.isNetworkError()) {
                            Intent chooseProfileIntent = new Intent(LeftDrawerTitleActionBarActivity.this, ChooseProfileActivity.class);
                            startActivity(chooseProfileIntent);
                            finish();
                        }
                    }
                });
            }
        });

        accountSubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent accountIntent = new Intent(LeftDrawerTitleActionBarActivity.this, DriverAccountActivity.class);
                startActivity(accountIntent);
            }
        });

        // The driver profile is fetched each time onStart wires the menu, and it fills the drawer
        // header.
        MirotixWebServices.getInstance().fetchDriver(authLogin, authToken, new retrofit.Callback<Driver>() {
            @Override
            public void success(Driver driver, Response response) {

                // Set the driver's picture
                Picasso.with(getApplicationContext()).load(driver.avatar).into(menuProfileImage);
                menuProfileName.setText(driver.firstName + " " + driver.lastName);
                // Drivers get a fixed label in the credits line instead of a balance.
                menuProfileCredits.setText("MIROTIX DRIVER");

                menuProfileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent accountIntent = new Intent(LeftDrawerTitleActionBarActivity.this, DriverAccountActivity.class);
                        startActivity(accountIntent);
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                // When the profile cannot be loaded, the header is reduced to its name area.
                // Tapping it then runs logoff.
                menuProfileCredits.setVisibility(View.GONE);
                logoffButton.setVisibility(View.GONE);
                menuProfileImage.setVisibility(View.GONE);

                menuProfileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logoff(v);
                    }
                });
            }
        });

        refereeSubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LeftDrawerTitleActionBarActivity.this, DriverRefereeActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Client menu: routes the order button by status, opens the account, credit purchase and
     * referee screens, and shows the client's name and credit balance in the header.
     */
    private void clientSpecificListener() {

        // Establish order status and go to proper activity
        menuOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile is sent as the literal "client" because this branch only runs for
                // non-driver profiles.
                MirotixWebServices.getInstance().fetchCurrentOrder(authLogin, authToken, "client", new retrofit.Callback<Order>() {
                    @Override
                    public void success(Order order, Response response) {
                        // The four in-progress statuses share one workflow screen. Any other
                        // status, such as "sent", and a null order go to ClientMainActivity.
                        if (order != null && ("started".equals(order.status) || "waiting".equals(order.status) || "running".equals(order.status) || "arrived".equals(order.status))) {
                            Intent intent = new Intent(LeftDrawerTitleActionBarActivity.this, ClientOrderWorkflowActivity.class);
                            intent.putExtra("order", order);
                            startActivity(intent);
                            finish();
                        } else if (order != null && "owed".equals(order.status)) {
                            Intent intent = new Intent(LeftDrawerTitleActionBarActivity.this, ChoosePaymentModeActivity.class);
                            intent.putExtra("order", order);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(LeftDrawerTitleActionBarActivity.this, ClientMainActivity.class);
                            // NEW_TASK with CLEAR_TOP means that if ClientMainActivity is already
                            // in the task, the activities above it are cleared rather than a new
                            // copy being stacked.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Unlike the driver branch, every client failure, network or not, falls
                        // back to the client main screen after the error is reported.
                        WebServiceErrorHandler.handleFailure(error, LeftDrawerTitleActionBarActivity.this, getLayoutInflater());
                        Intent intent = new Intent(LeftDrawerTitleActionBarActivity.this, ClientMainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });

        accountSubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent accountIntent = new Intent(LeftDrawerTitleActionBarActivity.this, ClientAccountActivity.class);
                startActivity(accountIntent);
            }
        });

        creditsSubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The credit purchase screen opens on top, and this screen stays in place.
                Intent buyCreditz = new Intent(LeftDrawerTitleActionBarActivity.this, BuyMirotixCreditsActivity.class);
                startActivity(buyCreditz);
            }
        });

        MirotixWebServices.getInstance().fetchClient(authLogin, authToken, new retrofit.Callback<Client>() {
            @Override
            public void success(Client client, Response response) {

                // Set the client's picture
                Picasso.with(getApplicationContext()).load(client.avatar).into(menuProfileImage);
                menuProfileName.setText(client.firstName + " " + client.lastName);

                // The French currency format is built before the balance test, though only the
                // nonzero branch uses it.
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.FRANCE);
                // A balance of exactly 0 shows a fixed label. Any other value, negative included,
                // is multiplied by 0.01 and formatted; for example 1250 becomes 12.5 and displays
                // as "12,50 €".
                if (client.credit.balance == 0) {
                    menuProfileCredits.setText("PAS DE CRÉDIT");
                } else {
                    menuProfileCredits.setText(format.format(client.credit.balance * 0.01));
                }

                menuProfileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent accountIntent = new Intent(LeftDrawerTitleActionBarActivity.this, ClientAccountActivity.class);
                        startActivity(accountIntent);
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                // Same fallback as for drivers: the credits, logoff icon and picture are hidden,
                // and tapping the header logs off.
                menuProfileCredits.setVisibility(View.GONE);
                logoffButton.setVisibility(View.GONE);
                menuProfileImage.setVisibility(View.GONE);

                menuProfileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logoff(v);
                    }
                });
            }
        });

        refereeSubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The referee screen needs a fresh client and the settings, so the two requests
                // are chained. The client is final so the inner callback can put it in the intent.
                MirotixWebServices.getInstance().fetchClient(authLogin, authToken, new retrofit.Callback<Client>() {
                    @Override
                    public void success(final Client client, Response response) {
                        MirotixWebServices.getInstance().getSettings(new retrofit.Callback<Settings>() {

                            @Override
                            public void success(Settings settings, Response response) {
                                loader.dismiss();

                                Intent intent = new Intent(LeftDrawerTitleActionBarActivity.this, ClientRefereeActivity.class);
                                intent.putExtra("client", client);
                                intent.putExtra("settings", settings);
                                // No finish here, so Back from the referee screen returns to this
                                // one.
                                startActivity(intent);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // A settings failure after a successful client fetch is only
                                // reported, and no screen is opened.
                                WebServiceErrorHandler.handleFailure(error, LeftDrawerTitleActionBarActivity.this, getLayoutInflater());
                            }
                        });
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        WebServiceErrorHandler.handleFailure(error, LeftDrawerTitleActionBarActivity.this, getLayoutInflater());
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10 with RESULT_OK closes this screen. Every other result is ignored.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Wires the views both profiles share: the two submenu toggles, history, news, contact, about
     * and the home button.
     */
    private void commonsListeners() {

        menuMyAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // if the profile submenu is already opened, close it
                if (myProfileSubLayout.getVisibility() == View.VISIBLE) {
                    // Closing restores the default profile icon and clears the highlight. Both
                    // submenus are hidden, so nothing stays expanded.
                    accountImage.setImageResource(R.drawable.button_commandes_default_menu_lateral_profil);
                    menuMyAccountButton.setBackgroundColor(Color.TRANSPARENT);

                    // With a logo present, only the logo is shown again. Without it, the order and
                    // services buttons that were hidden on open are shown again.
                    if (logoLeftMenu != null) {
                        logoLeftMenu.setVisibility(View.VISIBLE);
                    } else {
                        menuOrderButton.setVisibility(View.VISIBLE);
                        menuServicesButton.setVisibility(View.VISIBLE);
                    }
                    myProfileSubLayout.setVisibility(View.GONE);
                    servicesSubLayout.setVisibility(View.GONE);
                }

                // if not, open it and colored
                else {
                    // Opening first resets the services highlight and all three icons, then marks
                    // profile as selected. This keeps at most one submenu open and highlighted.
                    menuServicesButton.setBackgroundColor(Color.TRANSPARENT);
                    orderImage.setImageResource(R.drawable.button_commandes_default_menu_lateral_commandes);
                    serviceImage.setImageResource(R.drawable.button_commandes_default_menu_lateral_services);
                    accountImage.setImageResource(R.drawable.button_commandes_selected_menu_lateral_profil);

                    // The logo, or without it the other two top buttons, is hidden while the
                    // profile submenu is open.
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

        menuServicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // if the services submenu is already opened, close it
                if (servicesSubLayout.getVisibility() == View.VISIBLE) {
                    // Mirror of the profile toggle: closing clears the services highlight and icon
                    // and hides both submenus.
                    menuServicesButton.setBackgroundColor(Color.TRANSPARENT);
                    serviceImage.setImageResource(R.drawable.button_commandes_default_menu_lateral_services);

                    // Without a logo, the account and order buttons hidden on open are shown
                    // again.
                    if (logoLeftMenu != null) {
                        logoLeftMenu.setVisibility(View.VISIBLE);
                    } else {
                        menuMyAccountButton.setVisibility(View.VISIBLE);
                        menuOrderButton.setVisibility(View.VISIBLE);
                    }
                    myProfileSubLayout.setVisibility(View.GONE);
                    servicesSubLayout.setVisibility(View.GONE);
                }

                // if not, open it and colored
                else {
                    // Opening resets the profile highlight and icons, then marks services as
                    // selected and shows only its submenu.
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
                    myProfileSubLayout.setVisibility(View.GONE);
                    menuServicesButton.setBackgroundColor(Color.BLACK);
                    servicesSubLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        ordersSubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // History and news open on top of this screen without finishing it.
                Intent historyIntent = new Intent(LeftDrawerTitleActionBarActivity.this, OrdersHistoryActivity.class);
                startActivity(historyIntent);
            }
        });

        newsSubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newsIntent = new Intent(LeftDrawerTitleActionBarActivity.this, NewsListActivity.class);
                startActivity(newsIntent);
            }
        });

        contactusSubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Settings are fetched on every tap and passed to the contact screen as an extra.
                // A failure is only reported.
                MirotixWebServices.getInstance().getSettings(new retrofit.Callback<Settings>() {
                    @Override
                    public void success(Settings settings, Response response) {
                        loader.dismiss();
                        Intent contactUsIntent = new Intent(LeftDrawerTitleActionBarActivity.this, ContactUsActivity.class);
                        contactUsIntent.putExtra("settings", settings);
                        startActivity(contactUsIntent);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loader.dismiss();
                        WebServiceErrorHandler.handleFailure(error, LeftDrawerTitleActionBarActivity.this, getLayoutInflater());
                    }
                });
            }
        });

        aboutusSubView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is shown before the request, and both callbacks dismiss it before
                // doing anything else.
                loader.show();
                MirotixWebServices.getInstance().getSettings(new retrofit.Callback<Settings>() {
                    @Override
                    public void success(Settings settings, Response response) {
                        loader.dismiss();
                        Intent aboutUsIntent = new Intent(LeftDrawerTitleActionBarActivity.this, AboutUsActivity.class);
                        aboutUsIntent.putExtra("settings", settings);
                        startActivity(aboutUsIntent);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loader.dismiss();
                        WebServiceErrorHandler.handleFailure(error, LeftDrawerTitleActionBarActivity.this, getLayoutInflater());
                    }
                });
            }
        });

        // The action bar home button opens the left drawer, or closes it if it is already open.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(mLeftDrawerView)) {
                    mDrawerLayout.closeDrawer(mLeftDrawerView);
                } else {
                    mDrawerLayout.openDrawer(mLeftDrawerView);
                }
            }
        });
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after onStart, so the toggle built there already exists when syncState
        // is called.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onDestroy() {
        // Dismissing in onDestroy keeps a dialog that is still open from outliving the activity
        // window.
        if (loader != null) {
            loader.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    //// Menu Lateral ////

    public void logoff(View view) {
        // Logs the session out on the server. On success it clears every stored preference and
        // restarts at MainActivity with the stack above it cleared.
        loader.show();
        MirotixWebServices.getInstance().logoutSession(authLogin, authToken, profile, new retrofit.Callback<ErrorResponse>() {

            @Override
            public void success(ErrorResponse errorResponse, Response response) {
                loader.dismiss();
                SharedPreferences.Editor e = mSharedPreferences.edit();
                // clear() wipes the whole preferences file, not only the X-Auth-* keys. apply()
                // writes it in the background.
                e.clear();
                e.apply();

                Intent restartIntent = new Intent(LeftDrawerTitleActionBarActivity.this, MainActivity.class);
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(restartIntent);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                loader.dismiss();

                // Even when the server logout fails, the error is reported and the local session
                // is still cleared. The user then lands on profile selection.
                WebServiceErrorHandler.handleFailure(error, LeftDrawerTitleActionBarActivity.this, getLayoutInflater());
                // Clears up session data
                SharedPreferences.Editor e = mSharedPreferences.edit();
                e.clear();
                e.apply();

                Intent chooseProfileIntent = new Intent(LeftDrawerTitleActionBarActivity.this, ChooseProfileActivity.class);
                startActivity(chooseProfileIntent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Uses the framework fragment manager. With no back stack entries the activity finishes;
        // otherwise only the top fragment transaction is popped.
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
        // The items from R.menu.main are added to the menu, and the result of the superclass call
        // is returned.
        return super.onCreateOptionsMenu(menu);
    }
}
