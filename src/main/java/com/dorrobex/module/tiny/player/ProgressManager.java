package com.dorrobex.module.tiny.player;

/**
 * Keeps the play position of each url, so that a later play resumes there.
 */
public abstract class ProgressManager {

    public abstract void saveProgress(String url, long progress);

    public abstract long getSavedProgress(String url);
}
