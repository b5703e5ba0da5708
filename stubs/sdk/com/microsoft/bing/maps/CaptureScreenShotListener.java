// Stand-in for the Bing Maps SDK's CaptureScreenShotListener (com.microsoft.bing.maps).
package com.microsoft.bing.maps;

import android.graphics.Bitmap;

public interface CaptureScreenShotListener {
    /**
     * @param screenshot the captured map, or null when the capture failed
     */
    void onCaptureScreenShot(Bitmap screenshot);
}
