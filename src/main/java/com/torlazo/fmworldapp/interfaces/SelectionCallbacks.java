/*
 * Reports a selected position, either for a language or for a bundle.
 */
package com.torlazo.fmworldapp.interfaces;

public interface SelectionCallbacks {
    void onLanguageSelected(int position);
    void onBundleSelected(int position);
}
