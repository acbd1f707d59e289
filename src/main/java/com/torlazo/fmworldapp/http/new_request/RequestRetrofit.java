/*
 * Declares the backend endpoints as Retrofit calls; each method only describes a request, and the
 * returned Call runs it when executed or enqueued. Most responses are typed as untyped maps of
 * JSON fields, app pages as AppObject, and polls as a list of maps. Paths without a leading slash
 * are appended to the client's base URL, paths starting with a slash replace the base path, and
 * @Url parameters replace the whole address.
 */
package com.torlazo.fmworldapp.http.new_request;

import com.torlazo.fmworldapp.objects.api.AppObject;
import com.torlazo.fmworldapp.objects.api.FormData;
import com.torlazo.fmworldapp.objects.api.bosch.BoschDataObject;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface RequestRetrofit {

    String sendDataBoschURL = "http://ingest.data-gateway.example:3260/api/data";
    /**
     * This is the same prefix that several paths below spell out literally; none of the annotation
     * values here reference it.
     */
    String baseUrl = "api_fm_world/dev/v0.1/";

    /**
     * METADATA
     */
    @GET("/metadata_api/onair.php")
    Call<HashMap<String, Object>> getOnAirInfo();

    /**
     * This differs from getOnAirInfo only by the leading slash. With ApiUtils.BASE_URL this path
     * lands under the /22SDK/Api/ base path, while getOnAirInfo goes to /metadata_api/onair.php at
     * the host root.
     */
    @GET("metadata_api/onair.php")
    Call<HashMap<String, Object>> getSponsoredOnAIR();

    @GET("metadata_api/cover.php")
    Call<HashMap<String, Object>> getCover(@Query("radio") String radioName, @Query("metadata") String metadata);

    /**
     * This overload skips the base URL: the argument is requested as the full address.
     */
    @GET
    Call<HashMap<String, Object>> getCover(@Url String cover);

    /**
     * It uses the same endpoint and query parameters as the two-argument getCover, under another
     * name.
     */
    @GET("metadata_api/cover.php")
    Call<HashMap<String, Object>> getMetadata(@Query("radio") String radioName, @Query("metadata") String metadata);

    /**
     * Because of the leading slash, this resolves from the host root rather than being appended to
     * the base path, like getRegion below.
     */
    @GET("/geo/countries/IT/regions/{id_region}/provinces")
    Call<HashMap<String, Object>> getProvincesPerRegion(@Path("id_region") int id_region);

    @GET("/geo/countries/IT/regions")
    Call<HashMap<String, Object>> getRegion();

    /**
     * Relative paths here carry three prefixes, api_fm_world/v0.1, api_fm_world/dev/v0.1 and
     * DEV/api_fm_world/v0.1. Each is appended after the base URL's path, so methods that look
     * alike can hit different paths.
     */
    @GET("DEV/api_fm_world/v0.1/geo/countries/IT/regions")
    Call<HashMap<String, Object>> getRegions();

    @GET("frequencies/cities/{id_city}")
    Call<HashMap<String, Object>> getFrequenciesPerCity(@Path("id_city") int idCity);

    @GET("radios/categories")
    Call<HashMap<String, Object>> getRadioCategories();

    @GET("radios/categories/filter/{id_category}")
    Call<HashMap<String, Object>> getRadioPerCategory(@Path("id_category") String id_category);

    /**
     * This uses the same URL template as getRadioPerCategory(String); only the placeholder name
     * differs.
     */
    @GET("radios/categories/filter/{category_name}")
    Call<HashMap<String, Object>> getRadiosForCategory(@Path("category_name") String category_name);

    /**
     * Retrofit percent-encodes path values, so a token or category containing a slash stays one
     * segment.
     */
    @GET("radios/{token_bundle}/categories/filter/{id_category}")
    Call<HashMap<String, Object>> getRadioPerCategory(@Path("token_bundle") String token_bundle, @Path("id_category") String id_category);

    @GET("frequencies/radio/{id_radio}")
    Call<HashMap<String, Object>> getRadioFrequencies(@Path("id_radio") String id_radio);

    @GET("news")
    Call<HashMap<String, Object>> getNews(@Query("source") int source, @Query("items") int items);

    @GET("form_report.php")
    Call<HashMap<String, Object>> sendReport();


    @GET("api_fm_world/v0.1/apps/mobile/{appID}/page/{page}")
    Call<AppObject> getRadioInPage(@Path("appID") String appID, @Path("page") int page);

    @GET("api_fm_world/dev/v0.1/apps/mobile/{token_bundle}/page/{page}")
    Call<AppObject> getRadioInPageBundle(@Path("token_bundle") String token_bundle, @Path("page") int page);

    @GET("DEV/api_fm_world/v0.1/apps/mobile/{appID}")
    Call<AppObject> getApp(@Path("appID") String appID);

    @GET("api_fm_world/v0.1/apps/mobile/{appID}/query/{query}")
    Call<HashMap<String, Object>> getRadioFiltered(@Path("appID") String appID, @Path("query") String query);

    @GET("apps/mobile/query/{query}")
    Call<HashMap<String, Object>> getFilteredRadios(@Path("query") String query);

    @GET("api_fm_world/dev/v0.1/apps/mobile/bundles")
    Call<HashMap<String, Object>> getBundles();

    @GET("api_fm_world/dev/v0.1/apps/mobile/{token_bundle}/categories")
    Call<HashMap<String, Object>> getRadioCategoriesBundle(@Path("token_bundle") String token_bundle);

    @GET("api_fm_world/dev/v0.1/radios/{token_bundle}/categories/filter/{id_category}")
    Call<HashMap<String, Object>> getRadioForCategoryBundle(@Path("token_bundle") String token_bundle, @Path("id_category") String id_category);

    @GET("api_fm_world/dev/v0.1/radios/{token_bundle}/categories/filter/{id_category}/page/{page}")
    Call<HashMap<String, Object>> getRadioForCategoryBundlePaged(@Path("token_bundle") String token_bundle, @Path("id_category") String id_category, @Path("page") int page);

    @GET("api_fm_world/dev/v0.1//apps/mobile/{token_bundle}/sponsored")
    Call<HashMap<String, Object>> getRadioSponsored(@Path("token_bundle") String token_bundle);

    /**
     * Coordinates are passed as strings here but as doubles in getFrequencyOfRadioInProvince,
     * where a double is sent in its toString form, e.g. 45.5 becomes latitude=45.5.
     */
    @GET("api_fm_world/dev/v0.1/geo/radio/{id_radio}/geolocate")
    Call<HashMap<String, Object>> getFrequenciesPerLocation(@Path("id_radio") int idRadio, @Query("latitude") String latitude, @Query("longitude") String longitude);

    @GET("api_fm_world/dev/v0.1/radios/{id_radio}/geolocate")
    Call<HashMap<String, Object>> getFrequenciesLocality(@Path("id_radio") int idRadio, @Query("locality") String locality);

    @GET("DEV/api_fm_world/v0.1/geo/radio/{id_radio}/geolocate")
    Call<HashMap<String, Object>> getFrequencyOfRadioInProvince(@Path("id_radio") int idRadio, @Query("latitude") double latitude,
                                                                @Query("longitude") double longitude);

    @GET("DEV/api_fm_world/v0.1/geo/countries/IT/regions/{id_region}/provinces")
    Call<HashMap<String, Object>> getProvinceInRegions(@Path("id_region") int id_region);

    @GET("DEV/api_fm_world/v0.1/geo/radios_near")
    Call<HashMap<String, Object>> getRadioNear(@Query("latitude") double latitude, @Query("longitude") double longitude);

    @GET("api_fm_world/dev/v0.1/geo/radios_near")
    Call<HashMap<String, Object>> getListRadioNear(@Query("latitude") double latitude, @Query("longitude") double longitude);

    @GET("DEV/api_fm_world/v0.1/frequencies/cities/{id_province}")
    Call<HashMap<String, Object>> getFrequenciesOfProvince(@Path("id_province") int idProvince);

    @GET("DEV/api_fm_world/v0.1/frequencies/radio/{id_radio}")
    Call<HashMap<String, Object>> getFrequencyOfSingleRadio(@Path("id_radio") int idRadio);

    @GET("api_fm_world/dev/v0.1/tvs/{token_bundle}")
    Call<HashMap<String, Object>> getTVBundle(@Path("token_bundle") String token_bundle);

    @GET("DEV/api_fm_world/v0.1/news")
    Call<HashMap<String, Object>> getNews();

    @GET("api_fm_world/dev/v0.1/news/items/{items}")
    Call<HashMap<String, Object>> getNewsSize(@Path("items") int items);

    /**
     * Sets fixed JSON headers; the FormData body is serialized by whatever converter the Retrofit
     * client was built with.
     */
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("api_fm_world/v0.1/form_report.php")
    Call<HashMap<String, Object>> sendForm(@Body FormData formData);

    String votingUrl = "https://polls.radio-backend.example/poll_api/api.php";

    /**
     * Despite its name, the argument is used as the complete request URL. The response must be a
     * top-level JSON array of objects.
     */
    @GET
    Call<ArrayList<HashMap<String, Object>>> getActivePolls(@Url String radioName);

    String connection = "close";

    /**
     * The full URL comes from the caller. The Connection header, e.g. the connection constant
     * "close", asks the server not to keep the socket alive.
     */
    @POST
    Call<HashMap<String, Object>> sendDataBosch(@Url String url, @Header("Connection") String con, @Body BoschDataObject boschDataObject);
}
