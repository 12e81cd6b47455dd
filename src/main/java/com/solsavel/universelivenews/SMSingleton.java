/*
 * Creates one Volley RequestQueue on the first getSmSingleton call and returns the same instance
 * to every later caller. All requests added through addToRequestQueue therefore share that single
 * queue.
 */
package com.solsavel.universelivenews;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue.
 */
public class SMSingleton {
    private static SMSingleton smSingleton;
    private RequestQueue requestQueue;

    private SMSingleton(Context context) {
        // The application context keeps the static instance from holding on to the Activity that
        // first asked for it.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that two first calls cannot create two queues.
     */
    public static synchronized SMSingleton getSmSingleton(Context context) {
        if (smSingleton == null) {
            smSingleton = new SMSingleton(context);
        }
        return smSingleton;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
