/*
 * Declares realmGet$ and realmSet$ accessor pairs for the String fields title, cover and
 * podcastUrlsList and the long field date.
 */
package io.realm;

public interface CollectionsRealmRealmProxyInterface {
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$cover();
    public void realmSet$cover(String value);
    public String realmGet$podcastUrlsList();
    public void realmSet$podcastUrlsList(String value);
    public long realmGet$date();
    public void realmSet$date(long value);
}
