/*
 * Queries the Places web service with plain HTTP GETs and maps its JSON onto the app's place
 * types. search and getPlaceDetails each build a query URL, pass it to get(), and copy the status
 * and results into a PlacesList or a PlaceDetails. The API key is read from the app's string
 * resources at construction. A non-200 reply, a network error or an unparsable body is thrown to
 * the caller. A 200 reply whose status is not OK returns that status with no results.
 */
package net.talrolor.panic.button.place;

import android.content.Context;
import android.util.Log;

import com.ads.protech.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The two calls of the Google Places web service the app makes: nearby search and details.
 * The service's base URL is the system property panic.places.url when set.
 */
public class GooglePlaces {

    private static final String TAG = GooglePlaces.class.getSimpleName();
    /**
     * Read once when the class loads, so the property has to be set before first use. The value
     * must end in a slash, because paths are appended to it directly.
     */
    private static final String PLACES_URL = System.getProperty("panic.places.url",
            "https://maps.googleapis.com/maps/api/place/");

    private String apiKey;

    public GooglePlaces(Context context) {
        apiKey = context.getString(R.string.google_api_key);
    }

    public PlacesList search(double latitude, double longitude, double radius, String types) throws Exception {
        // Coordinates and radius go in as Java's double text, so a radius of 1000 is sent as
        // 1000.0; only types and the key are URL-encoded.
        JSONObject json = get(PLACES_URL + "nearbysearch/json?location=" + latitude + "," + longitude
                + "&radius=" + radius + "&types=" + URLEncoder.encode(types, "UTF-8")
                + "&key=" + URLEncoder.encode(apiKey, "UTF-8"));
        PlacesList placesList = new PlacesList();
        placesList.status = json.optString("status");
        if ("OK".equals(placesList.status)) {
            JSONArray results = json.optJSONArray("results");
            // A missing results array is treated as an empty one.
            for (int i = 0; results != null && i < results.length(); i++) {
                placesList.results.add(Place.fromJson(results.getJSONObject(i)));
            }
        }
        return placesList;
    }

    public PlaceDetails getPlaceDetails(String reference) throws Exception {
        JSONObject json = get(PLACES_URL + "details/json?reference=" + URLEncoder.encode(reference, "UTF-8")
                + "&key=" + URLEncoder.encode(apiKey, "UTF-8"));
        PlaceDetails placeDetails = new PlaceDetails();
        placeDetails.status = json.optString("status");
        // result stays null unless the status is OK and a result object is present.
        if ("OK".equals(placeDetails.status) && json.optJSONObject("result") != null) {
            placeDetails.result = Place.fromJson(json.getJSONObject("result"));
        }
        return placeDetails;
    }

    private JSONObject get(String url) throws Exception {
        Log.d(TAG, "GET " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            // Only 200 is accepted; any other 2xx status also throws.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Places reply " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 and must be a single JSON object, otherwise the
            // JSONException reaches the caller.
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
