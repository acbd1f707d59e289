/*
 * Opens a session by POSTing a JSON object to the production base plus /fmworld-sessions/sessions.
 * The constructor stores the values and folds latitude and longitude into one location string.
 * doInBackground builds the JSON, writes it, then checks the status and reads the body. The base
 * class's onPostExecute then routes the result to the callback.
 */
package com.torlazo.fmworldapp.manager.sessionManager.request;

import android.content.Context;

import com.torlazo.fmworldapp.Error.CustomError;
import com.torlazo.fmworldapp.manager.sessionManager.callbacks.ResultCallback;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SendNewSessionTask extends BaseConnectionSession {

    private String mUrl = "/fmworld-sessions/sessions";
    int id_radio;
    int timezone;
    String id_device;
    String platform;
    String stream_type;
    String radio_name;
    String location;
    String country;

    ResultCallback callback;

    public SendNewSessionTask(Context context, int timezone,
                              String id_device,
                              String platform,
                              int id_radio,
                              String stream_type,
                              String radio_name,
                              Double latitude,
                              Double longitude,
                              String country,
                              ResultCallback callback) {
        super(context);
        this.timezone = timezone;
        this.id_radio = id_radio;
        this.id_device = id_device;
        this.platform = platform;
        this.stream_type = stream_type;
        this.radio_name = radio_name;
        this.country = country;
        this.location = convertLatLngtoString(latitude, longitude);
        this.callback = callback;
    }

    /**
     * Returns null unless both values are present; 48.85 and 2.35 give "(48.85, 2.35)".
     */
    private String convertLatLngtoString(Double latitude, Double longitude) {

        String s = null;

        if(latitude != null && longitude != null){
            s = "(" + Double.toString(latitude) + ", " + Double.toString(longitude) + ")";
        }

        return s;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String link = getActiveURL() + mUrl;
            URL url = new URL(link);

            // org.json's put drops the key when the value is null, so a missing location, country
            // or other null string is left out of the body rather than sent as null.
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("timezone", timezone);
            postDataParams.put("id_device", id_device);
            postDataParams.put("platform", platform);
            postDataParams.put("id_radio", id_radio);
            postDataParams.put("stream_type", stream_type);
            postDataParams.put("radio_name", radio_name);
            postDataParams.put("location", location);

            postDataParams.put("country", country);

            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");
            // The body is the JSON text itself, not form-encoded data.
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.setReadTimeout(15000);
            httpURLConnection.setConnectTimeout(15000);

            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);

            // Written with the platform default charset. The body must be fully written and closed
            // before checkConnection, whose getResponseCode call sends the request and reads the
            // reply.
            OutputStreamWriter outputStreamWriter =
                    new OutputStreamWriter(httpURLConnection.getOutputStream());
            outputStreamWriter.write(postDataParams.toString());
            outputStreamWriter.close();

            checkConnection(httpURLConnection);

            String result = getResult(httpURLConnection);
            checkData(result);

            httpURLConnection.disconnect();
        } catch (Exception e) {
            // Keeps an error set by checkConnection; otherwise the exception message becomes the
            // error.
            if (mError == null)
                setError(e.getMessage());
        }

        return null;
    }

    @Override
    protected void onSuccess() {
        callback.onSuccess();
    }

    @Override
    protected void onError(CustomError mError) {
        callback.onError(mError);
    }

}
