/*
 * Asks the user to turn on a helper service whose current state is read from HelperManager. If the
 * service is already on, only the close button is shown. Both buttons end in closeView. When
 * launched with the from_settings extra, closeView returns a result to the settings page;
 * otherwise it opens HelperActivity.
 */
package com.torlazo.fmworldapp.ui.bosch_ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.pages.PageSettings;
import com.torlazo.fmworldapp.ui.HelperActivity;
import com.torlazo.fmworldapp.utils.HelperManager;

public class BoschHelperActivity extends AppCompatActivity {

    Button attivaButton;
    Button notNowButton;
    Context context;
    boolean isActivated = false;
    boolean fromSettings = false;
    public static final String stringExtra = "from_settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bosch_helper);
        init();
    }

    private void init() {
        context = this;
        Intent intent = getIntent();
        // A missing extra defaults to false, so closing moves on to HelperActivity.
        if (intent != null)
            fromSettings = intent.getBooleanExtra(stringExtra, false);
        isActivated = HelperManager.BoschServiceIsActive(context);
        attivaButton = findViewById(R.id.button_active_now);
        notNowButton = findViewById(R.id.button_close);
        if (isActivated) {
            attivaButton.setVisibility(View.GONE);
            notNowButton.setText("Chiudi");
        } else {
            attivaButton.setVisibility(View.VISIBLE);
        }
        attivaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turns the service on before leaving, whatever its previous state.
                HelperManager.setBoschService(context, true);
                closeView();
            }
        });
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining stores false only when the service was off, so an already active
                // service stays on.
                if (!isActivated) {
                    HelperManager.setBoschService(context, false);
                }
                closeView();
            }
        });
    }
    private void closeView(){
        if(fromSettings){
            // Hands BOSCH_REQUEST_CODE back as the result code, with no data intent.
            setResult(PageSettings.BOSCH_REQUEST_CODE);
        }else{
            // The transition is set before the next activity starts and this one finishes.
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
            startActivity(new Intent(context, HelperActivity.class));
        }
        finish();
    }
}
