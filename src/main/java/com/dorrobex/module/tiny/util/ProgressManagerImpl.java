package com.dorrobex.module.tiny.util;

import com.dorrobex.module.tiny.player.ProgressManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers each url's position in memory for the app's lifetime, shared by every instance.
 */
public class ProgressManagerImpl extends ProgressManager {

    private static final Map<String, Long> sProgress = new HashMap<>();

    @Override
    public void saveProgress(String url, long progress) {
        sProgress.put(url, progress);
    }

    @Override
    public long getSavedProgress(String url) {
        Long progress = sProgress.get(url);
        return progress == null ? 0 : progress;
    }
}
