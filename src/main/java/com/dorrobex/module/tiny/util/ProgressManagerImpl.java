package com.dorrobex.module.tiny.util;

import com.dorrobex.module.tiny.player.ProgressManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers each url's position in memory.
 */
public class ProgressManagerImpl extends ProgressManager {

    private final Map<String, Long> mProgress = new HashMap<>();

    @Override
    public void saveProgress(String url, long progress) {
        mProgress.put(url, progress);
    }

    @Override
    public long getSavedProgress(String url) {
        Long progress = mProgress.get(url);
        return progress == null ? 0 : progress;
    }
}
