/*
 * Declares realmGet$ and realmSet$ accessor pairs for twelve fields. Each setter takes the same
 * type its getter returns.
 */
package io.realm;

public interface PodcastObjectRealmRealmProxyInterface {
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public String realmGet$link();
    public void realmSet$link(String value);
    public String realmGet$author();
    public void realmSet$author(String value);
    public String realmGet$copyright();
    public void realmSet$copyright(String value);
    public String realmGet$website();
    public void realmSet$website(String value);
    public String realmGet$image();
    public void realmSet$image(String value);
    public String realmGet$language();
    public void realmSet$language(String value);
    public String realmGet$category();
    public void realmSet$category(String value);
    /**
     * explicit, pubDate and color are the only fields that are not Strings: a boolean, a long and
     * an int.
     */
    public boolean realmGet$explicit();
    public void realmSet$explicit(boolean value);
    public long realmGet$pubDate();
    public void realmSet$pubDate(long value);
    public int realmGet$color();
    public void realmSet$color(int value);
}
