/*
 * Turns one JSON object from a Places reply into plain public fields through the package-level
 * fromJson factory. toString gives the label "name - vicinity", falling back to the formatted
 * address when there is no vicinity.
 */
package net.talrolor.panic.button.place;

import org.json.JSONObject;

/**
 * One place of a Places web service reply; a field the reply lacks stays null.
 */
public class Place {

    public String name;
    public String reference;
    public String vicinity;
    public String formatted_address;
    public String formatted_phone_number;

    static Place fromJson(JSONObject json) {
        Place place = new Place();
        place.name = text(json, "name");
        place.reference = text(json, "reference");
        place.vicinity = text(json, "vicinity");
        place.formatted_address = text(json, "formatted_address");
        place.formatted_phone_number = text(json, "formatted_phone_number");
        return place;
    }

    private static String text(JSONObject json, String key) {
        // isNull is true both for a missing key and for a JSON null, so either gives null rather
        // than the text "null".
        return json.isNull(key) ? null : json.optString(key);
    }

    @Override
    public String toString() {
        // A null name is printed as the text "null".
        return name + " - " + (vicinity != null ? vicinity : formatted_address);
    }
}
