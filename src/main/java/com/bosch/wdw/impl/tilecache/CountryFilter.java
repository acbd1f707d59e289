/*
 * Keeps only the geofences whose country code matches one of a fixed set of allowed codes. The
 * comparison ignores case, so "de" and "DE" match.
 */
package com.bosch.wdw.impl.tilecache;

import com.bosch.wdw.impl.geofence.Geofence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class CountryFilter {
  private final CountryCodeList codes = new CountryCodeList();

  CountryFilter(String[] codes) {
    this.codes.addAll(Arrays.asList(codes));
  }

  final List<Geofence> filter(List<Geofence> toFilter) {
    List<Geofence> filtered = new LinkedList<Geofence>();
    for (Geofence geofence : toFilter) {
      if (codes.contains(geofence.getCountryCode())) {
        filtered.add(geofence);
      }
    }

    return filtered;
  }

  /**
   * contains casts its argument to String and compares it, ignoring case, with each entry in turn.
   * A non-String argument throws ClassCastException.
   */
  public static final class CountryCodeList extends ArrayList<String> {
    @Override
    public final boolean contains(Object countryCode) {
      String cc = (String) countryCode;
      for (String code : this) {
        if (cc.equalsIgnoreCase(code)) {
          return true;
        }
      }
      return false;
    }
  }
}
