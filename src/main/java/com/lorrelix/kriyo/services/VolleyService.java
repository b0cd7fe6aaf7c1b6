package com.lorrelix.kriyo.services;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorrelix.kriyo.interfaces.IResult;
import com.lorrelix.kriyo.network.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends JSON requests on the app-wide queue, tagged with their requestType, and hands each answer
 * or error back to the screen under that requestType.
 */
public class VolleyService {
    private final IResult mResultCallback;

    public VolleyService(IResult resultCallback) {
        mResultCallback = resultCallback;
    }

    public void Login(int method, String url, JSONObject body, String requestType) {
        tokenBase(method, url, body, requestType, null);
    }

    /** As Login, with the user token sent in the "token" header when it is not null. */
    public void tokenBase(int method, String url, JSONObject body, String requestType, String token) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, body,
                response -> mResultCallback.notifySuccess(requestType, response),
                error -> mResultCallback.notifyError(requestType, error)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>(super.getHeaders());
                if (token != null) {
                    headers.put("token", token);
                }
                return headers;
            }
        };
        request.setTag(requestType);
        AppController.getInstance().getRequestQueue().add(request);
    }

    public void cancelRequest(String tag) {
        AppController.getInstance().getRequestQueue().cancelAll(tag);
    }
}
