/*
 * STAND-IN for the platform's geocoding service (the backend of android.location.Geocoder), which is
 * not here. Reverse geocoding from a small table of places: the address of the place nearest to the
 * given coordinates (great-circle distance), nearest first; none farther than 100 km, so coordinates
 * away from every place in the table (open sea) get no address, as from a real geocoder.
 */
package standin;

import android.location.Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GeocoderStandIn {

    private static final double MAX_DISTANCE_KM = 100;

    /** Locality, admin area, country, country code, latitude, longitude. */
    private static final Object[][] PLACES = {
            {"Seoul", "Seoul", "South Korea", "KR", 37.5665, 126.9780},
            {"Busan", "Busan", "South Korea", "KR", 35.1796, 129.0756},
            {"Suwon", "Gyeonggi-do", "South Korea", "KR", 37.2636, 127.0286},
            {"Tokyo", "Tokyo", "Japan", "JP", 35.6762, 139.6503},
            {"Beijing", "Beijing", "China", "CN", 39.9042, 116.4074},
            {"Sydney", "New South Wales", "Australia", "AU", -33.8688, 151.2093},
            {"London", "England", "United Kingdom", "GB", 51.5074, -0.1278},
            {"Paris", "Ile-de-France", "France", "FR", 48.8566, 2.3522},
            {"Berlin", "Berlin", "Germany", "DE", 52.5200, 13.4050},
            {"New York", "New York", "United States", "US", 40.7128, -74.0060},
            {"San Francisco", "California", "United States", "US", 37.7749, -122.4194},
            {"Rio de Janeiro", "Rio de Janeiro", "Brazil", "BR", -22.9068, -43.1729},
    };

    private GeocoderStandIn() {
    }

    /** At most maxResults addresses for the coordinates, nearest place first. */
    public static List<Address> getFromLocation(double latitude, double longitude, int maxResults, Locale locale) {
        List<Object[]> near = new ArrayList<Object[]>();
        for (Object[] place : PLACES) {
            if (distanceKm(latitude, longitude, place) <= MAX_DISTANCE_KM) {
                near.add(place);
            }
        }
        near.sort((a, b) -> Double.compare(distanceKm(latitude, longitude, a), distanceKm(latitude, longitude, b)));
        List<Address> addresses = new ArrayList<Address>();
        for (Object[] place : near.subList(0, Math.min(maxResults, near.size()))) {
            Address address = new Address(locale);
            address.setLocality((String) place[0]);
            address.setFeatureName((String) place[0]);
            address.setAdminArea((String) place[1]);
            address.setCountryName((String) place[2]);
            address.setCountryCode((String) place[3]);
            address.setLatitude((Double) place[4]);
            address.setLongitude((Double) place[5]);
            addresses.add(address);
        }
        return addresses;
    }

    /** Haversine distance on a sphere of the earth's mean radius. */
    private static double distanceKm(double latitude, double longitude, Object[] place) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians((Double) place[4]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians((Double) place[5] - longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }
}
