/*
 * Declares realmGet$ and realmSet$ accessor pairs for seventeen fields. Each setter takes the same
 * type its getter returns.
 */
package io.realm;

public interface EpisodeObjectRealmRealmProxyInterface {
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public String realmGet$author();
    public void realmSet$author(String value);
    public String realmGet$image();
    public void realmSet$image(String value);
    /**
     * pubDate is stored as a long, while duration below is a String.
     */
    public long realmGet$pubDate();
    public void realmSet$pubDate(long value);
    public String realmGet$enclosureUrl();
    public void realmSet$enclosureUrl(String value);
    public String realmGet$enclosureType();
    public void realmSet$enclosureType(String value);
    /**
     * The name is spelled enclosureLenght in both accessors, so callers must use that exact
     * spelling.
     */
    public long realmGet$enclosureLenght();
    public void realmSet$enclosureLenght(long value);
    public String realmGet$category();
    public void realmSet$category(String value);
    public String realmGet$duration();
    public void realmSet$duration(String value);
    public boolean realmGet$explicit();
    public void realmSet$explicit(boolean value);
    public String realmGet$podcastAuthor();
    public void realmSet$podcastAuthor(String value);
    public String realmGet$podcastTitle();
    public void realmSet$podcastTitle(String value);
    public String realmGet$podcastLink();
    public void realmSet$podcastLink(String value);
    /**
     * color, totalTime and timePlayed are the only int fields, and explicit is the only boolean.
     */
    public int realmGet$color();
    public void realmSet$color(int value);
    public int realmGet$totalTime();
    public void realmSet$totalTime(int value);
    public int realmGet$timePlayed();
    public void realmSet$timePlayed(int value);
}
