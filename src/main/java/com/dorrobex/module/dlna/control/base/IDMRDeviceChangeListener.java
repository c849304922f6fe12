package com.dorrobex.module.dlna.control.base;

/**
 * Told when the list of media renderers changes.
 */
public interface IDMRDeviceChangeListener {

    void onDMRDeviceChange(boolean isSelDeviceChange);
}
