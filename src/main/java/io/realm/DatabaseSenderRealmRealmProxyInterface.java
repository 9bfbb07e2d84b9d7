/*
 * Declares one realmGet$ and realmSet$ pair for the String field link.
 */
package io.realm;

public interface DatabaseSenderRealmRealmProxyInterface {
    public String realmGet$link();
    public void realmSet$link(String value);
}
