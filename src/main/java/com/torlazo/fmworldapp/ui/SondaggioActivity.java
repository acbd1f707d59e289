/*
 * Shows a web page in a WebView under a title, with a button that closes the screen; the page URL
 * and the title come from the EXTRA_URL and EXTRA_NAME intent extras.
 */
package com.torlazo.fmworldapp.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torlazo.fmworldapp.R;

public class SondaggioActivity extends AppCompatActivity {


    private String TAG = SondaggioActivity.class.getSimpleName();

    /**
     * Extra keys that callers use to pass the title and the page URL.
     */
    public static final String EXTRA_NAME = "EXTRA_NAME";
    public static final String EXTRA_URL = "EXTRA_URL";


    Context context;
    String url;
    String name;


    WebView votingView;
    TextView text;
    TextView chiudiButton;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sondaggio);

        context = this;
        getData();
        init();

    }

    private void getData() {

        // Without an intent, or with a missing or empty URL, finish is called on the activity.
        if (getIntent() == null) {
            finish();
        }
        name = getIntent().getStringExtra(EXTRA_NAME);
        url = getIntent().getStringExtra(EXTRA_URL);

            if (url == null || url.isEmpty()) {
                finish();
            }

            // A missing title becomes an empty string, so the title view shows nothing.
            if (name == null) {
                name = "";
            }

    }

    private void init() {

        votingView = findViewById(R.id.voting_view);
        text = findViewById(R.id.title);
        chiudiButton = findViewById(R.id.chiudi_button);
        text.setText(name);

        // KitKat and later render the page on a hardware layer; older versions use a software
        // layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // chromium, enable hardware acceleration
            votingView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        } else {
            // older android version, disable hardware acceleration
            votingView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        }
        // JavaScript and DOM storage are on for the page's scripts, and overview mode with a wide
        // viewport scales the page to fit the screen width.
        votingView.getSettings().setJavaScriptEnabled(true); // enable javascript
        votingView.getSettings().setLoadWithOverviewMode(true);
        votingView.getSettings().setUseWideViewPort(true);

        votingView.getSettings().setDomStorageEnabled(true);
        votingView.loadUrl(url);


        chiudiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without returning any result.
                finish();
            }
        });

    }


}
