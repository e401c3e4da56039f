package ru.raltenor.maps.services;

/**
 * Holds the process-wide base URL of the maps API; it stays null until something assigns it.
 */
public class GeoPointSettings {
    public static String baseUrl;
}
