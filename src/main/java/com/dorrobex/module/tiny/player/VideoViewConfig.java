/*
 * Holds the player configuration; callers get one only through newBuilder() followed by build().
 */
package com.dorrobex.module.tiny.player;

/**
 * The players' global configuration, installed through VideoViewManager.
 */
public class VideoViewConfig {

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Private, so the Builder is the only way to create an instance.
     */
    private VideoViewConfig() {
    }

    public static final class Builder {

        public VideoViewConfig build() {
            return new VideoViewConfig();
        }
    }
}
