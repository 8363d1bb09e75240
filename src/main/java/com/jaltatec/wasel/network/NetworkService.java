/*
 * Declares the backend HTTP calls for Retrofit. Every method takes its target through @Url, so
 * callers build the address, typically from a base URL and one of the path constants. Calls
 * returning Call must be executed or enqueued by the caller, while rx Observables run when
 * subscribed. Request data travels as query parameters on GET calls and as form fields on POST
 * calls.
 */
package com.jaltatec.wasel.network;

import com.jaltatec.wasel.pojo.Server;
import com.jaltatec.wasel.pojo.SmokeServer;
import com.jaltatec.wasel.pojo.SmokeV2Server;
import com.jaltatec.wasel.pojo.responses.CheckDeviceIdResponse;
import com.jaltatec.wasel.pojo.responses.FreeVpnResponse;
import com.jaltatec.wasel.pojo.responses.GetFreeTimeResponse;
import com.jaltatec.wasel.pojo.responses.LoginResponse;
import com.jaltatec.wasel.pojo.responses.ProfileResponse;
import com.jaltatec.wasel.pojo.responses.ProvideKeyResponse;
import com.jaltatec.wasel.pojo.responses.PurchaseResponse;
import com.jaltatec.wasel.pojo.responses.RegistrationResponse;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import rx.Observable;

public interface NetworkService {

    String LOGIN = "/api/mobile_login/";
    String FREE_TIME = "/api/mobile/get_free_time/";
    String REGISTER = "/backend/registration/";
    String RESEND_EMAIL = "/backend/resend_activation_link/";
    String FORGOT_PASSWORD = "/backend/password_reset/";
    String REPORT_PURCHASE = "/backend/verify_payment/";
    String FLUSH_ME = "/en/api/flush_me/";
    String SERVERS_INFO = "/en/api/servers_info/";
    String SERVERS_FOR_PING = "/en/api/servers_info/";
    String VPN_PROFILE = "/en/api/use_vpn/version_1_7/";
    String USER_PROFILE = "/en/api/user_profile/";
    String FREE_VPN = "/api/get_free_vpn/";
    String CHECK_DEVICE = "/api/mobile/check_user_device_id/";

    String SMOKE_OBSERVABLE = "/api/detail_server_list/";

    String SMOKE_V2_LIST_SERVERS = "/api/smokevpnapi/list_servers/";
    String SMOKE_V2_PROVIDE_KEY = "/api/smokevpnapi/provide_key/";
    String SMOKE_V2_GET_KEY = "/api/smokevpnapi/get_key/";
    String SMOKE_V2_FINALIZE_KEY = "/api/smokevpnapi/finalize_key/";

    /**
     * Form-encoded POST with email, password and country as fields, returned as a Call.
     */
    @FormUrlEncoded
    @POST()
    Call<RegistrationResponse> registrationRequest(@Url String url, @Field("email") String email,
                                                   @Field("password") String password, @Field("country") String country);

    /**
     * Username and password are sent as query parameters of a GET request.
     */
    @GET()
    Observable<LoginResponse> authenticate(@Url String url, @Query("username") String login,
                                           @Query("password") String password);

    @FormUrlEncoded
    @POST()
    Observable<Object> resendEmailActivation(@Url String url, @Field("email") String email);

    @FormUrlEncoded
    @POST()
    Observable<Object> forgotPassword(@Url String url, @Field("email") String email);

    /**
     * Each map entry becomes one form field of the POST body.
     */
    @FormUrlEncoded
    @POST()
    Observable<PurchaseResponse> reportPurchase(@Url String url, @FieldMap Map<String, Object> params);

    /**
     * Returns a Call, so the request runs only when the caller executes or enqueues it.
     */
    @GET()
    Call<Object> flush(@Url String url, @Query("username") String username);

    /**
     * Each map entry becomes one query parameter.
     */
    @GET()
    Observable<List<Server>> getServers(@Url String url, @QueryMap Map<String, Object> queryParams);

    @GET()
    Observable<List<Server>> getServersForPingObservable(@Url String url, @QueryMap Map<String, Object> queryParams);

    @GET()
    Observable<Server> getVPNProfile(@Url String url, @Query("name") String login);

    @GET()
    Observable<ProfileResponse> getUserProfile(@Url String url);

    @GET()
    Call<GetFreeTimeResponse> getFreeTime(@Url String url, @Query("device_id") String id, @Query("os") String os,
                                          @Query("site") String site);

    @GET()
    Call<FreeVpnResponse> getFreeVpn(@Url String url);

    @GET()
    Call<CheckDeviceIdResponse> checkDeviceId(@Url String url, @Query("device_id") String id, @Query("os") String os);


    /**
     * Parses the body as a list of SmokeServer, the type SmokePingManager pings.
     */
    @GET()
    Observable<List<SmokeServer>> getSmokeObservable(@Url String url);

    @GET()
    Observable<List<SmokeV2Server>> getSmokeV2Observable(@Url String url);

    /**
     * Sends the key as the public_key query parameter.
     */
    @GET()
    Observable<ProvideKeyResponse> provideSmokeV2Key(@Url String url, @Query("public_key") String id);


}
