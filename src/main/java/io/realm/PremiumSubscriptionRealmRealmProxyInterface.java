/*
 * Declares realmGet$ and realmSet$ accessor pairs for two long fields, duration and beginning.
 */
package io.realm;

public interface PremiumSubscriptionRealmRealmProxyInterface {
    public long realmGet$duration();
    public void realmSet$duration(long value);
    public long realmGet$beginning();
    public void realmSet$beginning(long value);
}
