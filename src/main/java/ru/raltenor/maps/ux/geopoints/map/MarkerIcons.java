/*
 * Holds the map marker icons, builds each one from its drawable resource on first request, and
 * returns that same descriptor on later calls. The five getters are independent, so an icon that
 * is never requested is never loaded.
 */
package ru.raltenor.maps.ux.geopoints.map;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import ru.raltenor.maps.MapResources;

/**
 * Helper wrapper to lazy load bitmaps for the markers.
 */
public class MarkerIcons {

    private BitmapDescriptor officeIcon;

    private BitmapDescriptor atmIcon;

    private BitmapDescriptor moneyIcon;

    private BitmapDescriptor atmBlueOrangeIcon;

    private BitmapDescriptor atmGreenOrangeIcon;

    /**
     * Every getter follows this pattern: a null field marks an icon not built yet, and
     * BitmapDescriptorFactory.fromResource builds it once from its drawable.
     */
    public BitmapDescriptor getOfficeIcon() {
        if (officeIcon == null) {
            officeIcon = BitmapDescriptorFactory.fromResource(MapResources.drawable.ic_pin_office);
        }
        return officeIcon;
    }

    public BitmapDescriptor getAtmIcon() {
        if (atmIcon == null) {
            atmIcon = BitmapDescriptorFactory.fromResource(MapResources.drawable.ic_pin_atm);
        }
        return atmIcon;
    }

    public BitmapDescriptor getMoneyIcon() {
        if (moneyIcon == null) {
            moneyIcon = BitmapDescriptorFactory.fromResource(MapResources.drawable.ic_pin_money);
        }
        return moneyIcon;
    }

    public BitmapDescriptor getAtmGreenOrangeIcon() {
        if (atmGreenOrangeIcon == null) {
            atmGreenOrangeIcon = BitmapDescriptorFactory.fromResource(MapResources.drawable.ic_atm_marker_green_orange);
        }
        return atmGreenOrangeIcon;
    }

    public BitmapDescriptor getAtmBlueOrangeIcon() {
        if (atmBlueOrangeIcon == null) {
            atmBlueOrangeIcon = BitmapDescriptorFactory.fromResource(MapResources.drawable.ic_atm_marker_blue_orange);
        }
        return atmBlueOrangeIcon;
    }
}
