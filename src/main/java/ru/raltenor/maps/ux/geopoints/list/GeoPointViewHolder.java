/*
 * Fills one list row from a GeoPoint. The constructor looks the row's views up once; bind then
 * picks the title and status indicator by comparing the point's type text, ignoring case, with the
 * GeoPointType names, builds the street line, shows the distance from the last known location and
 * sets the logo. The show flags passed by the adapter can only hide the indicator, never show it.
 */
package ru.raltenor.maps.ux.geopoints.list;

import android.content.Context;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.raltenor.maps.MapResources;
import ru.raltenor.maps.services.responses.geopoints.GeoPoint;
import ru.raltenor.util.LocationUtils;

class GeoPointViewHolder extends RecyclerView.ViewHolder {

    private ImageView logoImage;
    private ImageView indicatorImage;
    private ImageView arrowImage;
    private TextView organizationText;
    private TextView streetText;
    private TextView distanceText;

    /**
     * The arrow is made visible once here, and bind never changes it.
     */
    GeoPointViewHolder(View itemView) {
        super(itemView);
        organizationText = (TextView)itemView.findViewById(MapResources.id.tv_geoPointOrganization);
        indicatorImage = (ImageView)itemView.findViewById(MapResources.id.iv_geoPointIndicator);
        logoImage = (ImageView)itemView.findViewById(MapResources.id.iv_geoPointLogo);
        streetText = (TextView)itemView.findViewById(MapResources.id.tv_geoPointStreet);
        distanceText = (TextView)itemView.findViewById(MapResources.id.tv_geoPointDistance);
        arrowImage = (ImageView)itemView.findViewById(MapResources.id.iv_arrow);
        arrowImage.setVisibility(View.VISIBLE);
    }

    void bind(GeoPoint point, boolean showStatus, boolean showIndicator) {
        final Context context = itemView.getContext();
        if (GeoPointType.ATM.name().equalsIgnoreCase(point.geoPointType)) {
            String text = point.companyName;
            // The title falls back from company name to address to a fixed resource string; only
            // text taken from the point is capitalized.
            if (TextUtils.isEmpty(text)) {
                text = point.address;
            }

            if (TextUtils.isEmpty(text)) {
                text = context.getString(MapResources.string.bankomat);
            } else {
                text = capitalize(text);
            }

            organizationText.setText(text);

            // An empty or null alive hides the indicator; any non-empty value other than
            // TRUE_VALUE shows the not-working icon.
            if (!TextUtils.isEmpty(point.alive)) {
                indicatorImage.setVisibility(View.VISIBLE);
                if (GeoPoint.TRUE_VALUE.equalsIgnoreCase(point.alive)) {
                     indicatorImage.setImageResource(MapResources.drawable.ic_work);
                } else {
                    indicatorImage.setImageResource(MapResources.drawable.ic_dont_work);
                }
            } else {
                indicatorImage.setVisibility(View.GONE);
            }

            // Applied after the alive check so the flag wins: alive equal to TRUE_VALUE with
            // showIndicator false still ends as GONE.
            if (!showIndicator) {
                indicatorImage.setVisibility(View.GONE);
            }

        } else if (GeoPointType.OFFICE.name().equalsIgnoreCase(point.geoPointType)) {

            String text = point.label;
            if (TextUtils.isEmpty(text)) {
                text = point.address;
            }

            if (TextUtils.isEmpty(text)) {
                text = context.getString(MapResources.string.office);
            } else {
                text = capitalize(text);
            }
            organizationText.setText(text);

            // Offices use officeStatus and showStatus in place of alive and showIndicator, with
            // the icon chosen by getStatusImageId.
            if (point.officeStatus != null) {
                indicatorImage.setVisibility(View.VISIBLE);
                indicatorImage.setImageResource(point.getStatusImageId());
            } else {
                indicatorImage.setVisibility(View.GONE);
            }

            if (!showStatus) {
                indicatorImage.setVisibility(View.GONE);
            }
        }

        // With a street, the line is settlement, street and number joined by single spaces;
        // without one, the full address is shown.
        if (!TextUtils.isEmpty(point.street)) {
            streetText.setText(point.settlement + " " + point.street + " " + point.streetNumber);
        } else {
            streetText.setText(point.address);
        }

        // show distance to customer
        Location location = LocationUtils.getBestLastLocation(context);
        // Distance is shown only when a last location exists and the point has both coordinates;
        // otherwise the view is hidden.
        if (location != null && point.latitude != null && point.longitude != null) {
            float[] results = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), point.latitude, point.longitude, results);

            // distanceBetween writes the metres into results[0]; the cast drops the fraction, so
            // 1234.9 becomes 1234.
            Long distance = (long) results[0];

            distanceText.setVisibility(View.VISIBLE);
            distanceText.setText(LocationUtils.formatDistance(context, distance));

            // Cash-in is tested before ATM and office, so a point that is both cash-in and ATM
            // gets the cash-in colour; the logo below uses the same order.
            if (point.isCashin()) {
                distanceText.setTextColor(context.getResources().getColor(MapResources.color.green));
            } else if (point.isAtm()) {
                distanceText.setTextColor(context.getResources().getColor(MapResources.color.green_cash));
            } else if (point.isOffice()) {
                distanceText.setTextColor(context.getResources().getColor(MapResources.color.orange));
            }
        } else {
            distanceText.setVisibility(View.GONE);
        }

        if (point.isCashin()) {
            logoImage.setImageResource(MapResources.drawable.ic_cash_in);
        } else if (point.isAtm()) {
            logoImage.setImageResource(MapResources.drawable.ic_cash);
        } else if (point.isOffice()) {
            logoImage.setImageResource(MapResources.drawable.ic_office);
        }
    }

    /**
     * Upper-cases only the first character; it needs a non-empty string, which the isEmpty checks
     * in bind ensure.
     */
    private String capitalize(String word) {
        return word.substring(0, 1).toUpperCase() + word.substring(1);
    }

}
