package com.dorrobex.module.dlna.control;

import com.dorrobex.module.upnp.upnp.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * The media renderers found by the current search.
 */
public class DeviceOperator {

    private final List<Device> mDevices = new ArrayList<>();

    /**
     * A copy: the list the caller holds never changes.
     */
    public synchronized List<Device> getDMRDeviceList() {
        return new ArrayList<>(mDevices);
    }

    synchronized void clear() {
        mDevices.clear();
    }

    /**
     * Adds the device unless one with its UDN is listed; true when added.
     */
    synchronized boolean addDevice(Device device) {
        for (Device d : mDevices) {
            if (device.getUDN().equals(d.getUDN())) {
                return false;
            }
        }
        return mDevices.add(device);
    }
}
