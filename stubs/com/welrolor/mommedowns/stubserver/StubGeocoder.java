// Stand-in for Google's Geocoding web service (/maps/api/geocode/json), served by the stub server: it answers from the zip codes and locations of the products posted there; the key is not checked.
package com.welrolor.mommedowns.stubserver;

import com.welrolor.mommedowns.stubserver.StubApi.Product;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.welrolor.mommedowns.stubserver.StubApi.map;

class StubGeocoder {

    static final String PATH = "/maps/api/geocode/json";

    /**
     * address=zip: the location of a product posted at that zip; latlng=lat,lng: the zip of the
     * nearest product that has a zip and a location. Status ZERO_RESULTS when none is found.
     */
    static Map<String, Object> answer(Collection<Product> products, Map<String, String> params) {
        List<Object> results = new ArrayList<>();
        String address = params.get("address");
        String[] latLng = params.containsKey("latlng") ? params.get("latlng").split(",") : new String[0];
        if (address != null) {
            for (Product p : products) {
                if (address.trim().equalsIgnoreCase(p.zipCode)) {
                    results.add(map("geometry", map("location", map("lat", p.latitude, "lng", p.longitude))));
                    break;
                }
            }
        } else if (latLng.length == 2) {
            double lat = StubApi.number(latLng[0], Double.NaN), lng = StubApi.number(latLng[1], Double.NaN);
            Product nearest = null;
            double best = Double.POSITIVE_INFINITY;
            for (Product p : products) {
                if (p.zipCode == null || p.zipCode.trim().isEmpty() || (p.latitude == 0 && p.longitude == 0)) continue;
                double miles = StubApi.miles(lat, lng, p.latitude, p.longitude);
                if (miles < best) {
                    best = miles;
                    nearest = p;
                }
            }
            if (nearest != null) {
                results.add(map("address_components", Collections.singletonList(map("long_name", nearest.zipCode,
                        "short_name", nearest.zipCode, "types", Collections.singletonList("postal_code")))));
            }
        }
        return map("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
    }
}
