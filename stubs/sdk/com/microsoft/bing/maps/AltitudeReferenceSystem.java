// Stand-in for the Bing Maps SDK's AltitudeReferenceSystem (com.microsoft.bing.maps).
package com.microsoft.bing.maps;

public enum AltitudeReferenceSystem {
    SURFACE
}
