/*
 * Serializable currency pair with a boxed Double rate, which may therefore be null.
 */
package ru.raltenor.maps.services.responses.geopoints;

import java.io.Serializable;

/**
 * An exchange rate of an office, e.g. USD to RUR.
 */
public class Rate implements Serializable {
    private static final long serialVersionUID = 1L;

    public String currencyFrom;
    public String currencyTo;
    public Double rate;
}
