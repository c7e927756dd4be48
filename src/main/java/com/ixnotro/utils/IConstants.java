/*
 * Shared constants: the prefix of a store URL and how long downloaded apps data stays fresh, which
 * is one hour (60 * 60 * 1000 ms).
 */
package com.ixnotro.utils;

public interface IConstants
{
    /** The store's page of an app, completed by its package name. */
    String MARKET_APP_URL = "market://details?id=";

    /** How long the apps data downloaded from the server is used before it is checked again, in
     * milliseconds; -1 means no cache. */
    long LOCAL_CACHE_TIMEOUT = 60 * 60 * 1000;
}
