/*
 * Keeps one GeofenceManager filled with the geofences of the map tiles around the current
 * location. Each update compares the tiles needed now with those loaded before. It loads the new
 * tiles from "tiles/<name>.json", filters them by allowed country and labels each geofence with
 * its tile name. It then removes, by that label, the geofences of tiles no longer needed. The same
 * manager, taken from the TileIndex, is returned on every call.
 */
package com.bosch.wdw.impl.tilecache;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.bosch.wdw.impl.geofence.Filter;
import com.bosch.wdw.impl.geofence.Geofence;
import com.bosch.wdw.impl.geofence.GeofenceLoader;
import com.bosch.wdw.impl.geofence.GeofenceManager;
import com.bosch.wdw.impl.log.SdkLogger;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class TileCache {
    private static final String tag = TileCache.class.getSimpleName();
    private static final SdkLogger logger = SdkLogger.getInstance();

    private final TileIndex tileIndex = new TileIndex();
    private final Context context;
    private final GeofenceLoader loader = new GeofenceLoader();
    /**
     * Names of tiles counted as loaded. They are added before loading, so a tile whose file fails
     * to load still counts and is not tried again until it leaves the set and re-enters it.
     */
    private final Set<String> loadedTiles = new HashSet<String>();
    private final CountryFilter countryFilter;
    private final GeofenceManager manager = tileIndex.getManager();

    public TileCache(Context applicationContext, final String[] allowedCountryCodes) {
        this.context = applicationContext;
        this.countryFilter = new CountryFilter(allowedCountryCodes);
    }

    public final synchronized GeofenceManager update(final Location location) {
        Set<String> accessTiles = TileIndex.tilesFor(location);
        Set<String> toLoad = new HashSet<String>(accessTiles);
        // Example: needed {A,B} and loaded {B,C} give toLoad {A} and toUnload {C}. A null location
        // needs no tiles, so every loaded tile is unloaded.
        toLoad.removeAll(loadedTiles);

        Set<String> toUnload = new HashSet<String>(loadedTiles);
        toUnload.removeAll(accessTiles);

        // The level check avoids building the message string when INFO is not logged.
        if (logger.getLevel() <= Log.INFO) {
            logger.info(TileCache.tag,
                    accessTiles + " = " + loadedTiles + " + " + toLoad + " - " + toUnload);
        }

        loadedTiles.addAll(toLoad);
        loadedTiles.removeAll(toUnload);

        // When the tile set is unchanged, the method returns at once and skips loading and the
        // element count.
        if (toLoad.isEmpty() && toUnload.isEmpty()) {
            return manager;
        }

        long start = System.currentTimeMillis();

        for (String tileName : toLoad) {
            try {
                String path = String.format("tiles/%s.json", tileName);
                List<Geofence> list = this.loader.loadGeofences(path, context);
                list = countryFilter.filter(list);
                for (Geofence geofence : list) {
                    // TileRemovalFilter matches this label later, so unloading depends on it.
                    geofence.setLabel(tileName);
                }
                manager.load(list);
            } catch (IOException e) {
                logger.info(TileCache.tag, "Tried to load empty file " + tileName);
            } catch (JSONException e) {
                logger.errorWithCause(TileCache.tag, "Failed to read file " + tileName, e);
            }
        }

        for (String tileName : toUnload) {
            manager.removeRegions(new TileRemovalFilter(tileName));
        }

        int numberOfElements = manager.getAllRegions().size();
        if (numberOfElements == 0) {
            logger.warn(TileCache.tag, "No elements loaded!");
        }

        if (logger.getLevel() <= Log.INFO) {
            logger.info(TileCache.tag, "Elements in memory: " + numberOfElements);
            logger.info(TileCache.tag, "Update took " + (System.currentTimeMillis() - start) + " ms");
        }

        return manager;
    }

    private static final class TileRemovalFilter extends Filter<Geofence> {
        private final String tile;

        @Override
        public final boolean accept(Geofence geofence) {
            return tile.equals(geofence.getLabel());
        }

        public TileRemovalFilter(String tileName) {
            this.tile = tileName;
        }
    }
}
