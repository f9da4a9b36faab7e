/*
 * Callback that receives a cache entry's key and its new CacheStatus.
 */
package com.mivorio.dev710560.app829175;

import com.mivorio.dev710560.app829175.CacheItem.CacheStatus;

public interface StatusListener {
    void onStatusChange(String key, CacheStatus status);
}
