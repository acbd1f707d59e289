/*
 * Lets the user pick a sleep-timer duration from a fixed list, then starts or stops SleepService
 * to match. The list goes to a CellTimerController adapter along with this activity, and
 * onTimeSelected forwards the chosen duration in milliseconds to the service as an intent extra.
 * The activity registers with MainActivity's shared instance for timer updates in onCreate and
 * unregisters in onStop. When the timer expires, onTimeExpired asks that instance to show its
 * bottom dialog. The cancel button stops the service and closes the screen; the close button only
 * closes it.
 */
package com.torlazo.fmworldapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.adapters.CellTimerController;
import com.torlazo.fmworldapp.interfaces.SleepTimer;
import com.torlazo.fmworldapp.interfaces.TimerCallback;
import com.torlazo.fmworldapp.service.SleepService;

import java.util.ArrayList;

public class WakeUpController extends AppCompatActivity implements TimerCallback, SleepTimer {

    Context context;
    public static final String TAG_Extra = "time_extra_int";
    /**
     * Choices handed to the adapter as strings, shown in this order.
     */
    ArrayList<String> timeArray = new ArrayList() {{
        add("5");
        add("10");
        add("15");
        add("30");
        add("45");
        add("60");
    }};

    RecyclerView.Adapter mAdapter;
    RecyclerView recyclerViewTimer;
    Button cancelButton;
    ImageView closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens once, before the layout is set, while the matching unregister is in
        // onStop. After the activity stops, it no longer gets timer callbacks even if it comes
        // back to the foreground without being recreated.
        MainActivity.getInstance("WakeUpController").registerForSleepTimerUpdates(this);
        setContentView(R.layout.activity_wake_up_controller);
        init();
    }

    private void init() {
        context = this;
        cancelButton = findViewById(R.id.cancel_button);
        closeButton = findViewById(R.id.close_button);
        recyclerViewTimer = findViewById(R.id.list_timer);
        recyclerViewTimer.setHasFixedSize(true);
        recyclerViewTimer.setLayoutManager(new LinearLayoutManager(context));
        // The adapter is given this activity, which implements TimerCallback and SleepTimer,
        // together with the duration choices.
        mAdapter = new CellTimerController(this, timeArray);
        recyclerViewTimer.setAdapter(mAdapter);
        initListener();
    }

    private void initListener() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTimer();
                closeSection();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSection();
            }
        });
    }

    private void closeSection() {
        // No enter animation for the screen being revealed and a slide-out-bottom exit for this
        // one, applied as the activity finishes.
        this.overridePendingTransition(0, R.anim.slide_out_bottom);
        finish();
    }

    @Override
    public void onTimeSelected(long timeInMilli) {
        shutdownTimer(timeInMilli);
    }

    /**
     * The duration travels under TAG_Extra. If the service is already running, startService
     * delivers the new intent to the same instance, so picking again passes the new value rather
     * than starting a second service.
     */
    private void shutdownTimer(long timeInt) {
        Intent serviceIntent = new Intent(this, SleepService.class);
        serviceIntent.putExtra(TAG_Extra, timeInt);
        startService(serviceIntent);
    }

    private void cancelTimer() {
        Intent serviceIntent = new Intent(this, SleepService.class);
        // Stopping a service that is not running has no effect, but the toast is shown either way.
        stopService(serviceIntent);
        Toast.makeText(context, R.string.auto_shutdown_disabled, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MainActivity.getInstance("WakeUpController").unregisterForSleepTimerUpdates(this);
    }

    @Override
    public void onTimeExpired() {
        // Runs on expiry and passes this activity to MainActivity's instance, which shows the
        // dialog.
        MainActivity.getInstance("WakeUpController").startBottomDialog(this);
    }
}
