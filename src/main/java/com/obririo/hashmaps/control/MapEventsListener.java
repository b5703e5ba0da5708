package com.obririo.hashmaps.control;

import com.obririo.hashmaps.model.HashTag;
import com.microsoft.bing.maps.Location;

/**
 * Implemented by the map's host to receive map and pin events. onMapChange fires both when a view
 * change starts and when it ends.
 */
public interface MapEventsListener {
    /** Called when the map finishes loading */
    void onMapReady();

    /**
     * Called when a map view change starts or ends.
     * @param started true, if a map view change has started; false if it has ended.
     */
    void onMapChange(boolean started);

    /** Called when the user drags the map */
    void onMapDrag();

    /** Called when any pins are added, deleted, or updated on the map */
    void onPinsAdded();

    /** Called when a tag has been tapped on the map */
    void onTagTap(HashTag tag);

    /** Called when the user long taps on the map */
    void onMapTapnHold(Location l);

    /** Called when the user taps on the map */
    void onMapTap(Location l);
}
