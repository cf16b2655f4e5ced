/*
 * Holds a shared key string naming store metadata.
 */
package com.dralatec.highway.bridge;

public class HighwayConsts {
    public static final String STORE_META_DATA_KEY = "meta.storeinfo";
}
