/* Stand-in for com.roughike:bottom-bar's OnTabReselectListener (library not served). */
package com.roughike.bottombar;

public interface OnTabReselectListener {
    void onTabReSelected(int tabId);
}
