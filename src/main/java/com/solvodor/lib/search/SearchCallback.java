/*
 * Receives DeviceSearcher's result on its worker thread: either a first hit or a timeout.
 */
package com.solvodor.lib.search;

public interface SearchCallback {
    public void onFound(ApResult apResult);

    public void onTimeout();
}
