/*
 * Checks that AllShareProxy's search finds a MediaRenderer running on a free local UDP port, lists
 * it once and fires one device-change callback through DMRDeviceBrocastFactory even though the
 * renderer answers several searches. It also checks that starting a new search empties the list.
 * The finally block stops the proxy engine, the listener and the renderer whether or not an
 * assertion fails.
 */
package com.dorrobex.module.dlna.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorrobex.module.dlna.control.base.IDMRDeviceChangeListener;
import com.dorrobex.module.dlna.control.model.DMRDeviceBrocastFactory;
import com.dorrobex.module.upnp.upnp.Device;

import java.net.DatagramSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import renderer.MediaRenderer;

@RunWith(RobolectricTestRunner.class)
public class AllShareProxyTest {

    /**
     * Counts onDMRDeviceChange callbacks; a later search answer that adds no new device must leave
     * it unchanged.
     */
    private int changes;

    @Test
    public void rendererAnsweringEverySearchIsListedOnceAndNewSearchStartsEmpty() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port; the socket closes before the renderer starts so the
        // renderer can bind that port.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        MediaRenderer renderer = new MediaRenderer("客厅电视", port);
        renderer.start();
        // Set before the search starts, so the proxy's SSDP search can be aimed at the renderer's
        // loopback address and port.
        System.setProperty("dlna.ssdp", "127.0.0.1:" + port);
        Context app = RuntimeEnvironment.getApplication();
        AllShareProxy proxy = AllShareProxy.getInstance(app);
        DMRDeviceBrocastFactory factory = new DMRDeviceBrocastFactory(app);
        factory.registerListener(new IDMRDeviceChangeListener() {
            @Override
            public void onDMRDeviceChange(boolean isSelDeviceChange) {
                changes++;
            }
        });
        try {
            proxy.startSearch();
            // The search is sent again every 2 s; the renderer answers each one.
            for (long end = System.currentTimeMillis() + 4500; System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
                // Robolectric queues main-looper work until idle() runs it, so callbacks posted by
                // the search only reach the listener here.
                shadowOf(Looper.getMainLooper()).idle();
            }
            List<Device> devices = proxy.getmDeviceOperator().getDMRDeviceList();
            assertEquals(1, devices.size());
            assertEquals("客厅电视", devices.get(0).getFriendlyName());
            // The renderer answers searches at about 0, 2 and 4 s, yet only one change is counted.
            assertEquals(1, changes);

            proxy.startSearch();
            // Checked right after startSearch, before any answer can arrive.
            assertTrue(proxy.getmDeviceOperator().getDMRDeviceList().isEmpty());
        } finally {
            proxy.stopEngine();
            factory.unRegisterListener();
            renderer.stop();
        }
    }
}
