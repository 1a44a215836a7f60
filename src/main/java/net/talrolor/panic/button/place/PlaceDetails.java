package net.talrolor.panic.button.place;

/**
 * A place details reply: result is null unless status is "OK".
 */
public class PlaceDetails {

    public String status;
    public Place result;
}
