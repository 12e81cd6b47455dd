package com.solsavel.universelivenews;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON-object request to the app's web API: the relative path is put behind the API's base URL.
 */
public class SMJsonObjectRequest extends JsonRequest<JSONObject> {
    /**
     * The API's base URL, ending with "/". Defaults to this machine; the system property
     * "universelivenews.api" or an assignment points it elsewhere.
     */
    public static String baseUrl = System.getProperty("universelivenews.api", "http://localhost:8080/api/");

    public SMJsonObjectRequest(int method, String relativePath, String requestBody,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // baseUrl is read when each request is built, so reassigning it affects only later
        // requests.
        super(method, baseUrl + relativePath, requestBody, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset from the Content-Type header, or PROTOCOL_CHARSET when there is
            // none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
