/*
 * Reverse-geocodes a Location into city, province and a one-line address with Android's Geocoder,
 * caching the last result in static fields shared by every caller. decode either replays the cache
 * to the listener when the new location is under 2000 metres from the cached one, or starts a new
 * thread that runs three separate lookups, stores them and calls the listener from that thread.
 * The static getters read the cache and return an empty string where a value is missing.
 */
package com.torlazo.fmworldapp.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.jalvibex.library.util.StringUtils;

import java.util.List;
import java.util.Locale;

public abstract class AddressDecoder {

    /**
     * Cache shared by all callers; loc is the position the three strings were decoded from.
     */
    private static Location loc;
    private static String city;
    private static String province;
    private static String address;

    /**
     * Callbacks default to no-ops, so a caller overrides only the ones it needs.
     */
    abstract public class AddressDecoderListener {

        public void onCityName(String city) {}
        public void onProvinceName(String province) {}
        public void onCompleteAddress(String address) {}

        public void onError(String errorMessage) {}
    }

    public static String getCity() {
        // Null and empty both map to "", so callers never get null here.
        return StringUtils.isEmpty(city) ? "" : city;
    }

    public static String getProvince() {
        return StringUtils.isEmpty(province) ? "" : province;
    }

    public static String getAddress() {
        return StringUtils.isEmpty(address) ? "" : address;
    }

    public static void decode(Context context, Location location) {
        // Without a listener the cache check below cannot pass, so this always starts a new lookup
        // that refreshes the static fields.
        decode(context, location, null);
    }

    public static void decode(Context context, Location location, AddressDecoderListener listener) {

        // Reuse the cached result when the new location is close to the last decoded one
        if (location != null && loc != null && location.distanceTo(loc) < 2000)
            if (!StringUtils.isEmpty(city) && !StringUtils.isEmpty(province) && !StringUtils.isEmpty(address)
                    && listener != null) {
                // Cache hit: callbacks run synchronously on the caller's thread. Example: last
                // decode at point A, new fix 1500 m away with all three strings set takes this
                // path; 2500 m away, or any string empty, falls through to a new lookup.
                listener.onCityName(city);
                listener.onProvinceName(province);
                listener.onCompleteAddress(address);
                return;
            }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null location is reported through onError on the worker thread, not thrown to
                // the caller.
                if (location == null) {
                    if (listener != null)
                        listener.onError("Location must not be null");
                    return;
                }
                // loc changes before the lookups finish and the fields are written one after
                // another, so getters called meanwhile may see a mix of old and new values.
                loc = location;
                city = AddressDecoder.getCityFromLocation(context, location);
                province = AddressDecoder.getProvinceFromLocation(context, location);
                address = AddressDecoder.getCompleteAddressString(context, location);

                if(listener == null)
                    return;

                // These run on the worker thread, so a listener that updates views must move back
                // to the main thread itself.
                listener.onCityName(city);
                listener.onProvinceName(province);
                listener.onCompleteAddress(address);
            }
        }).start();
    }

    public static String getCompleteAddressString(Context context, Location location) {
        String strAdd = null;

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null) {
                // Only the first match is used; an empty list makes get(0) throw, which the catch
                // turns into a null result.
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                // Each line gets a newline, then every newline becomes a space: lines "A" and "B"
                // give "A B " with a trailing space.
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                strAdd = strReturnedAddress.toString();
                strAdd = strAdd.replaceAll("\n", " ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strAdd;
    }

    public static String getCityFromLocation(Context context, Location location) {

        String city = "";

        try {
            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = gcd.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);

            // Returns "" for no match, null when the lookup throws, and otherwise the locality,
            // which may itself be null.
            if (addresses.size() > 0) {
                city = addresses.get(0).getLocality();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return city;
    }

    public static String getProvinceFromLocation(Context context, Location location) {
        String province = "";

        try {
            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = gcd.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);

            if (addresses.size() > 0) {
                // Province comes from the first match's sub-admin area, with the same empty and
                // null results as getCityFromLocation.
                province = addresses.get(0).getSubAdminArea();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return province;
    }
}
