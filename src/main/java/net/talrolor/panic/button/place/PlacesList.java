package net.talrolor.panic.button.place;

import java.util.ArrayList;
import java.util.List;

/**
 * A nearby search reply: empty results unless status is "OK".
 */
public class PlacesList {

    public String status;
    public List<Place> results = new ArrayList<>();
}
