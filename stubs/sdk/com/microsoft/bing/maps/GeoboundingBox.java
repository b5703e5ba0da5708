// Stand-in for the Bing Maps SDK's GeoboundingBox value type (com.microsoft.bing.maps).
package com.microsoft.bing.maps;

/**
 * A box given by its north-west and south-east corners; callers read the four edges directly.
 */
public class GeoboundingBox {
    public double north;
    public double west;
    public double south;
    public double east;

    public GeoboundingBox(Location northWest, Location southEast) {
        north = northWest.getLatitudeInDegrees();
        west = northWest.getLongitudeInDegrees();
        south = southEast.getLatitudeInDegrees();
        east = southEast.getLongitudeInDegrees();
    }
}
