/*
 * Callback contract for reacting to a back press, visible only within this package.
 */
package com.obririo.hashmaps.control;

interface OnBackPressedListener {
    void onBackPressed();
}
