/*
 * Declares realmGet$ and realmSet$ accessor pairs for the String fields fileUrl, savePath and
 * episodeName and the boolean field completed.
 */
package io.realm;

public interface FileDownloadRealmRealmProxyInterface {
    public String realmGet$fileUrl();
    public void realmSet$fileUrl(String value);
    public String realmGet$savePath();
    public void realmSet$savePath(String value);
    public String realmGet$episodeName();
    public void realmSet$episodeName(String value);
    public boolean realmGet$completed();
    public void realmSet$completed(boolean value);
}
