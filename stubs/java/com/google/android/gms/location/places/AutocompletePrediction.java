// Stand-in for com.google.android.gms.location.places.AutocompletePrediction, the legacy Places API
// of Google Play services (play-services-places is not served, and it needed the Google Play
// services app). Only the members the app calls.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

/**
 * One suggestion of a place autocomplete query.
 */
public interface AutocompletePrediction {

    String getPlaceId();

    /**
     * The main text (e.g. the street), with the style applied to the parts that match the query;
     * a null style gives the plain text.
     */
    CharSequence getPrimaryText(CharacterStyle matchStyle);

    /**
     * The secondary text (e.g. the neighbourhood and city), styled like {@link #getPrimaryText}.
     */
    CharSequence getSecondaryText(CharacterStyle matchStyle);
}
