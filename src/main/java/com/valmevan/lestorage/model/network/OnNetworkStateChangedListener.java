/*
 * Receives connectivity changes; isWifi can be true only when isAvailable is.
 */
package com.valmevan.lestorage.model.network;

public interface OnNetworkStateChangedListener {
    void onChanged(boolean isAvailable, boolean isWifi);
}
