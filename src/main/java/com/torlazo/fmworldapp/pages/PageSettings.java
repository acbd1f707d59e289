/*
 * Builds the settings page as a fragment. It inflates a dark or light layout, binds the switch
 * rows, the language and bundle pickers, an info row and several web links, and reports screen
 * views to analytics. Views are looked up in onCreateView, but listeners and row setup wait for
 * onActivityCreated because they need the context. Language and theme changes only take effect
 * after a confirmation dialog relaunches the app. Cancelling the theme dialog writes the opposite
 * value back to the stored theme preference.
 */
package com.torlazo.fmworldapp.pages;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.interfaces.SelectionCallbacks;
import com.torlazo.fmworldapp.interfaces.SettingsCallback;
import com.torlazo.fmworldapp.manager.DataManager;
import com.torlazo.fmworldapp.ui.LauncherActivity;
import com.torlazo.fmworldapp.ui.MainActivity;
import com.torlazo.fmworldapp.ui.MainApplication;
import com.torlazo.fmworldapp.ui.bosch_ui.BoschHelperActivity;
import com.torlazo.fmworldapp.ui.views.SetupControllerBosch;
import com.torlazo.fmworldapp.utils.FirebaseManager;
import com.torlazo.fmworldapp.views.SetupController;
import com.torlazo.fmworldapp.views.SetupLanguageController;

import java.util.Locale;

public class PageSettings extends PageFragment implements SettingsCallback, SelectionCallbacks {
    /**
     * Request code passed to startActivityForResult when the Bosch row's info button opens
     * BoschHelperActivity.
     */
    public static final int BOSCH_REQUEST_CODE = 4889;
    SetupController notificationSetup;
    SetupController localizeSetup;
    SetupController autoPlaySetup;
    SetupControllerBosch boschSetup, boschButton;
    SetupController themeSetup;
    SetupController googleCastSetup;
    SetupLanguageController languageSetup;
    SetupLanguageController bundleSetup;
    /**
     * Root view cached on the fragment, so layout inflation and view lookups run only once per
     * fragment instance.
     */
    View view;
    /**
     * Set in onActivityCreated and null before then. The analytics, dialog and helper-intent code
     * all depend on it having been assigned.
     */
    Context context;
    TextView linkFmWorld, linkAddRadio, linkFB, linkContattaci, linkprivacyButton;
    TextView versionApp;
    Tracker mTracker;
    /**
     * Screen name sent to the analytics tracker each time the page resumes.
     */
    String analytics_key = "User - Settings";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the first call inflates. Later calls return the same view, so the dark or light
        // layout is fixed by the theme flag at that first creation.
        if (view == null) {
            if(DataManager.getInstance().isDarkThemeActive()){
                view = inflater.inflate(R.layout.page_2_dark, container, false);
            } else view = inflater.inflate(R.layout.page_2, container, false);
            initViews();
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            // Re-reads the Bosch row's stored state whenever any launched activity returns,
            // whatever the request or result code.
            boschButton.setInitialSettings();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must come first, because the tracker, the Firebase call and the later dialogs and
        // intents all use this context.
        context = getContext();

        AnalyticsTrakerInstance();

        FirebaseManager.getInstance(context).LogEvents(FirebaseManager.FIREBASE_KEY.MyFM_impression);

        // Registers this page with MainActivity as its settings callback, so switch changes made
        // there reach onNotificationSetting, onLocationSetting and onBoschSetting.
        MainActivity.getInstance("PageSettings").setSettingsCallback(this);

        // Both calls rely on the fields filled by initViews, which onCreateView runs before this
        // lifecycle callback.
        initListener();
        initSetUpControllers();
    }

    private void initViews(){
        notificationSetup = view.findViewById(R.id.notification_setup);
        autoPlaySetup = view.findViewById(R.id.auto_play_setup);
        localizeSetup = view.findViewById(R.id.localize_setup);
        themeSetup = view.findViewById(R.id.dark_theme);
        googleCastSetup = view.findViewById(R.id.google_cast_setting);
        languageSetup = view.findViewById(R.id.language_setup);
        bundleSetup = view.findViewById(R.id.bundle_setup);
        boschButton = view.findViewById(R.id.bosch_setup);
        linkFmWorld = view.findViewById(R.id.link_fm_world);
        linkContattaci = view.findViewById(R.id.link_contatti);
        linkAddRadio = view.findViewById(R.id.link_add_radio);
        linkFB = view.findViewById(R.id.link_fb);
        linkprivacyButton = view.findViewById(R.id.privacy_policy);

        versionApp = view.findViewById(R.id.version_app);
        // The version label is a fixed string written at setup rather than read from package
        // information.
        versionApp.setText("v4.3.2.0");
    }

    private void initListener(){
        // The info button opens the helper activity for a result, so onActivityResult can refresh
        // the row when the helper closes.
        boschButton.setInfoCallback(new InfoBoschPressedCallback() {
            @Override
            public void onStartBoschHelperActivity() {
                startOnResult();
            }
        });
        // Each link builds an ACTION_VIEW intent for its page and starts it with a copy made by
        // the Intent copy constructor. Whichever app handles the URI opens it.
        linkFmWorld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri webpage = Uri.parse("https://www.radio-app.example");
                Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                PageSettings.this.startActivity(new Intent(webIntent));
            }
        });
        linkContattaci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri webpage = Uri.parse("https://www.radio-app.example/contatti/");
                Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                PageSettings.this.startActivity(new Intent(webIntent));
            }
        });
        linkAddRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri webpage = Uri.parse("https://www.radio-app.example/aggiungi-la-tua-radio/");
                Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                PageSettings.this.startActivity(new Intent(webIntent));
            }
        });
        linkFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri webpage = Uri.parse("https://www.facebook.com/exampleradioapp/");
                Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                PageSettings.this.startActivity(new Intent(webIntent));
            }
        });
        linkprivacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri webpage = Uri.parse("https://www.radio-app.example/privacy/");
                Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                PageSettings.this.startActivity(new Intent(webIntent));
            }
        });
    }

    private void startOnResult(){
        Intent i = new Intent(context, BoschHelperActivity.class);
        i.putExtra("from_settings", true);
        startActivityForResult(i, BOSCH_REQUEST_CODE);
    }

    /**
     * Gives each row its preference key and its label string. The theme row also receives
     * setupChanges, so toggling it opens the restart dialog. The language and bundle pickers
     * receive this page as their selection callback.
     */
    private void initSetUpControllers(){
        notificationSetup.setSetup(R.string.notifications_new_push_key, R.string.notifications_new_push);
        autoPlaySetup.setSetup(R.string.auto_play_player_key, R.string.auto_play_player);
        localizeSetup.setSetup(R.string.localize_key, R.string.localize);
        themeSetup.setSetup(R.string.theme_key, R.string.dark_theme, setupChanges);
        googleCastSetup.setSetup(R.string.cast_key, R.string.cast_options);
        languageSetup.setSetup(R.string.language_key, R.string.language_setup, this);
        bundleSetup.setSetup(R.string.bundle_key, R.string.bundle_setup, this);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Paired with the unregister call in onStop, so sleep-timer updates are delivered only
        // while the page is started.
        MainActivity.getInstance("PageSettings").registerForSleepTimerUpdates(this);
    }

    @Override
    public void onStop(){
        super.onStop();
        MainActivity.getInstance("PageSettings").unregisterForSleepTimerUpdates(this);

    }

    @Override
    public void onNotificationSetting(boolean isChecked) {
        Log.d("switchFieldTest", "notifiche " + isChecked);
        // Writes the new value under the notification key, then redraws the row from storage so
        // the switch shows what was saved.
        notificationSetup.setPreference(R.string.notifications_new_push_key, isChecked);
        notificationSetup.setInitialSettings();
    }

    @Override
    public void onLocationSetting(boolean isChecked) {
        Log.d("switchFieldTest", "location " + isChecked);

        // Same store-then-redraw order as the notification row, using the localize key.
        localizeSetup.setPreference(R.string.localize_key, isChecked);
        localizeSetup.setInitialSettings();
    }

    @Override
    public void onBoschSetting(boolean isChecked) {
        // Only redraws the row from its stored state; isChecked itself is not written here.
        boschButton.setInitialSettings();
    }

    public interface SetupCallback{
        void onThemeChanged(boolean isDark);
    }
    public interface InfoBoschPressedCallback{
        void onStartBoschHelperActivity();
    }
    /**
     * Handed to the theme row in initSetUpControllers. Every toggle is forwarded to
     * onThemeChangedCallback.
     */
    public SetupCallback setupChanges = new SetupCallback() {
        @Override
        public void onThemeChanged(boolean isDark) {
            onThemeChangedCallback(isDark);
        }
    };

    @Override
    public void onTimeExpired() {
        super.onTimeExpired();
    }

    @Override
    public void onResume() {
        super.onResume();

        SendAnalytics();
    }

    private void AnalyticsTrakerInstance(){
        // Casts the application to MainApplication to reach its shared default tracker. This needs
        // an attached activity, which holds during onActivityCreated.
        MainApplication application = (MainApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);

    }

    /**
     * Depends on mTracker having been assigned in onActivityCreated, which the fragment lifecycle
     * runs before onResume.
     */
    private void SendAnalytics(){
        mTracker.setScreenName(analytics_key);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBundleSelected(int bundleId) {
        //Bundle root is selected:
        //first set current bundle on DataManager singleton and then notify MainActivity about new
        //bundle selection.
        DataManager.getInstance().setCurrentBundle(DataManager.getInstance().getBundlesById(bundleId));
        MainActivity.getInstance("PageSettings").onBundleSelected(bundleId);
    }

    @Override
    public void onLanguageSelected(int languageId) {
        // Picking the language that is already current does nothing. Otherwise the dialog strings
        // are read from resources built for the chosen language. For example, a language whose
        // description is "en" gets the attention title and message from the English resources,
        // before anything is applied.
        if(DataManager.getInstance().getCurrentLanguage().getId() != languageId){
            Resources res = setLocale(DataManager.getInstance().getLanguageById(languageId).getDescription());
            createAlertViewRestart(res.getString(R.string.attention_label), res.getString(R.string.alert_message_text), languageId);
        }
    }

    public void onThemeChangedCallback(boolean isDark) {
        // isDark is not used, so the same restart prompt appears whether dark mode was turned on
        // or off.
        createAlertViewRestartTheme(getString(R.string.attention_label), getString(R.string.alert_changing_theme));
    }

    /**
     * Returns a Resources object for the locale named by description, so strings can be read in
     * that language before it is applied app-wide. It sets the locale on the configuration
     * obtained from getResources and combines it with the activity's current display metrics and
     * the context's assets.
     */
    private Resources setLocale(String description){
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = new Locale(description);
        configuration.locale = locale;

        //Build resources for the selected language
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return new Resources(context.getAssets(), metrics, configuration);
    }

    private void createAlertViewRestart(String title, String message, int id_language){
        // Use the Builder class for convenient dialog construction
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.positive_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The order matters: first the choice is saved in DataManager, then
                        // MainActivity is given its description, and only then is the app
                        // relaunched, so the restarted screens read the new language.
                        DataManager.getInstance().setCurrentLanguage(DataManager.getInstance().getLanguageById(id_language));
                        MainActivity.getInstance("PageSettings").setLanguage(DataManager.getInstance().getCurrentLanguage().getDescription());
                        Intent restartIntent = getActivity().getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage( getActivity().getBaseContext().getPackageName() );
                        // CLEAR_TOP clears any activities above the launch activity, so the stack
                        // is rebuilt with the new language.
                        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(restartIntent);
                    }
                }).setNegativeButton(R.string.negative_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }

    private void createAlertViewRestartTheme(String title, String message){
        // Use the Builder class for convenient dialog construction
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.positive_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Relaunching needs an activity to start from. If context is not an
                        // AppCompatActivity, the dialog is dismissed and a fixed Italian message
                        // asks the user to close and reopen the app.
                        if(context instanceof AppCompatActivity) {
                            AppCompatActivity activity = (AppCompatActivity) context;
                            Intent i = new Intent(activity, LauncherActivity.class);
                            // Launches LauncherActivity with CLEAR_TOP so the app restarts, and
                            // the new theme's layout is chosen when the page is created again.
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            activity.startActivity(i);
                        } else {
                            dialog.dismiss();
                            new AlertDialog.Builder(context)
                                    .setTitle("Qualcosa è andato storto")
                                    .setMessage("Prova a chiudere e riaprire l'app, nel caso il problema non si risolva non esitare a contattarci")
                                    .show();
                        }

                    }
                }).setNegativeButton(R.string.negative_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel undoes the toggle by reading the value stored under the theme
                        // key, writing its negation and redrawing the switch. For example, a
                        // stored true goes back to false.
                        themeSetup.setPreference(themeSetup.getKey(), !themeSetup.getPreference(themeSetup.getKey()));
                        themeSetup.setInitialSettings();
                    }
                })
                .show();
    }
}
