/*
 * Shows a wrong-way alert whose layout is chosen by an int extra: WWD shows one layout and
 * IN_FRONT shows the nearby variant. With no intent or no extra, the activity finishes before
 * setting any layout. The close button just finishes it.
 */
package com.torlazo.fmworldapp.ui.bosch_ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.torlazo.fmworldapp.R;

public class WrongWayAlertActivity extends AppCompatActivity {

    Button dismiss ;
    public static final String ID_STRING = "extra_id";
    public static final int WWD = 9999;
    public static final int IN_FRONT = 1111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if(intent == null) {
            finish();
            return;
        }
        int id = intent.getIntExtra(ID_STRING,-1);
        // -1 is the default returned for a missing extra, so the activity stops here without a
        // layout.
        if (id == -1) {
            finish();
            return;
        }
        // Only these two ids choose a layout; both layouts must contain close_button.
        switch (id){
            case WWD:
                setContentView(R.layout.activity_wrong_way_alert);
                break;
            case IN_FRONT:
                setContentView(R.layout.activity_wrong_way_nearby_alert);
                break;
        }
        dismiss = findViewById(R.id.close_button);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
