/*
 * Keeps one process-wide configuration in a static field; each setConfig call replaces the
 * previous one.
 */
package com.dorrobex.module.tiny.player;

public class VideoViewManager {

    private static VideoViewConfig sConfig;

    public static void setConfig(VideoViewConfig config) {
        sConfig = config;
    }
}
