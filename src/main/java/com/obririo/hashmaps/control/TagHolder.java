/*
 * Callbacks a tag view offers so helpers can refresh its save and visit state and overlays.
 */
package com.obririo.hashmaps.control;

public interface TagHolder {
    void setSave();
    void setVisit();
    void showBeenThereOverlay();
    void hideBeenThereOverlay();
    void onCommentAdded();
    void onUnvisited();
    void showTextBar();
    void hideTextBar();
}
