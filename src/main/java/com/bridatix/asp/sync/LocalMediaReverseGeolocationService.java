/*
 * Resolves street addresses for the coordinates of image and video records and stores them in
 * their geo_loc_* columns. processBatch picks URIs from the batch's media type, resets per-batch
 * state and queries rows whose geolocation is missing or at least a day old.
 * buildOperationsWithAddresses then handles one cursor row at a time. It tries an in-memory cache,
 * the GeoLocation table, the platform media DB, the platform Geocoder and the Google Maps web API
 * in that order, and queues updates for the media row and its journal entry. Newly learned
 * addresses wait in pendingLocations until onBatchComplete inserts them into the GeoLocation
 * table, and applyAddresses writes a map of the kind buildOperationsWithAddresses fills to the
 * platform media DB as a pipe-separated string that getAddressFromMediaDb parses back.
 */
package com.bridatix.asp.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Pair;

import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.JournalHelper;
import com.bridatix.asp.util.AspCommonUtils;
import com.sec.pcw.analytics.AnalyticsLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instance fields such as locale, mediaType, uriProvider and geocoder are set at the start of
 * processBatch and read by the per-row and completion hooks, so those hooks rely on processBatch
 * having run first for the current batch.
 */
public class LocalMediaReverseGeolocationService extends BatchMediaProcessingService {
    private static final Logger LOG = LoggerFactory.getLogger(LocalMediaReverseGeolocationService.class);

    /**
     * 24 hours, or 86,400,000 ms. Rows whose geo_loc_last_timestamp is at or before now minus this
     * value are selected again.
     */
    private static final long ONE_DAY_MILLIS = TimeUnit.HOURS.toMillis(24);

    /**
     * The same column names serve the GeoLocation table and the media rows, and they are used as
     * ContentValues keys in both update paths.
     */
    private static final String COLUMN_COUNTRY = "geo_loc_country";
    private static final String COLUMN_PROVINCE = "geo_loc_province";
    private static final String COLUMN_SUB_PROVINCE = "geo_loc_sub_province";
    private static final String COLUMN_LOCALITY = "geo_loc_locality";
    private static final String COLUMN_SUB_LOCALITY = "geo_loc_sub_locality";
    private static final String COLUMN_FEATURE = "geo_loc_feature";
    private static final String COLUMN_THOROUGHFARE = "geo_loc_thoroughfare";
    private static final String COLUMN_SUB_THOROUGHFARE = "geo_loc_sub_thoroughfare";
    private static final String COLUMN_PREMISES = "geo_loc_premises";

    /**
     * Projection for the GeoLocation table lookup. Values are read back by column name rather than
     * by position.
     */
    private static final String[] GEO_LOCATION_COLUMNS = {
            COLUMN_COUNTRY,
            COLUMN_PROVINCE,
            COLUMN_SUB_PROVINCE,
            COLUMN_LOCALITY,
            COLUMN_SUB_LOCALITY,
            COLUMN_FEATURE,
            COLUMN_THOROUGHFARE,
            COLUMN_SUB_THOROUGHFARE,
            COLUMN_PREMISES,
    };

    /**
     * buildOperationsWithAddresses reads this cursor by position: 0 _id, 1 latitude, 2 longitude,
     * 4 source_media_id and 5 geo_loc_locale. Reordering this array changes which values it reads.
     */
    private static final String[] MEDIA_COLUMNS = {
            "_id",
            "latitude",
            "longitude",
            "device_id",
            "source_media_id",
            "geo_loc_locale",
    };

    /**
     * Platform media DB columns. The where clause in getAddressFromMediaDb refers to them by
     * index 0 to 2.
     */
    private static final String[] ADDRESS_COLUMNS = {
            "_id",
            "addr",
            "langagecode",
    };

    private final long waitTimeoutMillis = 0;

    /**
     * Counts empty Geocoder answers for each exact, unrounded latitude/longitude pair. The map is
     * static, so counts outlive batches and instances, and a count of 2 or more makes later rows
     * at that pair skip every lookup.
     */
    private static final HashMap<Pair<Double, Double>, Integer> coordinateFailureCounts = new HashMap<Pair<Double, Double>, Integer>();

    private final Object lock3 = new Object();

    /**
     * Set when no Geocoder could be built or when it reported its service unavailable. Once true,
     * the rest of the batch goes to the Google Maps web API instead. processBatch resets it.
     */
    private boolean geocoderUnavailable = false;
    /**
     * Set once any row queues a media row update, so processBatch sends a single change
     * notification for the whole batch.
     */
    private boolean hasUpdates = false;

    /**
     * Addresses keyed by encoded location, such as en_US:37.42:-122.09. This class never clears
     * it, so rows with the same locale and the same 0.01-degree cell share one lookup, even across
     * batches of one instance.
     */
    private final HashMap<String, Address> addressCache = new HashMap<String, Address>();

    /**
     * Media type of the first batch item. It chooses the platform media URI and the analytics
     * codes.
     */
    private int mediaType = 0;
    /**
     * Addresses obtained from the media DB or the Geocoder during this batch. onBatchComplete
     * inserts them into the GeoLocation table and then clears the list.
     */
    private final ArrayList<GeolocationData> pendingLocations = new ArrayList<GeolocationData>();
    /**
     * Reused for every row and cleared before each row's values are built. updateColumn compares
     * against it, so a field only counts as an update when it holds a non-blank value.
     */
    private final ContentValues pendingValues = new ContentValues();
    /**
     * Device default locale, read once per batch. It is part of the encoded location and of the
     * langagecode stored in the media DB. After a locale change, a row's stored encoding no longer
     * matches and its address is looked up again.
     */
    private Locale locale;

    private Geocoder geocoder;
    private ASPMediaStore.UriProvider uriProvider;
    private ASPMediaStore.JournalColumns journalColumns;

    /**
     * Builds locale:lat:lng with both coordinates floored to two decimals. For en_US with 37.4219,
     * -122.0841 the result is en_US:37.42:-122.09. A null locale is written as the text null.
     */
    public static String buildEncodedLocation(final Locale locale, final Double lat, final Double log) {
        return new StringBuilder()
                .append(locale == null ? "null" : locale.toString()).append(':')
                .append(roundToTwoDecimals(lat)).append(':')
                .append(roundToTwoDecimals(log))
                .toString();
    }

    /**
     * Keeps the locale part of an encoding and replaces the coordinate text with lat and lng
     * floored to three decimals. Returns null unless the old value splits on ':' into exactly
     * three non-empty parts. For en_US:37.42:-122.09 with 37.4219, -122.0841 the result is
     * en_US:37.421:-122.085.
     */
    public static String convertEncodingToThreeDecimals(String oldLocalEncoding, double lat, double lng) {

        String newLocaleEncoding = null;
        String[] oldEncodingParts = StringUtils.split(oldLocalEncoding, ':');
        if (oldEncodingParts != null && oldEncodingParts.length == 3) {
            newLocaleEncoding = oldEncodingParts[0]
                    + ":"
                    + roundToThreeDecimals(lat)
                    + ":"
                    + roundToThreeDecimals(lng);
        }

        return newLocaleEncoding;
    }

    /**
     * Works like convertEncodingToThreeDecimals but with two decimals. An input that does not
     * split into three parts, including null, is logged at trace level and yields null.
     */
    public static String convertEncodingToTwoDecimals(String oldLocalEncoding, double lat, double lng) {

        String newLocaleEncoding = null;
        String[] oldEncodingParts = StringUtils.split(oldLocalEncoding, ':');

        if (oldEncodingParts != null && oldEncodingParts.length == 3) {
            newLocaleEncoding = oldEncodingParts[0]
                    + ":"
                    + roundToTwoDecimals(lat)
                    + ":"
                    + roundToTwoDecimals(lng);
        } else {
            LOG.trace("::convertEncodingToDecimalPlaces() - Invalid format oldLocalEncoding:{}", oldLocalEncoding);
        }

        return newLocaleEncoding;
    }

    /**
     * Floors toward negative infinity instead of rounding: 1.2349 becomes 1.234 and -1.2341
     * becomes -1.235.
     */
    private static Double roundToThreeDecimals(final Double number) {

        double rounded = Math.floor(number * 1000) / 1000;
        return rounded;
    }

    /**
     * Floors toward negative infinity, so 37.4219 becomes 37.42 and -122.0841 becomes -122.09. The
     * 0.01-degree cells this creates decide which coordinates share an encoding.
     */
    private static Double roundToTwoDecimals(final Double number) {

        double rounded = Math.floor(number * 100) / 100;
        return rounded;
    }

    /**
     * Thrown inside buildOperationsWithAddresses to leave a row early. Its catch only logs a
     * warning, so the row gets no operations.
     */
    private static class ShortCircuitException extends Exception {
        private static final long serialVersionUID = 3618897490130152130L;

        ShortCircuitException(final String string) {
            super(string);
        }
    }

    public LocalMediaReverseGeolocationService() {
        super("LocalMediaReverseGeolocationService");
    }

    /**
     * Wakes any thread waiting on lock3 before the base class tears the service down.
     */
    @Override
    public void onDestroy() {
        synchronized (this.lock3) {
            this.lock3.notify();
        }
        super.onDestroy();
    }

    @Override
    protected final void processBatch(final ArrayList<BatchItem> batch) {

        // Without location permission, without a Geocoder or with an empty batch, the method
        // returns before querying and leaves the previous per-batch state untouched.
        if (!AspCommonUtils.isLocationPermissionAvailable()) {
            LOG.trace("processNextBatch : exit as isLocationPermissionAvailable is false");
            return;
        }
        // Priority 3 is below the normal 5. The change stays on the thread after this call
        // returns.
        Thread.currentThread().setPriority(3);

        if (!Geocoder.isPresent()) {
            return;
        }

        if (batch.size() == 0) {
            return;
        }

        // Cleared first so that a batch of an unsupported type stops at the null check below
        // instead of reusing the previous batch's URIs.
        uriProvider = null;
        journalColumns = null;

        // The first item's media type selects the URIs for the whole batch, so a batch is expected
        // to hold a single type. Any type other than image or video ends the batch.
        this.mediaType = batch.get(0).mediaType;
        switch (batch.get(0).mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                uriProvider = new ASPMediaStore.Images.Media();
                journalColumns = new ASPMediaStore.Images.Journal();
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                uriProvider = new ASPMediaStore.Video.Media();
                journalColumns = new ASPMediaStore.Video.Journal();
                break;
            default:
                break;
        }

        if (uriProvider == null) {
            return;
        }

        // The locale is read fresh here, so a changed device language shows up in this batch's
        // encodings.
        locale = Locale.getDefault();
        pendingValues.clear();
        hasUpdates = false;
        geocoder = Geocoder.isPresent() ? new Geocoder(getApplicationContext(), locale) : null;
        geocoderUnavailable = (geocoder == null);
        try {
            // Select files whose geolocation was never resolved or is older than ONE_DAY, ordered by latitude and longitude
            String where = "geo_loc_last_timestamp IS NULL OR geo_loc_last_timestamp<=?";
            // The cutoff is now minus one day. A row processed 23 hours ago is excluded, and one
            // processed 25 hours ago is included.
            queryAndApplyBatches(batch, uriProvider.instanceGetContentUri(), MEDIA_COLUMNS, where,
                    new String[]{Long.toString(System.currentTimeMillis() - ONE_DAY_MILLIS)}, "latitude,longitude");
            // buildOperationsWithAddresses sets hasUpdates when it queues a media row update.
            if (hasUpdates) {
                MediaImportNotifier mediaImportNotifier = ServiceRegistry
                        .getService(MediaImportNotifier.class);
                mediaImportNotifier.notifyChange();
            }
        } catch (Exception e) {
            LOG.error("Failed to process media batch.", e);
        }
    }

    /**
     * Handles one cursor row. It validates the coordinates and skips the row when its stored
     * encoding already matches. Otherwise it resolves an address through the lookup chain and,
     * when any address field is non-blank, appends an update of the media row and then one of its
     * journal entry to recordOperations.
     */
    @Override
    protected final void buildOperationsWithAddresses(final HashMap<String, Address> recordIdAddressMap, final ArrayList<ContentProviderOperation> recordOperations, final Cursor cursor) {

        if (waitTimeoutMillis > 0) {
            try {
                synchronized (this.lock3) {
                    this.lock3.wait(this.waitTimeoutMillis);
                }
            } catch (final InterruptedException e) {
                // ignore
            }
            if (isStopped()) {
                return;
            }
        }

        Address newAddr = null;
        String newEncodedValue = null;
        String oldEncodedValue = null;

        Cursor address = null;
        // 5000 lies outside both coordinate ranges, so a null latitude or longitude column fails
        // the range check below and the row is skipped.
        double lat = 5000.00;
        double lng = 5000.00;
        int _id = cursor.getInt(0);
        int validCoord = 1;
        try {
            if (!cursor.isNull(1)) {
                lat = cursor.getDouble(1);
            }
            if (!cursor.isNull(2)) {
                lng = cursor.getDouble(2);
            }

            // The source_media_id column. It keys the platform media DB lookup, the journal update
            // and recordIdAddressMap.
            String does_not_exist = cursor.getString(4);
            oldEncodedValue = cursor.getString(5);

            // Compute encoded value
            Pair<Double, Double> oldCoodRecord = new Pair<Double, Double>(lat, lng);
            // Rejects out-of-range values such as lat 91 or lng -181, and the pair 0,0. A pair
            // inside the ranges is still rejected when the Geocoder has answered empty for exactly
            // these coordinates at least twice.
            if (!(lng > 180 || lng < -180 || lat > 90 || lat < -90 || (lat == 0 && lng == 0))) {
                // Now check to see if the failure count of this coordinate exceed 2.
                Integer failureCount = coordinateFailureCounts.get(oldCoodRecord);
                LOG.trace("Enter ::isMapCoordinateValid() count:" + failureCount);
                if (failureCount != null && failureCount >= 2) {
                    validCoord = 0;
                }
            } else {
                validCoord = 0;
            }

            if (validCoord == 0) {
                throw new ShortCircuitException("_ID:" + _id + " Latitude and/or longitude are invalid. Lat:" + lat + " long:" + lng);
            }

            newEncodedValue = buildEncodedLocation(locale, lat, lng);

            LOG.trace("oldEncodedValue:{} newEncodedValue:{}", oldEncodedValue, newEncodedValue);
            // A row whose stored encoding equals the current one is skipped. A row is only
            // refreshed when its coordinates fall into another 0.01-degree cell or the locale
            // changes.
            if (newEncodedValue.equals(oldEncodedValue)) {
                throw new ShortCircuitException("No need to re-do reverse geolocation. Encoded values are the same:" + newEncodedValue);
            }

            // The encoding goes into the same values as the address fields, so it is only written
            // when at least one address field produces an update.
            pendingValues.clear();
            pendingValues.put("geo_loc_locale", newEncodedValue);

            // try to find the address from geocoder cache first
            boolean shouldCacheAddress = false;
            newAddr = addressCache.get(newEncodedValue);
            if (newAddr != null) {
                // address in geocoder cache found
                shouldCacheAddress = true;
                LOG.trace("Found matching record in memory for encoding:{}", newEncodedValue);
            } else {
                // No address in geocoder cache found. Try to find the address from the GeoLocation table
                address = this.getContentResolver().query(ASPMediaStore.GeoLocation.CONTENT_URI,
                        GEO_LOCATION_COLUMNS, "geo_loc_locale=?",
                        new String[]{newEncodedValue}, null);

                // When the GeoLocation table has the encoding, its first row becomes the address.
                // An empty result or a null cursor falls through to the media DB lookup.
                if (address != null) {
                    if (address.moveToFirst()) {
                        newAddr = new Address(locale);
                        newAddr.setCountryName(CursorUtils.getString(address, COLUMN_COUNTRY));
                        newAddr.setAdminArea(CursorUtils.getString(address, COLUMN_PROVINCE));
                        newAddr.setSubAdminArea(CursorUtils.getString(address, COLUMN_SUB_PROVINCE));
                        newAddr.setLocality(CursorUtils.getString(address, COLUMN_LOCALITY));
                        newAddr.setSubLocality(CursorUtils.getString(address, COLUMN_SUB_LOCALITY));
                        newAddr.setFeatureName(CursorUtils.getString(address, COLUMN_FEATURE));
                        newAddr.setThoroughfare(CursorUtils.getString(address, COLUMN_THOROUGHFARE));
                        newAddr.setSubThoroughfare(CursorUtils.getString(address, COLUMN_SUB_THOROUGHFARE));
                        newAddr.setPremises(CursorUtils.getString(address, COLUMN_PREMISES));

                        shouldCacheAddress = true;
                        LOG.trace("Found matching record in DB for encoding:{}", newEncodedValue);
                    }
                    address.close();
                    address = null;
                }

                if (newAddr == null) {

                    // A hit here is queued for the GeoLocation table but not for
                    // recordIdAddressMap, because the platform media row already holds this
                    // address.
                    newAddr = getAddressFromMediaDb(this.mediaType, does_not_exist);
                    if (newAddr != null) {
                        GeolocationData pendingLocation = new GeolocationData(lat, lng, newEncodedValue, newAddr);
                        this.pendingLocations.add(pendingLocation);

                        shouldCacheAddress = false;
                    } else {


                        // No address found in address cache, geolocation table or media DB.
                        // Do far call using Geocoder
                        shouldCacheAddress = true;

                    }
                }
            }

            // A non-null newAddr from any local source skips both remote calls below.
            List<Address> addressList = null;
            if (newAddr != null) {
                addressList = new ArrayList<Address>(1);
                addressList.add(newAddr);
            }

            if (addressList == null && !this.geocoderUnavailable) {
                // if the address can't be resolved by geocoder cache nor by the local tables,
                // then we have to resort to reverse-geocoding through the Geocoder.

                LOG.trace("Doing far call using Geocoder for lat:{} long:{};", lat, lng);
                try {
                    logAnalyticsDataForGeocoderCall(this.mediaType);
                    // Asks for at most one result. An empty answer counts toward the coordinate's
                    // failure limit, and the row then gets no update, because the web API branch
                    // below runs only when addressList is null.
                    addressList = this.geocoder.getFromLocation(lat, lng, 1);
                    if (addressList == null || addressList.size() <= 0) {
                        LOG.trace("getFromLocation() returns no address for lat:{} long:{}", lat, lng);
                        handleEmptyAddressFromGeocoderAPI(_id, oldCoodRecord);
                        logAnalyticsDataForGeocoderCallReturnEmpty(this.mediaType);
                    } else {
                        newAddr = addressList.get(0);

                        GeolocationData pendingLocation = new GeolocationData(lat, lng, newEncodedValue, newAddr);
                        this.pendingLocations.add(pendingLocation);
                        logAnalyticsDataForGeocoderCallSuccess(this.mediaType);
                    }
                } catch (final IOException e) {
                    LOG.error("Exception : {}", e);
                    // Only an IOException whose message contains Service not Available switches
                    // the batch to the web API. Any other IOException, including one with a null
                    // message, is rethrown to the outer catch, which logs it and leaves the row
                    // without operations.
                    if (StringUtils.indexOf(e.getMessage(), "Service not Available") < 0) {
                        logAnalyticsDataForGeocoderCallExcOthers(this.mediaType);
                        throw e;
                    }
                    // the Geocoder service is gone, fall back to the Google Maps API
                    this.geocoderUnavailable = true;
                    logAnalyticsDataForGeocoderCallExcServiceNotAvail(this.mediaType);
                }
            }

            // Reached when there is no Geocoder or it reported itself unavailable. Results from
            // this path are cached and may go into recordIdAddressMap, but they are not added to
            // pendingLocations.
            if (addressList == null && this.geocoderUnavailable) {
                LOG.trace("Doing far call using Google Maps Api for lat:{} long{};", lat, lng);
                addressList = fetchAddressFromGoogleMaps(lat, lng, this.locale);
            }
            // Checked after the remote calls, so a destroyed service queues nothing for this row.
            if (isStopped()) {
                throw new ShortCircuitException("Service is destroyed. Bailing out.");
            }

            if (addressList != null && addressList.size() > 0) {
                // Got a location address,

                newAddr = addressList.get(0); // gets the first address in the list
                // After this, later rows with the same encoding stop at the in-memory lookup. As a
                // result, an encoding is normally queued for the GeoLocation table only once per
                // instance.
                this.addressCache.put(newEncodedValue, newAddr); // cache the result in the addressCache

                LOG.info("Geocoder location for ID:{}", _id);

                // At this point pendingValues holds only geo_loc_locale. updateColumn therefore
                // reports a change for every non-blank field and leaves blank fields out entirely.
                ContentValues values = this.pendingValues;
                boolean hadUpdates = false;
                hadUpdates |= updateColumn(COLUMN_COUNTRY, newAddr.getCountryName(), values);
                hadUpdates |= updateColumn(COLUMN_PROVINCE, newAddr.getAdminArea(), values);
                hadUpdates |= updateColumn(COLUMN_SUB_PROVINCE, newAddr.getSubAdminArea(), values);
                hadUpdates |= updateColumn(COLUMN_LOCALITY, newAddr.getLocality(), values);
                hadUpdates |= updateColumn(COLUMN_SUB_LOCALITY, newAddr.getSubLocality(), values);
                // When the feature name equals the sub-thoroughfare, for example both are 12, the
                // feature is left out so the number is not stored twice. Calling updateColumn with
                // null adds nothing here.
                if (ObjectUtils.equals(newAddr.getFeatureName(), newAddr.getSubThoroughfare())) {
                    hadUpdates |= updateColumn(COLUMN_FEATURE, null, values);
                } else {
                    hadUpdates |= updateColumn(COLUMN_FEATURE, newAddr.getFeatureName(), values);
                }
                hadUpdates |= updateColumn(COLUMN_THOROUGHFARE, newAddr.getThoroughfare(), values);
                hadUpdates |= updateColumn(COLUMN_SUB_THOROUGHFARE, newAddr.getSubThoroughfare(), values);
                hadUpdates |= updateColumn(COLUMN_PREMISES, newAddr.getPremises(), values);
                // When no field is non-blank, nothing is queued for this row, not even the new
                // geo_loc_locale.
                if (hadUpdates) {
                    ASPMediaStore.UriProvider uriProvider1 = this.uriProvider;
                    Uri uri = uriProvider1.instanceGetEntryUri(_id);
                    ContentProviderOperation operation = ContentProviderOperation.newUpdate(uri)
                            .withValues(values)
                            .build();
                    recordOperations.add(operation);

                    // Need to update journal too
                    ASPMediaStore.JournalColumns journalInfo = this.journalColumns;
                    // The journal update is keyed by source media id and follows the media row
                    // update in recordOperations.
                    operation = JournalHelper.createUpdateOperation(journalInfo,
                            does_not_exist);
                    recordOperations.add(operation);

                    this.hasUpdates = true;
                    // Only addresses that did not come from the platform media DB are put in the
                    // map for writing back there.
                    if (shouldCacheAddress) {
                        recordIdAddressMap.put(does_not_exist, newAddr);
                    }
                }
            }

        } catch (final ShortCircuitException e) {
            LOG.warn(e.getMessage());
        } catch (final IOException e) {
            // The method returns normally after this, leaving the row without operations.
            LOG.error("Failed to get geo-location for file id: " + _id, e);
        } finally {
            // Closes the GeoLocation cursor if an exception left it open. The normal path has
            // already closed it and set it to null.
            if (address != null) {
                address.close();
            }
        }
    }

    /**
     * Counts one Geocoder call for an image or a video. Other media types log nothing. The four
     * methods below follow the same pattern for the empty, success, other-exception and
     * service-unavailable outcomes.
     */
    private void logAnalyticsDataForGeocoderCall(final int mediaType) {
        LOG.trace("Enter ::logAnalyticsDataForGeocoderCall mediaType:{}", mediaType);
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                AnalyticsLogger.log(getApplicationContext(),
                        AnalyticsLogger.AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS,
                        AnalyticsLogger.AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO);
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                AnalyticsLogger.log(getApplicationContext(),
                        AnalyticsLogger.AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS,
                        AnalyticsLogger.AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO);
                break;
            default:
                break;
        }
    }

    /**
     * Logged after getFromLocation returns null or an empty list.
     */
    private void logAnalyticsDataForGeocoderCallReturnEmpty(final int mediaType) {
        LOG.trace("Enter ::logAnalyticsDataForGeocoderCallReturnEmpty mediaType:{}", mediaType);
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                AnalyticsLogger.log(getApplicationContext(),
                        AnalyticsLogger.AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS,
                        AnalyticsLogger.AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO_RETURN_EMPTY);
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                AnalyticsLogger.log(getApplicationContext(),
                        AnalyticsLogger.AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS,
                        AnalyticsLogger.AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO_RETURN_EMPTY);
                break;
            default:
                break;
        }
    }

    /**
     * Logged when the Geocoder supplied an address, after that address was queued for the
     * GeoLocation table.
     */
    private void logAnalyticsDataForGeocoderCallSuccess(final int mediaType) {
        LOG.trace("Enter ::logAnalyticsDataForGeocoderCallSuccess mediaType:{}", mediaType);
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                AnalyticsLogger.log(getApplicationContext(),
                        AnalyticsLogger.AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS,
                        AnalyticsLogger.AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO_RETURN_SUCCESS);
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                AnalyticsLogger.log(getApplicationContext(),
                        AnalyticsLogger.AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS,
                        AnalyticsLogger.AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO_RETURN_SUCCESS);
                break;
            default:
                break;
        }
    }

    /**
     * Logged just before an IOException other than service-unavailable is rethrown.
     */
    private void logAnalyticsDataForGeocoderCallExcOthers(final int mediaType) {
        LOG.trace("Enter ::logAnalyticsDataForGeocoderCallExcOthers mediaType:{}", mediaType);
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                AnalyticsLogger.log(getApplicationContext(),
                        AnalyticsLogger.AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS,
                        AnalyticsLogger.AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO_EXC_OTHERS);
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                AnalyticsLogger.log(getApplicationContext(),
                        AnalyticsLogger.AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS,
                        AnalyticsLogger.AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO_EXC_OTHERS);
                break;
            default:
                break;
        }
    }

    /**
     * Logged after geocoderUnavailable has been set because the Geocoder reported its service
     * unavailable.
     */
    private void logAnalyticsDataForGeocoderCallExcServiceNotAvail(final int mediaType) {
        LOG.trace("Enter ::logAnalyticsDataForGeocoderCallExcServiceNotAvail mediaType:{}", mediaType);
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                AnalyticsLogger.log(getApplicationContext(),
                        AnalyticsLogger.AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS,
                        AnalyticsLogger.AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO_EXC_SERVICE_NOT_AVAIL);
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                AnalyticsLogger.log(getApplicationContext(),
                        AnalyticsLogger.AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS,
                        AnalyticsLogger.AnalyticsItemCode.NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO_EXC_SERVICE_NOT_AVAIL);
                break;
            default:
                break;
        }
    }

    /**
     * Save the new locations to the reverse geocoder table
     */
    @Override
    protected final void onBatchComplete(final ContentResolver contentResolver) throws RemoteException, OperationApplicationException {

        LOG.trace("Enter ::postProcessBatchByCursor()");

        // The finally block clears the queue even when applyBatch throws. A failed insert is
        // therefore not retried with the next batch's entries, and the exception still reaches the
        // caller.
        try {
            if (!this.pendingLocations.isEmpty()) {
                updateGeoLocationTableWithLocation(this.pendingLocations, contentResolver);
            }
        } finally {
            pendingLocations.clear();
        }

    }

    /**
     * Builds one insert per queued address and applies them all in a single applyBatch call. Each
     * insert carries the coordinates, the encoding and the address fields.
     */
    private void updateGeoLocationTableWithLocation(final ArrayList<GeolocationData> geoLocations, final ContentResolver contentResolver) throws RemoteException,
            OperationApplicationException {
        LOG.trace("Enter ::updateGeoLocationTableWithLocation() - geoLocations size:{}", geoLocations.size());
        if (!geoLocations.isEmpty()) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(geoLocations.size());
            for (GeolocationData geoLocation : geoLocations) {
                ContentValues values = new ContentValues();
                updateContentValuesForGeoLocColumns(values, geoLocation.getAddress(), geoLocation.getLatitude(),
                        geoLocation.getLongitude(), geoLocation.getLocaleEncoding());
                operations.add(ContentProviderOperation.newInsert(ASPMediaStore.GeoLocation.CONTENT_URI)
                        .withValues(values).build());
            }
            if (operations.size() > 0) {
                LOG.trace("::updateGeoLocationTableWithLocation() - No of records:{}", operations.size());
                contentResolver.applyBatch("com.samsung.android.sdk.samsunglink.provider.SLinkMedia", operations);
                operations.clear();
            }
        }
    }

    /**
     * Stores the raw coordinates, not the floored ones, next to the encoding. Unlike the media row
     * update, the feature name is kept even when it equals the sub-thoroughfare. Blank fields are
     * left out of values.
     */
    private static void updateContentValuesForGeoLocColumns(final ContentValues values, final Address address, final double latitude,
            final double longitude, final String localeEncoding) {
        LOG.trace("Enter ::updateContentValuesForGeoLocColumns()");
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("geo_loc_locale", localeEncoding);
        updateColumn(COLUMN_COUNTRY, address.getCountryName(), values);
        updateColumn(COLUMN_PROVINCE, address.getAdminArea(), values);
        updateColumn(COLUMN_SUB_PROVINCE, address.getSubAdminArea(), values);
        updateColumn(COLUMN_LOCALITY, address.getLocality(), values);
        updateColumn(COLUMN_SUB_LOCALITY, address.getSubLocality(), values);
        updateColumn(COLUMN_FEATURE, address.getFeatureName(), values);
        updateColumn(COLUMN_THOROUGHFARE, address.getThoroughfare(), values);
        updateColumn(COLUMN_SUB_THOROUGHFARE, address.getSubThoroughfare(), values);
        updateColumn(COLUMN_PREMISES, address.getPremises(), values);
    }

    /**
     * Immutable record of one newly resolved address, with the unrounded coordinates and the
     * encoding it was looked up for. It stays in pendingLocations until onBatchComplete.
     */
    public final class GeolocationData {
        private final double latitude;
        private final double longitude;
        private final String localeEncoding;
        private final Address address;

        public GeolocationData(final double latitude, final double longitude, final String localeEncoding, final Address address) {
            LOG.trace("::GeolocationData()");
            this.latitude = latitude;
            this.longitude = longitude;
            this.localeEncoding = localeEncoding;
            this.address = address;
        }

        public final double getLatitude() {
            return this.latitude;
        }

        public final double getLongitude() {
            return this.longitude;
        }

        public final String getLocaleEncoding() {
            return this.localeEncoding;
        }

        public final Address getAddress() {
            return this.address;
        }
    }

    /**
     * Called after geocoder return empty Address and handles deactivating lat,log pair.
     */
    private void handleEmptyAddressFromGeocoderAPI(final int mediaId, final Pair<Double, Double> oldCoordinatePair) {
        // The first empty answer stores 1. The second raises the count to 2 and sets
        // geo_is_valid_map_coord to 0 on this Files row, after which the range check in
        // buildOperationsWithAddresses skips the pair. Counts are never lowered here.
        Integer count = coordinateFailureCounts.get(oldCoordinatePair);
        LOG.trace("::handleEmptyAddressFromGeocoderAPI() entryId:{} count:{}", mediaId, count);
        if (count == null) {
            coordinateFailureCounts.put(oldCoordinatePair, 1);
        } else if (count > 0) {
            Integer newCount = count + 1;
            coordinateFailureCounts.put(oldCoordinatePair, newCount);
            LOG.trace("::handleEmptyAddressFromGeocoderAPI() invalid coord for entry:{} newCount:{}", mediaId, newCount);
            ContentValues contentValues = new ContentValues();
            contentValues.put("geo_is_valid_map_coord", 0);

            getContentResolver().update(ASPMediaStore.Files.CONTENT_URI,
                    contentValues, "_id=?",
                    new String[]{
                            String.valueOf(mediaId)
                    });

        }
    }

    /**
     * Finds the platform media row whose _id equals sourceMediaId and whose stored address is in
     * the current locale, then parses the pipe-separated addr value that applyAddresses writes.
     */
    private Address getAddressFromMediaDb(final int mediaType, final String sourceMediaId) {

        Address newAddr = null;

        LOG.trace("Enter ::getAddressFromMediaDb() mediaType:{} sourceMediaId:{} ", mediaType, sourceMediaId);
        Uri mediaUri = null;
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            return newAddr; // Return null if media type is not image or video
        }

        String where = ADDRESS_COLUMNS[0] + " == ?"
                + " AND (" + ADDRESS_COLUMNS[1] + " IS NOT NULL" // address is set
                + " AND " + ADDRESS_COLUMNS[2] + " == ?)"; // same language

        String[] mediaArgs = new String[]{
                sourceMediaId,
                this.locale.toString()
        };
        LOG.debug("::getAddressFromMediaDb() target:{} where:{} whereArgs:{}", mediaUri, where, mediaArgs);
        Cursor cursor = null;
        try {
            // Any exception from the query leaves cursor null. The method then returns null and
            // the caller moves on to the Geocoder.
            cursor = this.getApplicationContext().getContentResolver().query(mediaUri, ADDRESS_COLUMNS, where, mediaArgs, null);
        } catch (Exception e) {
            // a failed query is treated as no address found
        }

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                String formattedAddress = CursorUtils.getString(cursor, ADDRESS_COLUMNS[1]);
                // split drops trailing empty strings. Because applyAddresses writes null for every
                // empty field, a value it wrote yields at least nine parts, for example
                // A|B|null|C|null|null|D|12|null.
                String[] addressParts = formattedAddress.split("\\|");
                LOG.debug("::getAddressFromMediaDb() formattedAddress:{} Address Parts:{}", formattedAddress, addressParts.length);
                // Fewer than nine parts, or a missing country in part 0, is treated as no address
                // found.
                if (addressParts.length < 9) {
                    LOG.error("::getAddressFromMediaDb() Invalid Address");
                    cursor.close();
                    return newAddr;
                }
                if (addressParts[0] == null || (addressParts[0].equalsIgnoreCase("null"))) {
                    LOG.error("::getAddressFromMediaDb() Invalid Address");
                    cursor.close();
                    return newAddr;
                }
                newAddr = new Address(this.locale);
                // The parts follow the order applyAddresses writes: country, admin area, sub admin
                // area, locality, sub locality, feature, thoroughfare, sub-thoroughfare, premises.
                // The text null is turned back into a real null.
                newAddr.setCountryName(nullStringToNull(addressParts[0]));
                newAddr.setAdminArea(nullStringToNull(addressParts[1]));
                newAddr.setSubAdminArea(nullStringToNull(addressParts[2]));
                newAddr.setLocality(nullStringToNull(addressParts[3]));
                newAddr.setSubLocality(nullStringToNull(addressParts[4]));
                newAddr.setFeatureName(nullStringToNull(addressParts[5]));
                newAddr.setThoroughfare(nullStringToNull(addressParts[6]));
                newAddr.setSubThoroughfare(nullStringToNull(addressParts[7]));
                newAddr.setPremises(nullStringToNull(addressParts[8]));

                LOG.debug(":: getAddressFromMediaDb() Found matching record in Media DB for sourceMediaId:{} address:{}", sourceMediaId, newAddr.toString());
            }
            cursor.close();
        }
        return newAddr;
    }

    /**
     * Inverse of nullIfEmpty for a single field. Only the exact lower-case text null is mapped to
     * null.
     */
    private static String nullStringToNull(final String in) {
        return "null".equals(in) ? null : in;
    }

    /**
     * Writes each address to the platform media row named by its key, as a nine-field
     * pipe-separated addr plus the current locale in langagecode. All updates are applied in one
     * batch, then one notification lists the updated ids.
     */
    @Override
    protected final void applyAddresses(final HashMap<String, Address> recordIdAddressMap, final ContentResolver cr) throws RemoteException,
            OperationApplicationException {

        LOG.trace("Enter ::updateMediaDbRecordWithLocation - recordIdAddressMap Size:{} MediaType:{}", recordIdAddressMap.size(), this.mediaType);
        if (!recordIdAddressMap.isEmpty()) {

            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(recordIdAddressMap.size());

            ArrayList<Integer> givenArrayList = new ArrayList<Integer>();
            Uri uri = null;
            ContentValues values;
            // loop through the recordIdAddressMap, for each record update the corresponding media record with the record in recordIdAddressMap
            for (Map.Entry<String, Address> entry : recordIdAddressMap.entrySet()) {
                values = new ContentValues();

                // Get the address object
                Address address = entry.getValue();

                // Update the address field, languagecode

                StringBuilder formattedAddress = new StringBuilder();
                formattedAddress.append(nullIfEmpty(address.getCountryName())).append("|");
                formattedAddress.append(nullIfEmpty(address.getAdminArea())).append("|");
                formattedAddress.append(nullIfEmpty(address.getSubAdminArea())).append("|");
                formattedAddress.append(nullIfEmpty(address.getLocality())).append("|");
                formattedAddress.append(nullIfEmpty(address.getSubLocality())).append("|");
                formattedAddress.append(nullIfEmpty(address.getFeatureName())).append("|");
                formattedAddress.append(nullIfEmpty(address.getThoroughfare())).append("|");
                formattedAddress.append(nullIfEmpty(address.getSubThoroughfare())).append("|");
                formattedAddress.append(nullIfEmpty(address.getPremises()));

                LOG.trace("getFormattedAddress() Formatted Address:{}", formattedAddress.toString());

                // On fresh values, updateColumn puts both columns. The addr string is never blank,
                // because empty fields become the text null.
                updateColumn("addr", formattedAddress.toString(), values);
                updateColumn("langagecode", locale.toString(), values);

                // mediaType is fixed for the batch, so every entry takes the same branch. An
                // unsupported type returns before anything is applied.
                if (this.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(entry.getKey()).build();
                    givenArrayList.add(Integer.valueOf(entry.getKey()));
                } else if (this.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(entry.getKey()).build();
                    givenArrayList.add(Integer.valueOf(entry.getKey()));
                } else {
                    return; // unsupported media type
                }

                LOG.debug("::updateMediaDbRecordWithLocation() MediaType:{} URI:{} contentValues:{}", this.mediaType, uri, values);

                ContentProviderOperation operation = ContentProviderOperation.newUpdate(uri).withValues(values).build();
                operations.add(operation);
            }
            // All updates go to the platform media authority in one applyBatch call. The ids for
            // the notification are collected as integers parsed from the string keys.
            if (operations.size() > 0) {
                cr.applyBatch("media", operations);
                // Clear the operations as its passed to the function
                operations.clear();
            }
            // Sends the images or video collection URI together with all updated ids, in one call
            // after the batch has been applied.
            if (!givenArrayList.isEmpty()) {
                Uri notifyUri = null;
                if (this.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                    notifyUri = Uri.parse("content://media/external/images/media");
                } else if (this.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    notifyUri = Uri.parse("content://media/external/video/media");
                } else {
                    return; // unsupported media type
                }
                AspCommonUtils.notifySFinderMediaLocation(notifyUri, givenArrayList);
            }
        }

    }

    /**
     * Writes the text null for a missing or empty field, so each of the nine pipe-separated slots
     * is non-empty and survives the split in getAddressFromMediaDb. Whitespace-only values pass
     * through unchanged.
     */
    private static String nullIfEmpty(final String value) {
        return (value == null || value.isEmpty()) ? "null" : value;
    }

    /**
     * Trims the value, turning a blank one into null, and puts it only when it differs from what
     * values already holds for the column. Returns whether it put. With the column absent, ' Main
     * St ' puts Main St and returns true, while '  ' compares null with null and returns false.
     */
    private static boolean updateColumn(final String column, final String newValue, final ContentValues values) {
        boolean updated = false;
        String normalValue = StringUtils.trimToNull(newValue);
        if (!ObjectUtils.equals(normalValue, values.getAsString(column))) {
            values.put(column, normalValue);
            updated = true;
        }
        return updated;
    }

    /**
     * Reverse-geocodes the coordinates through the Google Maps web API.
     */
    private static List<Address> fetchAddressFromGoogleMaps(final double latitude, final double longitude, final Locale locale) throws IOException {
        // Builds the Google API request URI

        List<Address> addressList = null;

        // Coordinates are sent unrounded, and the language is the locale's toString, such as
        // en_US.
        final String requestUri = "https://maps.googleapis.com/maps/api/geocode/json?"
                + "latlng=" + latitude + "," + longitude + "&sensor=true" + "&language=" + locale.toString();
        // Prepare an HTTP get request and feed it to the HTTP client
        final HttpGet request = new HttpGet(requestUri);
        final HttpClient client = new DefaultHttpClient();
        // A new client is created for each call. Any status other than 200 becomes an IOException,
        // which ends the row in buildOperationsWithAddresses.
        final HttpResponse result = client.execute(request);
        final int statusCode = result.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            throw new IOException("Result status code is:" + result.getStatusLine());
        }
        // Unwrap the result as JSON data string.
        final String jsonString = EntityUtils.toString(result.getEntity(), HTTP.UTF_8);

        // Parse the JSON data to extract the location.
        JSONObject json;
        try {
            json = new JSONObject(jsonString);
            final String status = json.getString("status");
            // Any status other than OK, such as ZERO_RESULTS, and any parse failure also become
            // IOExceptions. An empty answer from this API therefore skips the row without counting
            // toward the coordinate's failure limit.
            if (!"OK".equals(status)) {
                throw new IOException("JSON result is invalid:" + status);
            }
        } catch (final JSONException e) {
            throw new IOException("Not valid JSON response.");
        }

        // Returns null when the results array is missing, and an empty list when no result has
        // address_components.
        final JSONArray results = json.optJSONArray("results");

        if (results != null) {

            addressList = new ArrayList<Address>(results.length());

            // Iterate through the json results

            for (int i = 0; i < results.length() && addressList.size() <= 0; i++) {
                final JSONObject result1 = results.optJSONObject(i);
                if (result1 != null) {
                    Address address = new Address(locale);

                    final JSONArray addressComps = result1.optJSONArray("address_components");
                    if (addressComps != null) {
                        parseAddressComponents(address, addressComps);
                        addressList.add(address);
                    }
                }
            }
        }

        return addressList;
    }

    private static void parseAddressComponents(final Address address, final JSONArray addressComps) {

        // bestIndexes holds, for each category in Address_Type_Lists, the position of the best
        // type seen so far. MAX_VALUE means none yet, so the first match in a category always
        // wins.
        final int[] bestIndexes = new int[Address_Type_Lists.length];
        // Inititialize - min
        for (int i = 0; i < Address_Type_Lists.length; i++) {
            bestIndexes[i] = Integer.MAX_VALUE;
        }

        for (int i = 0; i < addressComps.length(); i++) {
            JSONObject addrObj = addressComps.optJSONObject(i);
            if (addrObj != null) {

                // long_name is preferred, and short_name is used only when long_name is missing or
                // empty. Components with neither are ignored.
                String addrVal = addrObj.optString("long_name");
                if (StringUtils.isEmpty(addrVal)) {
                    addrVal = addrObj.optString("short_name");
                }

                if (StringUtils.isNotEmpty(addrVal)) {
                    // Each entry of a types array is tried in turn. A plain string value is
                    // handled as a single type.
                    final JSONArray jsonArray = addrObj.optJSONArray("types");
                    if (jsonArray != null) {
                        for (int j = 0; j < jsonArray.length(); j++) {
                            String addrType = jsonArray.optString(j);
                            assignAddressComponent(address, bestIndexes, addrVal, addrType);
                        }
                    } else {
                        String addrType = addrObj.optString("types");
                        assignAddressComponent(address, bestIndexes, addrVal, addrType);
                    }
                }
            }
        }

    }

    /**
     * Within a category, a type earlier in its list beats a later one, and an equal position lets
     * a later component overwrite. For example, sublocality_level_2 (position 2) is replaced by a
     * later sublocality (0) but not by neighborhood (6). One type can fill several categories:
     * street_number sets both sub-thoroughfare and premises.
     */
    private static void assignAddressComponent(final Address address, final int[] bestIndexes, final String addrVal, final String addrType) {

        if (!StringUtils.isEmpty(addrType)) {
            for (int j = 0; j < Address_Type_Lists.length; j++) {
                final int position = ArrayUtils.indexOf(Address_Type_Lists[j], addrType);
                if (position >= 0 && position <= bestIndexes[j]) {
                    bestIndexes[j] = position;

                    // The case numbers follow the order of Address_Type_Lists, so that array and
                    // these cases must be reordered together.
                    switch (j) {
                        case 0:
                            address.setCountryName(addrVal);
                            break;
                        case 1:
                            address.setAdminArea(addrVal);
                            break;
                        case 2:
                            address.setSubAdminArea(addrVal);
                            break;
                        case 3:
                            address.setLocality(addrVal);
                            break;
                        case 4:
                            address.setSubLocality(addrVal);
                            break;
                        case 5:
                            address.setThoroughfare(addrVal);
                            break;
                        case 6:
                            address.setSubThoroughfare(addrVal);
                            break;
                        case 7:
                            address.setPostalCode(addrVal);
                            break;
                        case 8:
                            address.setPremises(addrVal);
                            break;
                        case 9:
                            address.setFeatureName(addrVal);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each array lists the component types for one Address field, from most to least preferred. A
     * type's position in its array is the rank used by assignAddressComponent.
     */
    private static final String[] COUNTRY_TYPES = new String[]{
            "country"
    };
    private static final String[] ADMIN_AREA_1_TYPES = new String[]{
            "administrative_area_level_1"
    };
    private static final String[] ADMIN_AREA_2_TYPES = new String[]{
            "administrative_area_level_2"
    };
    private static final String[] LOCALITY_TYPES = new String[]{
            "locality"
    };
    private static final String[] SUBLOCALITY_TYPES = new String[]{
            "sublocality",
            "sublocality_level_1",
            "sublocality_level_2",
            "sublocality_level_3",
            "sublocality_level_4",
            "sublocality_level_5",
            "neighborhood",
            "administrative_area_level_3"
    };
    private static final String[] THOROUGHFARE_TYPES = new String[]{
            "route",
            "street_address",
            "intersection"
    };
    private static final String[] SUB_THOROUGHFARE_TYPES = new String[]{
            "street_number",
            "premises",
            "post_box"
    };
    private static final String[] POSTAL_CODE_TYPES = new String[]{
            "postal_code"
    };
    /**
     * establishment and street_number rank last here, so they fill premises only when nothing
     * earlier in this list has matched.
     */
    private static final String[] PREMISES_TYPES = new String[]{
            "premises",
            "colloquial_area",
            "natural_feature",
            "point_of_interest",
            "airport",
            "park",
            "establishment",
            "street_number"
    };
    private static final String[] FEATURE_TYPES = new String[]{
            "colloquial_area",
            "natural_feature",
            "point_of_interest",
            "airport",
            "park",
            "establishment"
    };

    /**
     * The index of each array here is both its case number in assignAddressComponent's switch and
     * its slot in bestIndexes.
     */
    private static final String[][] Address_Type_Lists = new String[][]{
            COUNTRY_TYPES,
            ADMIN_AREA_1_TYPES,
            ADMIN_AREA_2_TYPES,
            LOCALITY_TYPES,
            SUBLOCALITY_TYPES,
            THOROUGHFARE_TYPES,
            SUB_THOROUGHFARE_TYPES,
            POSTAL_CODE_TYPES,
            PREMISES_TYPES,
            FEATURE_TYPES,

    };

}
