/*
 * Closes a session with a GET to the production base plus /fmworld-sessions/sessions/<id>/close
 * and passes the outcome to a ResultCallback. The response body is read but only checked for null.
 */
package com.torlazo.fmworldapp.manager.sessionManager.request;

import android.content.Context;

import com.torlazo.fmworldapp.Error.CustomError;
import com.torlazo.fmworldapp.manager.sessionManager.callbacks.ResultCallback;

import java.net.HttpURLConnection;
import java.net.URL;

public class SendEndSessionTask extends BaseConnectionSession {

    private String mUrl = "/fmworld-sessions/sessions";
    int id_radio;
    int timezone;

    ResultCallback callback;

    public SendEndSessionTask(Context context, String idSession, ResultCallback callback) {
        super(context);
        // Built once in the constructor, so id "abc" gives /fmworld-sessions/sessions/abc/close;
        // the id is not URL-encoded.
        mUrl = mUrl + "/" + idSession +"/close";
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String link = getActiveURL() + mUrl;
            URL url = new URL(link);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setReadTimeout(15000);
            httpURLConnection.setConnectTimeout(15000);

            checkConnection(httpURLConnection);

            String result = getResult(httpURLConnection);
            checkData(result);

            // Reached only when no earlier step threw.
            httpURLConnection.disconnect();

        } catch (Exception e) {
            // Keeps an error already set by checkConnection; any other exception has its message
            // mapped through setError.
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
