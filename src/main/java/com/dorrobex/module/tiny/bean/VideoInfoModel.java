package com.dorrobex.module.tiny.bean;

/**
 * One item of the play list. index is the text the episode grid shows: the 1-based position.
 */
public class VideoInfoModel {

    private String title;
    private String url;
    private boolean live;
    private String index;

    public VideoInfoModel(String title, String url, boolean live, String index) {
        this.title = title;
        this.url = url;
        this.live = live;
        this.index = index;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isLive() {
        return live;
    }

    public String getIndex() {
        return index;
    }
}
