/*
 * A Robolectric shadow that replaces android.location.Geocoder. The constructor records the
 * locale, isPresent always reports true, and getFromLocation passes the query with that locale to
 * GeocoderStandIn. The locale kept here is what lets results depend on the locale the caller asked
 * for.
 */
package standin;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's geocoder: android.location.Geocoder answers from the geocoding stand-in (GeocoderStandIn)
 * in place of Robolectric's ShadowGeocoder, whose list is fixed. Registered with @Config(shadows = ...).
 */
@Implements(Geocoder.class)
public class GeocoderShadow {

    /**
     * Set only by the shadowed two-argument constructor.
     */
    private Locale locale;

    @Implementation
    protected void __constructor__(Context context, Locale locale) {
        this.locale = locale;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return GeocoderStandIn.getFromLocation(latitude, longitude, maxResults, locale);
    }
}
