/*
 * Declares realmGet$ and realmSet$ accessor pairs for three fields: enclosureUrl as a String, date
 * as a long and a linked EpisodeObjectRealm.
 */
package io.realm;

import com.calrelor.audvelapp.realms.EpisodeObjectRealm;

public interface BookmarksRealmRealmProxyInterface {
    public String realmGet$enclosureUrl();
    public void realmSet$enclosureUrl(String value);
    public long realmGet$date();
    public void realmSet$date(long value);
    public EpisodeObjectRealm realmGet$episodeObjectRealm();
    public void realmSet$episodeObjectRealm(EpisodeObjectRealm value);
}
