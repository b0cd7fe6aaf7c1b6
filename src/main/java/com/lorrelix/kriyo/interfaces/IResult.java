package com.lorrelix.kriyo.interfaces;

import com.android.volley.VolleyError;

/**
 * A screen's side of VolleyService: each answer comes back with the requestType it was sent with.
 */
public interface IResult {
    void notifySuccess(String requestType, Object response);

    void notifyError(String requestType, VolleyError error);
}
