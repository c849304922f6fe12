/*
 * Lets one IDMRDeviceChangeListener hear the device-change broadcast sent by the search, through a
 * receiver registered on the given context; registering again replaces the earlier listener.
 */
package com.dorrobex.module.dlna.control.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorrobex.module.dlna.control.base.IDMRDeviceChangeListener;

/**
 * Hands the search's device list broadcasts to one listener.
 */
public class DMRDeviceBrocastFactory {

    public static final String ACTION_DMR_DEVICE_CHANGE = "com.dorrobex.module.dlna.DMR_DEVICE_CHANGE";

    private final Context mContext;
    private BroadcastReceiver mReceiver;

    public DMRDeviceBrocastFactory(Context context) {
        mContext = context;
    }

    public void registerListener(final IDMRDeviceChangeListener listener) {
        // Unregistering first keeps at most one receiver registered, so the old listener stops
        // hearing changes.
        unRegisterListener();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries no data, so the flag passed on is always false.
                listener.onDMRDeviceChange(false);
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_DMR_DEVICE_CHANGE));
    }

    public void unRegisterListener() {
        // The null check avoids unregistering a receiver that was never registered, which would
        // throw IllegalArgumentException.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
