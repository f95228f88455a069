/*
 * Lazily builds a single Retrofit proxy for the REST API and declares every endpoint it can call.
 * getInstance configures Gson to map Java field names to lower-case underscore JSON keys, adds a
 * fixed User-Agent and Accept header to every request, logs at basic level and sends through
 * OkHttp, then caches the created proxy in a static field. Every interface method returns void and
 * runs asynchronously, handing either the converted response body or a RetrofitError to its
 * Callback. Authenticated endpoints take login and token as per-call headers rather than through
 * the interceptor, so callers pass them on each call.
 */
package fr.mirotix.android.service;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import fr.mirotix.android.domain.Bill;
import fr.mirotix.android.domain.Bills;
import fr.mirotix.android.domain.Car;
import fr.mirotix.android.domain.Cars;
import fr.mirotix.android.domain.Client;
import fr.mirotix.android.domain.Device;
import fr.mirotix.android.domain.Driver;
import fr.mirotix.android.domain.Marker;
import fr.mirotix.android.domain.Message;
import fr.mirotix.android.domain.MessageList;
import fr.mirotix.android.domain.NewsList;
import fr.mirotix.android.domain.Order;
import fr.mirotix.android.domain.OrdersHistory;
import fr.mirotix.android.domain.Payment;
import fr.mirotix.android.domain.Settings;
import fr.mirotix.android.domain.Surroundings;
import fr.mirotix.android.domain.User;
import fr.mirotix.android.domain.requestbody.ConfirmationCode;
import fr.mirotix.android.domain.requestbody.ErrorResponse;
import fr.mirotix.android.domain.requestbody.JSONParams;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Holds the one Retrofit service proxy used for every call to the Mirotix API.
 */
public class MirotixWebServices {

  /**
   * Read once when the class initialises, so the system property must be set before this class is
   * first touched; paths in the annotations below start with a slash and are appended to this
   * endpoint.
   */
  public  static final String MIROTIX_API_BASE_URL = System.getProperty("mirotix.api.base.url",
      "https://api.service.example/api");

  /**
   * Cached proxy shared by all callers; volatile so that a proxy written by one thread is seen by
   * others reading it.
   */
  private static volatile MirotixService instance     = null;

  /**
   * The first call builds the adapter and proxy; later calls skip the block and return the same
   * proxy, which Retrofit lets callers reuse for any number of requests.
   */
  public static MirotixService getInstance() {
    if (instance == null) {

      // Json params >> Underscore, All lower case in @SerializedName
      Gson gson = new GsonBuilder().setFieldNamingPolicy(
          FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

      // Runs for every request before it is sent; only the two constant headers are added here,
      // while X-Auth-Login and X-Auth-Token come from the @Header parameters of each method.
      RequestInterceptor requestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
          request.addHeader("User-Agent", "Mirotix Android");
          request.addHeader("Accept", "application/json");
        }
      };

      // Basic logging only, so that auth headers never reach the log
      RestAdapter restAdapter = new RestAdapter.Builder()
      .setEndpoint(MIROTIX_API_BASE_URL)
      .setConverter(new GsonConverter(gson))
      .setRequestInterceptor(requestInterceptor)
      .setLogLevel(RestAdapter.LogLevel.BASIC)
      .setClient(new OkClient(new OkHttpClient()))
      .build();

      // create returns a dynamic proxy: each call to an annotated method is turned into an HTTP
      // request with the path, headers and body its annotations describe, and a field such as
      // orderId in a body object is written as order_id by the naming policy above.
      instance = restAdapter.create(MirotixService.class);
    }
    return instance;
  }

  public interface MirotixService {
    @POST("/client/registration")
    void registerClient(
        @Body        Client client,
        Callback<Client> callback);

    @GET("/client/registration")
    void fetchClient(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        Callback<Client> callback);

    /**
     * Same route as the overload below; this one sends no auth headers, and Java overload
     * resolution picks the variant from the arguments given.
     */
    @PUT("/client/registration")
    void updateClient(
        @Body Client clientToUpdate,
        Callback<Client> callback);

    @PUT("/client/registration")
    void updateClient(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Body Client clientToUpdate,
        Callback<Client> callback);


    /**
     * The profile argument fills the first path segment, so one method serves every route family
     * that shares the orders layout under a different prefix.
     */
    @GET("/{profile}/orders")
    void fetchOrdersHistory(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Path("profile") String profile,
        Callback<OrdersHistory> callback);

    @GET("/{profile}/news")
    void fetchNews(
        @Path("profile") String profile,
        Callback<NewsList> callback);

    @GET("/{profile}/orders/current")
    void fetchCurrentOrder(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Path("profile") String profile,
        Callback<Order> callback);

    @GET("/client/bills")
    void fetchBillHistory(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        Callback<Bills> callback);

    /**
     * Shares its path with changePassword; only the verb differs, POST here and PUT there, and the
     * body's content decides what the server does with it.
     */
    @POST("/{profile}/password")
    void forgottenPassword(
        @Path("profile") String profile,
        @Body JSONParams params,
        Callback<ErrorResponse> callback);

    @PUT("/{profile}/password")
    void changePassword(
        @Path("profile") String profile,
        @Body JSONParams params,
        Callback<ErrorResponse> callback);

    @POST("/orders")
    void createOrder(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Body Order order,
        Callback<Order> callback);

    /**
     * Sends no auth headers, unlike the other order routes.
     */
    @GET("/orders/{order_id}")
    void fetchOrder(
        @Path("order_id") String orderId,
        Callback<Order> callback);

    /**
     * The ride sub-resource takes three verbs across this interface: PATCH here updates it, POST
     * in acceptOrder and DELETE in declineOrder.
     */
    @PATCH("/orders/{order_id}/ride")
    void updateOrder(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Path("order_id") String orderId,
        @Body JSONParams params,
        Callback<ErrorResponse> callback);

    @DELETE("/orders/{order_id}")
    void deleteOrderByClient(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Path("order_id") String orderId,
        Callback<ErrorResponse> callback);

    @POST("/devices")
    void notifyDevice(
        @Body Device device,
        Callback<Device> callback);


    // Driver only
    @GET("/driver/registration")
    void fetchDriver(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        Callback<Driver> callback);

    @POST("/driver/registration")
    void registerDriver(
        @Body Driver driver,
        Callback<Driver> callback);

    @PUT("/driver/registration")
    void updateDriver(
        @Body Driver driver,
        Callback<Driver> callback);


    @PUT("/driver/registration")
    void updateDriver(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Body Driver driver,
        Callback<Driver> callback);

    /**
     * Form-encoded, so the code goes as a confirmation_token form field rather than JSON; note the
     * header parameters come token first, then login, the reverse of most methods here.
     */
    @FormUrlEncoded
    @POST("/driver/registration/confirmation")
    void confirmDriverRegistration(
        @Header("X-Auth-Token") String token,
        @Header("X-Auth-Login") String login,
        @Field("confirmation_token") String confirmationToken,
        Callback<Driver> callback);

    /**
     * Availability is toggled by verb on one path: POST here, DELETE in makeUnavailable.
     */
    @POST("/driver/availability")
    void makeAvailable(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        Callback<ErrorResponse> callback);

    @DELETE("/driver/availability")
    void makeUnavailable(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        Callback<ErrorResponse> callback);

    /**
     * The Marker body is serialised as JSON with the underscore naming policy applied to its
     * fields.
     */
    @POST("/driver/positions")
    void updateDriverPosition(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Body Marker driverPosition,
        Callback<ErrorResponse> callback);

    @POST("/orders/{order_id}/ride")
    void acceptOrder(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Path("order_id") String orderId,
        Callback<Order> callback);

    @DELETE("/orders/{order_id}/ride")
    void declineOrder(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Path("order_id") String orderId,
        Callback<ErrorResponse> callback);

    @POST("/orders/{order_id}/price")
    void setOrderPrice(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Path("order_id") String orderId,
        @Body JSONParams params,
        Callback<Order> callback);

    /**
     * Returns the order's messages as a MessageList; sendOrderMessages posts to the same path and
     * gets the updated list back in the same type.
     */
    @GET("/orders/{order_id}/messages")
    void fetchOrderMessages(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Path("order_id") String orderId,
        Callback<MessageList> callback);

    @POST("/orders/{order_id}/payment")
    void payOrder(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Path("order_id") String orderId,
        @Body Payment payment,
        Callback<Order> callback);

    @POST("/orders/{order_id}/messages")
    void sendOrderMessages(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Path("order_id") String orderId,
        @Body Message message,
        Callback<MessageList> callback);

    @POST("/orders/{order_id}/rating")
    void rateCourse(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Path("order_id") String orderId,
        @Body JSONParams params,
        Callback<Order> callback);

    @POST("/orders/{order_id}/bill")
    void createBill(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Path("order_id") String orderId,
        @Body Bill bill,
        Callback<Bill> callback);

    @DELETE("/{profile}/registration")
    void deleteUser(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Path("profile") String profile,
        Callback<ErrorResponse> callback);

    /**
     * Session creation sends credentials in the JSON body and needs no auth headers; the returned
     * Driver is parsed from the response.
     */
    @POST("/driver/session")
    void createDriverSession(
        @Body JSONParams params,
        Callback<Driver> callback);
  
    @POST("/client/session")
    void createClientSession(
        @Body JSONParams params,
        Callback<Client> callback);

    @GET("/driver/cars")
    void fetchCars(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        Callback<Cars> callback);

    @POST("/driver/car")
    void linkCar(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Body Car car,
        Callback<Driver> callback);

    @DELETE("/driver/car")
    void unlinkCar(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        Callback<ErrorResponse> callback);

    /**
     * Deletes the session of whichever profile the path names, using the same login and token
     * headers as other authenticated calls.
     */
    @DELETE("/{profile}/session")
    void logoutSession(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Path("profile") String profile,
        Callback<ErrorResponse> callback);

    @POST("/client/credits")
    void buyCredits(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Body Payment payment,
        Callback<Client> callback);

    // Common
    @GET("/messages")
    void fetchServiceMessages(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        Callback<MessageList> callback);

    /**
     * The three values are sent as latitude, longitude and radius query parameters, already
     * formatted as strings by the caller.
     */
    @GET("/surroundings")
    void getSurroundings(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Query("latitude") String latitude,
        @Query("longitude") String longitude,
        @Query("radius") String radius,
        Callback<Surroundings> callback);

    /**
     * Needs no auth headers, so it can run before any login.
     */
    @GET("/settings")
    void getSettings(
        Callback<Settings> callback);

    /**
     * Like confirmDriverRegistration the token header comes before the login header, but here the
     * code is sent as a JSON body, not a form field.
     */
    @POST("/client/registration/confirmation")
    void confirmClientRegistration(		
        @Header("X-Auth-Token") String token,
        @Header("X-Auth-Login") String login,
        @Body ConfirmationCode confirmationCode,
        Callback<Client> callback);

    @POST("/messages")
    void sendServiceMessages(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Body Message message,
        Callback<MessageList> callback);

    @POST("/driver/invitation")
    void sendDriverRefereeInvitation(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Body User user,
        Callback<ErrorResponse> callback);

    /**
     * The id fills the referee_id path segment; no body is sent.
     */
    @POST("/client/referees/{referee_id}/invitation")
    void resendRefereeInvitation(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Path("referee_id") String id,
        Callback<ErrorResponse> callback);

    @GET("/client/favorites")
    void fetchFavorites(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        Callback<Marker> callback);

    @POST("/client/favorites")
    void addFavorite(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Body Marker marker,
        Callback<Marker> callback);

    @DELETE("/client/favorites/{id}")
    void removeFavorite(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Path("id") String id,
        Callback<ErrorResponse> callback);

    /**
     * Partial update of one favorite by id; the returned Marker is parsed from the response body.
     */
    @PATCH("/client/favorites/{id}")
    void updateFavorite(
        @Header("X-Auth-Login") String login,
        @Header("X-Auth-Token") String token,
        @Path("id") String id,
        @Body Marker marker,
        Callback<Marker> callback);


  }
}
