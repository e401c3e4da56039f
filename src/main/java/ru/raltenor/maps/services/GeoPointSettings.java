package ru.raltenor.maps.services;

/**
 * Holds one process-wide key name; it stays null until something assigns it.
 */
public class GeoPointSettings {
    public static String keyName;
}
