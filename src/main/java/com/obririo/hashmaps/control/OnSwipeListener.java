/*
 * Callback contract that receives one call per detected right or left swipe.
 */
package com.obririo.hashmaps.control;

public interface OnSwipeListener {
    public void onSwipeRight();
    public void onSwipeLeft();
}
