/*
 * Collects a user report about a radio station and posts it to the server. Radio details passed in
 * the launching intent are appended to the report text before the user edits it. Two checkboxes
 * act as a single choice between the utente and editore roles. Sending requires an email and
 * report text; a successful response closes the screen. While the activity is active it also takes
 * part in the app's sleep timer and sends an analytics screen view each time it resumes.
 */
package com.torlazo.fmworldapp.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.http.new_request.ApiUtils;
import com.torlazo.fmworldapp.http.new_request.RequestRetrofit;
import com.torlazo.fmworldapp.interfaces.SleepTimer;
import com.torlazo.fmworldapp.objects.api.FormData;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormActivity  extends AppCompatActivity implements SleepTimer {

    /**
     * The two roles the checkboxes choose between; the current choice is kept in currentSelection.
     */
    enum  Role {
        utente,
        editore
    }

    /**
     * Intent extra keys a caller uses to pass radio details. Each is read as a string in getData
     * and, when not null, appended to the report text by setForm.
     */
    public static final String RADIO_NAME = "radioName";
    public static final String RADIO_PROVINCE = "radioProvince";
    public static final String RADIO_CITIES = "radioCities";
    public static final String RADIO_FREQ = "radioFreq";

    RequestRetrofit mRequestRetrofit;
    ImageView close;
    TextView socialLogin;
    EditText nameEd;
    EditText emailEd;
    EditText telephoneEd;
    CheckBox checkUtente;
    CheckBox checkEditore;
    EditText segnalationEd;
    Button buttonSend;
    TextView privacyPolicy;

    /**
     * Matches the starting state set in init, where the utente box is checked.
     */
    Role currentSelection = Role.utente;

    String radioName;
    String cities;
    String province;
    String freq;

    String email;
    String description;

    Tracker mTracker;
    String analytics_key = "Report";

    /**
     * Called through the SleepTimer registration made in onCreate; hands this activity to the
     * shared MainActivity instance so its bottom dialog is shown over this screen.
     */
    @Override
    public void onTimeExpired() {
        MainActivity.getInstance("FormActivity").startBottomDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onStop, so timer callbacks reach this screen only
        // between these two points.
        MainActivity.getInstance("FormActivity").registerForSleepTimerUpdates(this);
        // The tracker must exist before onResume, where SendAnalytics uses it.
        AnalyticsTrakerInstance();
        setContentView(R.layout.activity_form);

        getData();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MainActivity.getInstance("FormActivity").unregisterForSleepTimerUpdates(this);
    }

    private void getData(){
        // Only a null intent aborts. Missing extras just leave the matching fields null, and init
        // still builds the form.
        if(getIntent() != null){
            radioName = getIntent().getStringExtra(RADIO_NAME);
            cities = getIntent().getStringExtra(RADIO_CITIES);
            province = getIntent().getStringExtra(RADIO_PROVINCE);
            freq = getIntent().getStringExtra(RADIO_FREQ);
            init();
        } else {
            Toast.makeText(this,R.string.no_connection_dialog_message,Toast.LENGTH_SHORT).show();
            finish();
        }
    }



    /**
     * Looks up every view and checks utente by default to agree with currentSelection, then wires
     * listeners and prefills the report. The views must be found before initListener and setForm
     * use them.
     */
    private void init(){
        mRequestRetrofit = ApiUtils.getRetrofitClient();
        close = (ImageView)findViewById(R.id.close);
        socialLogin = (TextView)findViewById(R.id.tetxt_social_login);
        socialLogin.setVisibility(View.GONE);
        nameEd = (EditText)findViewById(R.id.name_surname_text);
        emailEd = (EditText)findViewById(R.id.email_text);
        telephoneEd = (EditText)findViewById(R.id.telephone_text);
        checkUtente = (CheckBox)findViewById(R.id.utente_check_box);
        checkUtente.setChecked(true);
        checkEditore = (CheckBox)findViewById(R.id.editore_check_box);
        buttonSend = (Button)findViewById(R.id.button_send);
        privacyPolicy = (TextView)findViewById(R.id.privacy_policy);
        segnalationEd = (EditText)findViewById(R.id.segnalation_text);
        initListener();
        setForm();
    }

    private void initListener(){

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        socialLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email and report text are required; name and telephone may be empty. The fourth
                // argument passed to sendForm fills its iva parameter with an empty string.
                email = emailEd.getText().toString();
                description = segnalationEd.getText().toString();
                if(email.isEmpty() || description.isEmpty())
                    Toast.makeText(FormActivity.this,R.string.dialog_form_error_message,Toast.LENGTH_SHORT).show();
                else {
                    // The description sent is whatever the report field holds at click time. Any
                    // prefilled radio details go along unless the user removed them.
                    sendForm(nameEd.getText().toString(),
                            email,
                            telephoneEd.getText().toString(),
                            "",
                            description);
                }
            }
        });

        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri webpage = Uri.parse("http://www.radio-directory.example/privacy/");
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(new Intent(intent));

            }
        });

        // A CheckBox toggles itself before this listener runs. checkRole then forces the clicked
        // box back to checked, so clicking a box that is already checked leaves it checked.
        checkUtente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkRole(Role.utente);
            }
        });

        checkEditore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkRole(Role.editore);
            }
        });
    }

    /**
     * Keeps the two checkboxes mutually exclusive, like a radio group, and records the chosen
     * role. The parameter shadows the field of the same name, so the field needs the this prefix.
     */
    private void checkRole(Role currentSelection) {
        switch (currentSelection){
            case utente:
                checkUtente.setChecked(true);
                checkEditore.setChecked(false);
                break;
            case editore:
                checkEditore.setChecked(true);
                checkUtente.setChecked(false);
                break;
            default:break;
        }
        this.currentSelection = currentSelection;
    }

    /**
     * Appends province, cities, frequency and radio name in that order, each after a space, and
     * skips null ones. Each step reads the field's current text, so the additions build on one
     * another. With an empty field, province "RM" and frequency "101.5", the text becomes " RM
     * 101.5".
     */
    private void setForm(){

        if(province != null){
            String proviceSpace = segnalationEd.getText() + " " + province;
            setSegnalationText(segnalationEd,proviceSpace);

        }
        if(cities != null){
            String citiesSpace = segnalationEd.getText() + " " + cities;
            setSegnalationText(segnalationEd,citiesSpace);

        }
        if(freq != null){
            String freqSpace = segnalationEd.getText() + " " + freq;
            setSegnalationText(segnalationEd,freqSpace);

        }
        if(radioName != null){
            String radioNameSpace = segnalationEd.getText() + " " + radioName;
            setSegnalationText(segnalationEd,radioNameSpace);

        }
    }

    /**
     * Writes the combined text to the field and also appends it to the description field. The send
     * button later overwrites description with the field's own text.
     */
    private void setSegnalationText(EditText textEd,String text){
        textEd.setText(text);
        description += " " + text;
    }

    /**
     * Wraps the values in FormData and enqueues the Retrofit call asynchronously. On Android,
     * Retrofit delivers these callbacks on the main thread, where the toasts are shown.
     */
    private void sendForm(String name,String email,String telephone,String iva,String description){
        FormData formData = new FormData(name,email,telephone,iva,description);
        mRequestRetrofit.sendForm(formData).enqueue(new Callback<HashMap<String, Object>>() {
            @Override
            public void onResponse(Call<HashMap<String, Object>> call, Response<HashMap<String, Object>> response) {
                // Only a successful HTTP status closes the screen. An error status or a transport
                // failure shows the error toast and keeps the form filled, so the user can send
                // again.
                if(response.isSuccessful()){
                    Log.d("testForm","Sended");
                    Toast.makeText(FormActivity.this,R.string.form_done_message,Toast.LENGTH_SHORT).show();
                    finish();
                } else
                    Toast.makeText(FormActivity.this,R.string.form_error_message,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                Log.d("testForm","Failed");
                Toast.makeText(FormActivity.this,R.string.form_error_message,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends a screen view hit named by analytics_key each time the screen comes to the foreground,
     * including returns from other activities.
     */
    @Override
    public void onResume() {
        super.onResume();
        SendAnalytics();
    }

    private void AnalyticsTrakerInstance(){
        mTracker = ((MainApplication)getApplication()).getDefaultTracker();
        // Lets hits sent through this tracker carry the device advertising identifier.
        mTracker.enableAdvertisingIdCollection(true);
    }

    private void SendAnalytics(){
        mTracker.setScreenName(analytics_key);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
