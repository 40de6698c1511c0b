package br.com.raldazo.taxifonedriver.service;

import android.location.Address;

import br.com.raldazo.taxifonedriver.util.StringUtil;

/**
 * Rules for addresses picked in the address search.
 */
public class AddressService {

    /**
     * One line for display: "street, number - district, city - state", leaving out the missing
     * parts. Without a street the feature name takes its place. Null gives "".
     */
    public static String formatAddress(Address address) {
        if (address == null) {
            return "";
        }
        String street = StringUtil.notEmptyOrElse(address.getThoroughfare(), address.getFeatureName());
        StringBuilder text = new StringBuilder(StringUtil.valueOrElse(street, ""));
        if (StringUtil.isNotNullOrEmpty(street) && StringUtil.isNotNullOrEmpty(address.getSubThoroughfare())) {
            text.append(", ").append(address.getSubThoroughfare());
        }
        append(text, " - ", address.getSubLocality());
        append(text, ", ", getCity(address));
        append(text, " - ", address.getAdminArea());
        return text.toString();
    }

    /**
     * An address can be a ride origin or destination when it has a street, a city and
     * coordinates.
     */
    public static boolean isOriginOrDestinationValid(Address address) {
        return address != null
                && StringUtil.isNotNullOrEmpty(address.getThoroughfare())
                && StringUtil.isNotNullOrEmpty(getCity(address))
                && address.hasLatitude()
                && address.hasLongitude();
    }

    /**
     * In Brazilian geocoding results the city is the sub admin area; locality is the fallback.
     */
    private static String getCity(Address address) {
        return StringUtil.notEmptyOrElse(address.getSubAdminArea(), address.getLocality());
    }

    private static void append(StringBuilder text, String separator, String part) {
        if (StringUtil.isNullOrEmpty(part)) {
            return;
        }
        if (text.length() > 0) {
            text.append(separator);
        }
        text.append(part);
    }
}
