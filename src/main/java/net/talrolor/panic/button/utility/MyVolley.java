/*
 * Creates the single RequestQueue on the first call to getInstance and passes each request on to
 * it. Because the getter is synchronized, two concurrent first calls cannot each build a queue.
 */
package net.talrolor.panic.button.utility;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley RequestQueue.
 */
public class MyVolley {

    private static MyVolley instance;
    private RequestQueue requestQueue;

    private MyVolley(Context context) {
        // Holds the application context, so the queue never keeps the first caller's Activity
        // alive.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized MyVolley getInstance(Context context) {
        if (instance == null) {
            instance = new MyVolley(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
