package com.lorrelix.kriyo.models;

/** An attachment: its type (pdf, audio or video) and its path, a remote URL or a content Uri. */
public class AttachModel {
    private String type;
    private String path;

    public AttachModel(String type, String path) {
        this.type = type;
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
