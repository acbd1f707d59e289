/* Stand-in for com.roughike:bottom-bar's OnTabSelectListener (library not served). */
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
