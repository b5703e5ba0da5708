/*
 * Callback receiving a new keyboard height together with an orientation value.
 */
package com.obririo.hashmaps.helper;

public interface KeyboardHeightObserver {
    void onKeyboardHeightChanged(int keyboardHeight, int orientation);
}
