/*
 * Declares realmGet$ and realmSet$ accessor pairs for the String fields url and cache and the long
 * field lastCached.
 */
package io.realm;

public interface FeedCacheRealmRealmProxyInterface {
    public String realmGet$url();
    public void realmSet$url(String value);
    public String realmGet$cache();
    public void realmSet$cache(String value);
    public long realmGet$lastCached();
    public void realmSet$lastCached(long value);
}
