/*
 * Realm row tracking one file download by episode name, source URL and save path, with a flag for
 * whether it finished.
 */
package com.calrelor.audvelapp.realms;

import io.realm.RealmObject;

public class FileDownloadRealm extends RealmObject {

    private String episodeName;
    private String fileUrl;
    private String savePath;
    /**
     * A new object starts at Java's boolean default of false and stays so until setCompleted(true)
     * is called.
     */
    private boolean completed;

    public String getFileUrl() {
        return fileUrl;
    }

    public String getSavePath() {
        return savePath;
    }

    public boolean isCompleted() {
        return completed;
    }

    public String getEpisodeName() {
        return episodeName;
    }

    public void setEpisodeName(String episodeName) {
        this.episodeName = episodeName;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }
}
