package com.jalvibex.library.serverapi;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a bundle to the pre-signed storage endpoint that the server returned for an issue.
 */
public class AmazonService {

    /**
     * PUTs the file; an empty content type sends none, as the endpoint was signed without one.
     */
    public Response uploadBundle(OkHttpClient client, String endpoint, File bundle, String contentType) throws IOException {
        MediaType mediaType = contentType == null || contentType.isEmpty() ? null : MediaType.parse(contentType);
        Request request = new Request.Builder()
                .url(endpoint)
                .put(RequestBody.create(mediaType, bundle))
                .build();
        Response response = client.newCall(request).execute();
        response.close();
        return response;
    }
}
