/*
 * Compound view that shows a weather card with an icon, a title and a subtitle inflated from a
 * layout. Construction inflates the layout, puts in a welcome message and then applies any XML
 * attributes over it. getWeather takes a Location, either passed in or read from MainApplication,
 * and asks API for weather at its latitude and longitude. The callback fills the title with the
 * place name, the icon with a drawable picked by name, and the subtitle with temperature and
 * description. A missing location or a failed request shows fixed error texts with a sad-face icon
 * instead.
 */
package com.torlazo.fmworldapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torlazo.fmworldapp.R;
import com.torlazo.fmworldapp.http.API;
import com.torlazo.fmworldapp.http.CallbackApi;
import com.torlazo.fmworldapp.http.Result;
import com.torlazo.fmworldapp.ui.MainApplication;
import com.torlazo.fmworldapp.utils.LOG;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MeteoItem extends LinearLayout {
    private final static String TAG = MeteoItem.class.getSimpleName();
    private Context context;
    private ImageView icon;
    private TextView title;
    private TextView subtitle;
    private Location location;

    public MeteoItem(Context context) {
        super(context);
        this.context = context;
        init();
        initViews(null, 0);
    }

    public MeteoItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
        initViews(attrs, 0);
    }

    public MeteoItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
        initViews(attrs, defStyleAttr);
    }

    /**
     * Must run before initViews and before any setter, because every other method writes into the
     * three child views looked up here.
     */
    private void init() {
        inflate(context, R.layout.object_meteo_item, this);
        icon = (ImageView) findViewById(R.id.icon);
        title = (TextView) findViewById(R.id.title);
        subtitle = (TextView) findViewById(R.id.subtitle);
        setStartMessage();
    }

    private void initViews(AttributeSet attrs, int defStyleAttr) {
        // Attributes are read by index, so 0, 1 and 2 follow the order of the MeteoItem styleable.
        // They are applied after setStartMessage and so replace its texts. When an attribute is
        // not set, getString gives null and getResourceId gives 0, which leaves that title or
        // subtitle empty.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MeteoItem, 0, 0);
        try {
            // Apply custom attributes to the views
            icon.setImageResource(a.getResourceId(0, 0));
            title.setText(a.getString(1));
            subtitle.setText(a.getString(2));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Recycling in finally returns the TypedArray even when applying the values throws.
            a.recycle();
        }

    }

    public void setPositionError() {
        setTitle("I need to know where you are...");
        setSubtitle("Let me get your position bro, thanks!");
        icon.setImageResource(R.drawable.ic_sad_face);
    }

    public void setStartMessage() {
        setTitle("FM-World");
        setSubtitle("Welcome!");
        icon.setImageDrawable(null);
    }

    public void setError(String error) {
        setTitle("FM-World");
        setSubtitle(error);
        icon.setImageResource(R.drawable.ic_sad_face);
    }

    public void getWeather() {
        getWeather(MainApplication.getInstance().getLocation());
    }

    /**
     * A null location stops here with the position error, and no request is sent.
     */
    public void getWeather(Location location) {
        if (location == null) {
            setPositionError();
            return;
        }

        this.location = location;
        API.getWeather(String.valueOf(location.getLatitude()), String.valueOf(this.location.getLongitude()), new CallbackApi() {
            @Override
            public void onJson(JSONObject jsonObject) {
                try {
                    setTitle(jsonObject.getString("name"));
                    // An empty weather array keeps the place name as title but shows a fixed
                    // subtitle and leaves the icon as it was.
                    if (jsonObject.getJSONArray("weather").length() > 0) {
                        String s = jsonObject.getJSONArray("weather").getJSONObject(0).getString("description");
                        // Capitalises only the first letter, e.g. "light rain" becomes "Light
                        // rain"; this expects a non-empty description.
                        String desc = s.substring(0, 1).toUpperCase() + s.substring(1);
                        // The icon code from the response becomes a drawable name, e.g. a code x
                        // looks up meteo_x among the app's drawables.
                        setIcon(getIcon("meteo_" + jsonObject.getJSONArray("weather").getJSONObject(0).getString("icon")));
                        LOG.error("Meteo: meteo_" + jsonObject.getJSONArray("weather").getJSONObject(0).getString("icon"));
                        // The temperature is rounded to one decimal in the device locale, e.g.
                        // 21.46 with "Light rain" gives "21.5°C - Light rain", written with a
                        // decimal comma in some locales.
                        setSubtitle(String.format(Locale.getDefault(), "%.1f°C - %s", jsonObject.getJSONObject("main").getDouble("temp"), desc));
                    } else setSubtitle("No weather details...");
                } catch (JSONException e) {
                    // A JSON error is only printed and keeps whatever was already set, such as the
                    // title from the first step.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Result result) {
                setError("Could not get weather from server...");
            }
        });
    }

    private int getIcon(String icon) {
        // getIdentifier returns 0 when no drawable has that name.
        return context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
    }

    /**
     * This setter and the ones below also make the whole item visible, so any update reveals a
     * hidden item.
     */
    public void setTitle(String title) {
        this.title.setText(title);
        setVisibility(VISIBLE);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle.setText(subtitle);
        setVisibility(VISIBLE);
    }

    public void setIconUrl(String icon) {
        Glide.with(context).load(icon).into(this.icon);
        setVisibility(VISIBLE);
    }

    public void setIcon(int icon) {
        Glide.with(context).load(icon).into(this.icon);
        setVisibility(VISIBLE);
    }


    public enum ErrorType {
        NO_POSITION_PERMISSION,
        NO_POSITION,
        NO_DATA
    }

}
