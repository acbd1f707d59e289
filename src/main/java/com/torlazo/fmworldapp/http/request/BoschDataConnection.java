/*
 * Sends one JSON payload to a fixed backend address in the background and reports the outcome to a
 * RequestCallback. doInBackground parses the data string, writes it to the connection and checks
 * the status code. Any failure goes through setError, which clears mSuccess and stores mError.
 * onPostExecute reads that shared state on the UI thread and calls onSuccess, or onError with the
 * sent data appended.
 */
package com.torlazo.fmworldapp.http.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.torlazo.fmworldapp.interfaces.RequestCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class BoschDataConnection extends AsyncTask<Void, Void, Void> {
    private String mBaseUrl = "https://backend.sensor-relay.example/data_manager_sender.php";
    /**
     * Starts true, and only setError clears it, so one failure anywhere marks the whole task
     * failed.
     */
    private boolean mSuccess = true;
    private RequestCallback mCallback;
    private String data;
    Context context;
    HttpURLConnection conn;
    String mError;

    public BoschDataConnection(Context context, String data, RequestCallback callback){
        this.context = context;
        this.mCallback = callback;
        this.data = data;
    }

    /**
     * Sends the data to the server on a background thread.
     * */
    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Estabilish connection ......................................................
            URL url = new URL(mBaseUrl);
            // Parsing first means a malformed data string fails before any connection opens,
            // leaving conn null. The body that gets written is the re-serialized JSON, not the raw
            // string.
            JSONObject jsonObj = new JSONObject(data);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // write data to be send
            OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
            os.write(jsonObj.toString());
            os.close();

            // check for connection error(s)
            checkConnection(conn);
        } catch (Exception e) {
            setError(e.getMessage());
        }
        // This is reached on success and failure alike; conn stays null when URL or JSON parsing
        // threw.
        if (conn != null) {
            conn.disconnect();
        }
        return null;
    }

    /**
     * This method is performed on UIThread. After doInBackground() finish I check if the request
     * is success or fail and perform consequence operation
     * */
    @Override
    protected void onPostExecute(Void v) {

        if(!isError()) {
            // IS ALL OK
            onSuccess();
        } else {
            // error
            onError(mError);
        }
    }

    void onSuccess() {
        mCallback.onSuccess();
    }

    void onError(String messageError) {
        // For example, a 503 with no error body yields "Error code: 503", a new line, then "Data
        // Sended:" followed by the data.
        messageError += "\nData Sended: " + data;
        mCallback.onError(messageError);
    }

    protected void checkData(Object data) throws Exception {
        if (data == null) {
            setError("Data is null");
            throw new Exception("Data is null");
        }
    }

    private void checkConnection(HttpURLConnection res) throws Exception {
        int responseCode = res.getResponseCode();
        // A non-200 code counts as failure only while isNetworkAvailable is true. A 500 with an
        // active network fails; a 500 with no active network, or with a null context, falls
        // through and the task reports success.
        if (responseCode != HttpURLConnection.HTTP_OK && isNetworkAvailable()) { // Errors are only reported while the network is available
            if (res.getErrorStream() != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(res.getErrorStream(), "utf-8"));

                String line = "", resultParsed = "";
                line = reader.readLine();
                while (line != null) {
                    resultParsed += line;
                    line = reader.readLine();
                }
                // The error body must be JSON with a string "error" key; otherwise the
                // JSONException's message becomes the error.
                JSONObject errorJsonObject = new JSONObject(resultParsed);

                setError(errorJsonObject.getString("error"));
            } else {
                setError(responseCode);
            }
            //Terminate on error.
            throw new Exception("Error code: " + responseCode);
        }
        Log.d("connectionTest", res.getResponseMessage());
    }

    public boolean isNetworkAvailable() {
        if (context == null) return false;

        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Joins the response lines with no separators. A null connection records an error and returns
     * an empty string.
     */
    private String getResultParsed(HttpURLConnection res) throws Exception {
        String line = "", resultParsed = "";
        if (res == null) {
            setError("Connection is null. No result!");
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(res.getInputStream(), "utf-8"));
        line = reader.readLine();
        while (line != null) {
            resultParsed += line;
            line = reader.readLine();
        }
        Log.d("jsonArray", resultParsed);
        reader.close();
        return resultParsed;
    }

    protected void setError(String error) {
        mSuccess = false;
        mError = error;
        Log.d("ErrorManager", error);
    }

    protected void setError(int responseCode) {
        mSuccess = false;
        mError = String.valueOf(responseCode);
        Log.d("ErrorManager", String.valueOf(responseCode));
    }

    boolean isError() {
        return !mSuccess;
    }
}
