/*
 * Splash screen that loads the app's startup data into the DataManager singleton and then hands
 * off to the next screen. onCreate applies default preferences and the theme, keeps any
 * voice-search extras, reads languages from a local file and requests the bundle list. Once the
 * first bundle is chosen, its token drives the categories, first radio page and sponsored radios
 * requests, and the polls request starts alongside them. Each of these steps, plus the
 * remote-config fetch, calls startApp, which counts the calls in a shared counter and leaves only
 * on the fifth. A failed step shows a bottom dialog whose retry recreates the activity and
 * restarts the whole sequence.
 */
package com.torlazo.fmworldapp.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bosch.wdw.WDWPushHelper;
import com.github.javiersantos.bottomdialogs.BottomDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.http.CallbackApi;
import com.torlazo.fmworldapp.http.Result;
import com.torlazo.fmworldapp.http.new_request.ApiUtils;
import com.torlazo.fmworldapp.http.new_request.RequestRetrofit;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.objects.api.App;
import com.torlazo.fmworldapp.objects.api.BundleObject;
import com.torlazo.fmworldapp.objects.api.CategoryObject;
import com.torlazo.fmworldapp.objects.api.LanguageObject;
import com.torlazo.fmworldapp.objects.api.PollObject;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.ui.bosch_ui.BoschHelperActivity;
import com.torlazo.fmworldapp.utils.AppSection;
import com.torlazo.fmworldapp.utils.CoolFunctions;
import com.torlazo.fmworldapp.utils.FirebaseManager;
import com.torlazo.fmworldapp.utils.HelperManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LauncherActivity extends AppCompatActivity {

    private final static String TAG = "LAUNCHER_ACTIVITY";

    TextView loadingText;

    /**
     * Extras of a play-from-search intent; when non-null, startApp opens SearchQueryActivity with
     * them instead of MainActivity.
     */
    private Bundle mVoiceSearchParams;
    /**
     * Key under which initializeFromParams reads a media id back from the saved instance state.
     */
    private static final String SAVED_MEDIA_ID = "com.example.android.uamp.MEDIA_ID";

    /**
     * Number of startApp calls so far. Five sources call it (remote config, categories, first
     * radio page, sponsored radios and polls), and navigation happens once it reaches five. A
     * recreated activity starts again from zero.
     */
    private int counter = 0;

    /**
     * App payload from the first radio page request; its data is also cached through
     * API.setCachedAppData.
     */
    private App radioApp;

    /**
     * Most recently shown error dialog, kept so dismissBottomDialog can close it.
     */
    BottomDialog bottomDialog;

    RequestRetrofit mRequestRetrofit;

    Context context;

    SharedPreferences mSharedPref;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSharedPref = getSharedPreferences(getString(R.string.SETTINGS_FILE_NAME), MODE_PRIVATE);
        // Defaults are written before the theme key is read below, so on a first launch every
        // setting is already present.
        setDefaultSettings();

        // The stored theme flag picks the dark or light layout; both layouts must contain
        // R.id.loading_text, which is looked up below.
        if (mSharedPref.getBoolean(getResources().getString(R.string.theme_key), false)){
            setContentView(R.layout.activity_launcher_dark);
        }else {
            setContentView(R.layout.activity_launcher);
        }

        // context must be set before initFirebase, which passes it to FirebaseManager and later to
        // WDWPushHelper and to the error dialog.
        context = this;

        initFirebase();
        initializeFromParams(savedInstanceState, getIntent());

        // loadingText and mRequestRetrofit are assigned before getLanguages and bundleStart, which
        // write the text and use the client.
        loadingText = findViewById(R.id.loading_text);
        loadingText.setText("");

        mRequestRetrofit = ApiUtils.getRetrofitClient();

        getLanguages();
        bundleStart();
    }


    /**
     * Starts two asynchronous Firebase tasks. The remote-config fetch counts as one startApp call
     * whether it succeeds or fails, so a config error never blocks startup. The instance-id task
     * only forwards a new token to WDWPushHelper and does not affect startup.
     */
    private void initFirebase() {

        // Remote Config Firebase
       FirebaseManager.getInstance(context).RemoteConfigFetchActivate(this, new FirebaseManager.RemoteConfigCallbacks() {
           @Override
           public void onSuccess() {
               startApp();
           }

           @Override
           public void onError() {
               startApp();
           }
       });

        // Firebase instance id token
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // A failed token lookup is only logged; startup does not wait for this task.
                if (!task.isSuccessful()) {
                    Log.w("LauncherFirebase", "getInstanceId failed", task.getException());
                    return;
                }

                Log.d("LauncherFirebase", "New token received");
                WDWPushHelper.notifyToken(context);
            }


        });
    }

    /**
     * A play-from-search action keeps the intent extras for startApp; otherwise a media id may be
     * read from saved state. Either way navigateToBrowser only logs.
     */
    protected void initializeFromParams(Bundle savedInstanceState, Intent intent) {
        String mediaId = null;
        // check if we were started from a "Play XYZ" voice search. If so, we save the extras
        // (which contain the query details) in a parameter.
        if (intent.getAction() != null
                && intent.getAction().equals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)) {
            mVoiceSearchParams = intent.getExtras();
            Log.d("ALARM_TEST", "Starting from voice search query=" + mVoiceSearchParams.getString(SearchManager.QUERY));
        } else {
            if (savedInstanceState != null) {
                // If there is a saved media ID, use it
                mediaId = savedInstanceState.getString(SAVED_MEDIA_ID);
            }
        }
        navigateToBrowser(mediaId);
    }

    private void navigateToBrowser(String mediaId) {
        Log.d("ALARM_TEST", "MEMEMEMEMEM");
    }

    /**
     * Reads the languages synchronously from a local file, turns each entry of results.languages
     * into a LanguageObject with Gson and makes the first one current. This step does not call
     * startApp; a JSON error shows the retry dialog, but bundleStart still runs afterwards.
     */
    private void getLanguages() {
        loadingText.setText("carico le lingue");
        String loadData = CoolFunctions.readFile(this, "JSON_Languages.txt");
        try {
            JSONObject data = new JSONObject(loadData);
            JSONArray languLis = data.getJSONObject("results").getJSONArray("languages");
            Gson gson = new Gson();
            ArrayList<LanguageObject> languages = new ArrayList<>();
            for (int i = 0; i < languLis.length(); i++) {
                languages.add(gson.fromJson(languLis.get(i).toString(), LanguageObject.class));
            }
            DataManager.getInstance().setLanguages(languages);
            DataManager.getInstance().setCurrentLanguage(languages.get(0));

        } catch (JSONException e) {
            e.printStackTrace();
            bottomDialogManager(getString(R.string.error_title),getString(R.string.error_load_data), false, false);
            Log.e(TAG, "GET LANGUAGES EX");
        }
    }

    /**
     * Fetches the categories of one bundle and frames them with two local entries, "RE" first and
     * "TT" last. For example, three server categories give a list of five, with "TT" made current
     * and the section set to RADIO.
     */
    private void getCategories(String bundleToken) {
        mRequestRetrofit.getRadioCategoriesBundle(bundleToken).enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    loadingText.setText("carico le categorie");
                    Gson gson = new Gson();
                    try {
                        // The converter delivers results as maps and lists, so Gson turns them
                        // back into JSON text that org.json can walk.
                        JSONObject data = new JSONObject(gson.toJson(response.body().get("results")));
                        JSONArray catArr = data.getJSONArray("categories");
                        ArrayList<CategoryObject> categories = new ArrayList<>();
                        categories.add(new CategoryObject("RE", "Recenti", "Recenti", "Recent", "Récent", "Reciente"));
                        for (int i = 0; i < catArr.length(); i++) {
                            categories.add(gson.fromJson(catArr.get(i).toString(), CategoryObject.class));
                        }
                        categories.add(new CategoryObject("TT", "Tutte", "Tutte", "All", "Tutte", "Tutte"));
                        DataManager.getInstance().setCategories(categories);
                        DataManager.getInstance().setCurrentCategory(DataManager.getInstance().getCategoryById("TT"), context);
                        DataManager.getInstance().setCurrentAppSection(AppSection.RADIO);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        bottomDialogManager(getString(R.string.error_title), getString(R.string.error_load_data), false, false);
                        Log.e(TAG, "GET CATEGORIES EX");
                    }
                    // This call sits after the catch, so a successful HTTP response counts toward
                    // startApp even when parsing threw and the error dialog is showing.
                    startApp();
                } else {
                    bottomDialogManager(getString(R.string.error_title), getString(R.string.error_load_data), false, false);
                    Log.e(TAG, "GET CATEGORIES ELSE");
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                bottomDialogManager(getString(R.string.error_title), getString(R.string.error_load_data), false, false);
                Log.e(TAG, "GET CATEGORIES FAIL");
            }
        });
    }

    /**
     * First network step. It picks the first bundle as current and only then starts the four
     * requests below, so none of them runs if the bundle list fails.
     */
    private void bundleStart() {
        mRequestRetrofit.getBundles().enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    loadingText.setText("carico le nazionalità");
                    Gson gson = new Gson();
                    try {
                        JSONObject data = new JSONObject(gson.toJson(response.body().get("results")));
                        // bundles is read as a string and parsed again, which accepts the array
                        // value through its text form.
                        JSONArray bundleArr = new JSONArray(data.getString("bundles"));
                        ArrayList<BundleObject> bundles = new ArrayList<>();
                        for (int i = 0; i < bundleArr.length(); i++) {
                            bundles.add(gson.fromJson(bundleArr.getJSONObject(i).toString(), BundleObject.class));
                        }
                        DataManager.getInstance().setBundles(bundles);
                        // An empty bundle list makes get(0) throw IndexOutOfBoundsException, which
                        // is caught below like a JSON error.
                        DataManager.getInstance().setCurrentBundle(bundles.get(0));

                        getCategories(DataManager.getInstance().getCurrentBundle().getToken());
                        standardStart(DataManager.getInstance().getCurrentBundle().getToken());

                        getSposoredRadio(DataManager.getInstance().getCurrentBundle().getToken());
                        getActivePolls();

                    } catch (JSONException | IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        bottomDialogManager(getString(R.string.error_title), getString(R.string.error_load_data), false, false);
                        Log.e(TAG, "BUNDLE START EX");
                    }
                } else {
                    Log.e("testBundle", "errore successful");
                    // This path shows both a toast and the dialog.
                    errorData("Errore caricamento Bundle");
                    bottomDialogManager(getString(R.string.error_title), getString(R.string.error_load_data), false, false);
                    Log.e(TAG, "BUNDLE START ELSE");
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                bottomDialogManager(getString(R.string.error_title), getString(R.string.error_load_data), false, false);
                Log.e(TAG, "BUNDLE START FAIL");
            }
        });
    }

    /**
     * Loads results.app.radios for the given bundle into the sponsored list and counts one
     * startApp call; a parse error shows the dialog and does not count.
     */
    private void getSposoredRadio(String bundleToken) {
        mRequestRetrofit.getRadioSponsored(bundleToken).enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    loadingText.setText("carico le radio sponsorizzate");
                    Gson gson = new Gson();
                    try {
                        JSONObject data = new JSONObject(gson.toJson(response.body().get("results")));
                        JSONArray radioSponsoredLis = data.getJSONObject("app").getJSONArray("radios");
                        ArrayList<Radio> sponsoredRadios = new ArrayList<>();
                        for (int i = 0; i < radioSponsoredLis.length(); i++) {
                            sponsoredRadios.add(gson.fromJson(radioSponsoredLis.getJSONObject(i).toString(), Radio.class));
                        }
                        DataManager.getInstance().setSponsoredRadios(sponsoredRadios);
                        startApp();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        bottomDialogManager(getString(R.string.error_title), getString(R.string.error_load_data), false, false);
                        Log.e(TAG, "GET SPONSORED RADIOS EX");
                    }
                } else {
                    Log.e("testBundle", "errore successful");
                    errorData("Errore caricamento Bundle");
                    bottomDialogManager(getString(R.string.error_title), getString(R.string.error_load_data), false, false);
                    Log.e(TAG, "GET SPONSORED RADIOS ELSE");
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                bottomDialogManager(getString(R.string.error_title), getString(R.string.error_load_data), false, false);
                Log.e(TAG, "GET SPONSORED RADIOS FAILURE");
            }
        });
    }

    /**
     * Loads the active polls from a fixed endpoint, independent of the bundle token.
     */
    private void getActivePolls() {
        if (mRequestRetrofit != null) {
            mRequestRetrofit = ApiUtils.getRetrofitClient();
        }

        mRequestRetrofit.getActivePolls("https://radio-app.example/poll_api/api.php").enqueue(new Callback<ArrayList<HashMap<String, Object>>>() {
            @Override
            public void onResponse(Call<ArrayList<HashMap<String, Object>>> call, Response<ArrayList<HashMap<String, Object>>> response) {
                // Each entry becomes a PollObject in which name, image_url and url are each
                // optional; a missing key leaves that field unset. A JSON error stops the loop,
                // but the polls read so far are still stored and startApp is still called.
                if (response != null && response.isSuccessful()) {
                    Log.d("test", "Test");
                    ArrayList<PollObject> polls = new ArrayList<>();
                    try {
                        // The body is a list of maps, which JSONArray wraps as an array of
                        // objects.
                        JSONArray pollsList = new JSONArray(response.body());
                        for (int i = 0; i < pollsList.length(); i++) {
                            JSONObject pollObjectJSON = pollsList.getJSONObject(i);
                            PollObject poll = new PollObject();
                            if (pollObjectJSON.has("name")) {
                                poll.setName(pollObjectJSON.getString("name"));
                            }
                            if (pollObjectJSON.has("image_url")) {
                                poll.setImage(pollObjectJSON.getString("image_url"));
                            }
                            if (pollObjectJSON.has("url")) {
                                poll.setPoll_url(pollObjectJSON.getString("url"));
                            }
                            polls.add(poll);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "GET ACTIVE POLLS EX");
                    }
                    DataManager.getInstance().setActivePolls(polls);
                    startApp();
                } else {
                    Log.e("testBundle", "errore successful");
                    errorData("Errore caricamento Bundle");
                    bottomDialogManager(getString(R.string.error_title), getString(R.string.error_load_data), false, false);
                    Log.e(TAG, "GET ACTIVE POLLS ELSE");
                }
            }

            @Override
            public void onFailure(Call<ArrayList<HashMap<String, Object>>> call, Throwable t) {
                bottomDialogManager(getString(R.string.error_title), getString(R.string.error_load_data), false, false);
                Log.e(TAG, "GET ACTIVE POLLS FAIL");
            }
        });
    }

    private void errorData(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Requests page 0 of the bundle's radios through API. On success the app data is cached and
     * startApp is counted; on error the dialog is shown.
     */
    private void standardStart(String bundleToken) {
        API.getRadioInPageBundle(mRequestRetrofit, bundleToken, 0, new CallbackApi() {
            @Override
            public void onApp(App app) {
                radioApp = app;
                API.setCachedAppData(radioApp.getData());
                startApp();
            }

            @Override
            public void onError(Result result) {
                bottomDialogManager(getString(R.string.error_title), getString(R.string.error_load_data), false, false);
            }
        });
    }

    /**
     * Gate for leaving the splash: runs on each completed step and acts only from the fifth call
     * on. When HelperManager asks for the Bosch helper, that screen starts and this activity stays
     * open; otherwise this activity finishes and the target starts with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void startApp() {
        counter++;
        if (counter >= 5) {
            if (HelperManager.shouldShowBoschServiceHelper(this)) {
                Intent intent = new Intent(this, BoschHelperActivity.class);
                startActivity(intent);
            } else {
                loadingText.setText("Avvio FM-world...");
                // a "play XYZ" voice search goes through the search activity, which finds the radio for MainActivity
                Intent tmpIntent = mVoiceSearchParams == null ? new Intent(this, MainActivity.class)
                        : new Intent(this, SearchQueryActivity.class).putExtras(mVoiceSearchParams);
                tmpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(tmpIntent);
            }
        }
    }

    private void showBanner() {

    }

    /**
     * Writes a default only for keys not yet stored, so values the user already changed are kept.
     * New-push notifications and localize default to true; auto play, theme and cast default to
     * false.
     */
    private void setDefaultSettings(){

        if (mSharedPref != null && !mSharedPref.contains(getResources().getString(R.string.notifications_new_push_key))) {
            setPreference(R.string.notifications_new_push_key, true);
        }
        if (mSharedPref != null && !mSharedPref.contains(getResources().getString(R.string.auto_play_player_key))) {
            setPreference(R.string.auto_play_player_key, false);
        }
        if (mSharedPref != null && !mSharedPref.contains(getResources().getString(R.string.localize_key))) {
            setPreference(R.string.localize_key, true);
        }
        if (mSharedPref != null && !mSharedPref.contains(getResources().getString(R.string.theme_key))) {
            setPreference(R.string.theme_key, false);
        }
        if (mSharedPref != null && !mSharedPref.contains(getResources().getString(R.string.cast_key))) {
            setPreference(R.string.cast_key, false);
        }
    }

    /**
     * Stores a boolean under the key named by the string resource idRes; apply writes to disk
     * asynchronously, but later reads in this process already see the value.
     */
    public void setPreference (int idRes, Boolean preference) {
        Log.d("switchFieldTest", "setPreference: " + preference);
        SharedPreferences.Editor mSharedPrefEditor = mSharedPref.edit();
        mSharedPrefEditor.putBoolean(getResources().getString(idRes), preference);
        mSharedPrefEditor.apply();
    }

    /**
     * Shows the load-error dialog. The third argument goes to autoDismiss and the fourth to
     * setCancelable, and every caller passes false for both. Retry recreates the activity, which
     * restarts all requests with the counter at zero; close finishes it. Any exception while
     * building or showing the dialog is logged and swallowed.
     */
    private void bottomDialogManager(String title, String content, boolean cancallable, boolean darkTheme) {
        try {
             bottomDialog = new BottomDialog.Builder(context)
                    .autoDismiss(cancallable)
                    .setCancelable(darkTheme)
                    .setTitle(title)
                    .setContent(content)
                    .setPositiveText("Riprova")
                    .setNegativeText("Chiudi")
                    .onPositive(new BottomDialog.ButtonCallback() {
                        @Override
                        public void onClick(BottomDialog dialog) {
                            dialog.dismiss();
                            recreate();
                        }
                    })
                    .onNegative(new BottomDialog.ButtonCallback() {
                        @Override
                        public void onClick(BottomDialog dialog) {
                            dialog.dismiss();
                            LauncherActivity.this.finish();
                        }
                    })
                    .show();
        }catch (Exception e) {
            Log.e(TAG, "BOTTOM DIALOGS EX");
        }

    }

    /**
     * Closes only the most recently shown dialog and does nothing if no dialog has been shown.
     */
    private void dismissBottomDialog(){
        if (bottomDialog != null) {
            bottomDialog.dismiss();
        }
    }
}
