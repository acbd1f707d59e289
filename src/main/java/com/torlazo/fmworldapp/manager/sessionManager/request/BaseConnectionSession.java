/*
 * Base AsyncTask for the session HTTP requests. Subclasses do their network work in doInBackground
 * and record any failure in mError through setError. onPostExecute then runs on the main thread
 * and calls onSuccess while mError is still null, onError otherwise. Helpers check the HTTP
 * status, read the response body, reject null data and URL-encode a JSON object as form data.
 * mError is the only link between the background and main-thread halves, so a failure that sets no
 * error is reported as success.
 */
package com.torlazo.fmworldapp.manager.sessionManager.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.torlazo.fmworldapp.Error.CustomError;
import com.torlazo.fmworldapp.Error.ErrorManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public class BaseConnectionSession extends AsyncTask<Void, Void, Void> {

    protected Context context;

    protected String baseUrl_DEV = "https://sessions.example:3253";

    protected String baseUrl_PROD = "https://sessions.example:3252";

    protected CustomError mError = null;

    /**
     * Every request URL starts with the production base; subclasses append their own path to it.
     */
    protected String getActiveURL(){
        return baseUrl_PROD;
    }


    public BaseConnectionSession(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (mError == null){
            onSuccess();
        } else
            onError(mError);
    }

    /**
     * Empty hooks that subclasses override to forward the result to their callback.
     */
    protected void onError(CustomError mError) {

    }

    protected void onSuccess() {

    }

    /**
     * getResponseCode sends the request if it has not gone yet, so any request body must be
     * written before this call. A status other than 200 is only treated as an error while the
     * device reports an active network; offline, it passes here with just a log line.
     */
    protected void checkConnection(HttpURLConnection connection) throws Exception{
       int hrc = connection.getResponseCode();
       if(hrc != HttpURLConnection.HTTP_OK && isNetworkAvailable()){
           String err = "";
           // The error body is read as UTF-8 with its line breaks dropped, and if non-empty it
           // must be JSON with an "error" string; for example, {"error":"X"} sets the error from
           // "X". A missing stream or an empty body falls back to the status code, and a non-JSON
           // body throws before any error is set.
           if (connection.getErrorStream() != null) {
               BufferedReader streamReader = new BufferedReader(
                       new InputStreamReader(connection.getErrorStream(), "utf-8"));
               String inputStr = streamReader.readLine();
               while (inputStr != null) {
                   err += inputStr;
                   inputStr = streamReader.readLine();
               }
               if (!err.isEmpty()) {
                   JSONObject errorJsonObject = new JSONObject(err);
                   setError(errorJsonObject.getString("error"));
               } else {
                   setError(hrc);
               }
           } else
               setError(hrc);
           
           // Thrown after mError is set, so the caller's catch keeps that error instead of
           // replacing it with this message.
           throw new Exception("Error code: " + hrc);
       } else {
           Log.d("connectionTest", connection.getResponseMessage());
       }
    }

    public boolean isNetworkAvailable() {
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Rejects only null; an empty string passes.
     */
    protected void checkData(Object serverResponse) throws Exception{
        if(serverResponse == null) {
            setError("Data is null");
            throw new Exception("Data is null");
        }
    }

    protected String getResult(HttpURLConnection connection) throws Exception{
        String result = "";
        String line;

        // A null connection sets an error but returns an empty string without throwing, so the
        // caller carries on.
        if(connection == null){
            setError("Connection is null. No result!");
        } else {
            // Reads with the platform default charset and joins lines without separators.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            line = reader.readLine();
            while (line != null) {
                result += line;
                line = reader.readLine();
            }
            reader.close();
        }
        return result;
    }

    /**
     * Produces key=value pairs joined by &, in the order keys() yields them, with each part
     * URL-encoded: {"a":"b c","n":1} gives a=b+c&n=1.
     */
    protected String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }

        return result.toString();
    }

    /**
     * Maps the text through ErrorManager; each call replaces any earlier error.
     */
    protected void setError(String er){
        mError = ErrorManager.checkError(er);
        Log.d("ErrorManager", mError.getDescription());
    }

    protected void setError(int er){
        mError = ErrorManager.checkError(er);
        Log.d("ErrorManager", mError.getDescription());
    }


}
