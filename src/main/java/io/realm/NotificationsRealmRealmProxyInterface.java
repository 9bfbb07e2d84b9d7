/*
 * Declares realmGet$ and realmSet$ accessor pairs for four fields: title, link and type as Strings
 * and date as a long.
 */
package io.realm;

public interface NotificationsRealmRealmProxyInterface {
    public String realmGet$title();
    public void realmSet$title(String value);
    public long realmGet$date();
    public void realmSet$date(long value);
    public String realmGet$link();
    public void realmSet$link(String value);
    public String realmGet$type();
    public void realmSet$type(String value);
}
