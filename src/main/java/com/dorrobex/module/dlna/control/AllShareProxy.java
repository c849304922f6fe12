/*
 * Runs SSDP discovery for media renderers and sends AVTransport SOAP commands to cast a url.
 * startSearch clears the DeviceOperator list and starts a thread that sends M-SEARCH requests and
 * reads the replies. Each LOCATION header becomes a Device, is listed once per UDN, and is
 * announced by a package-scoped broadcast that DMRDeviceBrocastFactory hears. The socket field is
 * shared by callers and the search thread; stopEngine closes it, which ends the search. play sends
 * its two requests on a thread of its own.
 */
package com.dorrobex.module.dlna.control;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorrobex.module.dlna.control.model.DMRDeviceBrocastFactory;
import com.dorrobex.module.upnp.upnp.Device;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds DLNA media renderers on the local network by SSDP and casts media to them.
 */
public class AllShareProxy {

    private static final String TAG = "AllShareProxy";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    /**
     * MULTILINE lets ^ and $ match each header line of a reply; the captured value keeps any
     * leading space and the trailing \r, which the caller trims.
     */
    private static final Pattern LOCATION = Pattern.compile("^LOCATION:(.*)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * A search lasts 10 s in total and resends the request every 2 s.
     */
    private static final int SEARCH_MS = 10000, RESEND_MS = 2000;
    /**
     * The context of the first caller is kept for every later getInstance.
     */
    private static AllShareProxy sInstance;

    private final Context mContext;
    private final DeviceOperator mDeviceOperator = new DeviceOperator();
    private DatagramSocket mSocket;

    private AllShareProxy(Context context) {
        mContext = context;
    }

    public static synchronized AllShareProxy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AllShareProxy(context);
        }
        return sInstance;
    }

    public DeviceOperator getmDeviceOperator() {
        return mDeviceOperator;
    }

    /**
     * Clears the list and searches on a background thread for SEARCH_MS or until stopEngine.
     */
    public synchronized void startSearch() {
        // Closing the earlier socket makes that search's receive fail and its thread end, and its
        // addDevice drops late replies, so an older search stops adding to the cleared list.
        stopEngine();
        mDeviceOperator.clear();
        try {
            // The thread gets its own reference, so when a later startSearch replaces mSocket,
            // this search still closes only its own socket.
            final DatagramSocket socket = mSocket = new DatagramSocket();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    search(socket);
                }
            }).start();
        } catch (IOException e) {
            Log.e(TAG, "search", e);
        }
    }

    public synchronized void stopEngine() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    private void search(DatagramSocket socket) {
        // host:port; the system property dlna.ssdp points it at a renderer on this machine.
        String ssdp = System.getProperty("dlna.ssdp", "239.255.255.250:1900");
        byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + ssdp + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\n"
                + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] buf = new byte[2048];
        int colon = ssdp.lastIndexOf(':');
        try {
            InetSocketAddress target = new InetSocketAddress(ssdp.substring(0, colon), Integer.parseInt(ssdp.substring(colon + 1)));
            // Each receive blocks at most 500 ms so the loop can check the clock and resend on
            // time.
            socket.setSoTimeout(500);
            long end = System.currentTimeMillis() + SEARCH_MS, next = 0;
            // now starts at end - SEARCH_MS and next at 0, so the first pass sends at once.
            for (long now = end - SEARCH_MS; now < end; now = System.currentTimeMillis()) {
                if (now >= next) {
                    socket.send(new DatagramPacket(request, request.length, target));
                    next = now + RESEND_MS;
                }
                DatagramPacket answer = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    // A timeout only means no reply yet; continue still runs the loop's clock
                    // update and time check.
                    continue;
                }
                // Only the bytes received are decoded, since the buffer is reused for every reply.
                Matcher m = LOCATION.matcher(new String(buf, 0, answer.getLength(), StandardCharsets.UTF_8));
                if (m.find()) {
                    addDevice(socket, m.group(1).trim());
                }
            }
        } catch (IOException e) {
            // stopEngine closed the socket
        } finally {
            // On a normal end this frees the socket; after stopEngine it is already closed and
            // close does nothing more.
            socket.close();
        }
    }

    private void addDevice(DatagramSocket socket, String location) {
        try {
            // Any exception while building the Device from the location is logged and that reply
            // skipped.
            Device device = new Device(location);
            // A closed socket means stopEngine or a newer search has run, so a late reply is
            // dropped; the broadcast fires only for a UDN not yet listed.
            if (!socket.isClosed() && mDeviceOperator.addDevice(device)) {
                mContext.sendBroadcast(new Intent(DMRDeviceBrocastFactory.ACTION_DMR_DEVICE_CHANGE)
                        .setPackage(mContext.getPackageName()));
            }
        } catch (Exception e) {
            Log.w(TAG, location, e);
        }
    }

    /**
     * Plays url on the device on a background thread: SetAVTransportURI, then Play.
     */
    public void play(final Device device, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The url is XML-escaped because it sits inside the SOAP body, e.g. a?b=1&c=2
                    // becomes a?b=1&amp;c=2; Play is sent only if SetAVTransportURI answered 200,
                    // since soap throws otherwise.
                    soap(device, "SetAVTransportURI", "<CurrentURI>" + url.replace("&", "&amp;").replace("<", "&lt;")
                            .replace(">", "&gt;") + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
                    soap(device, "Play", "<Speed>1</Speed>");
                } catch (IOException e) {
                    Log.e(TAG, "play " + url, e);
                }
            }
        }).start();
    }

    private static void soap(Device device, String action, String args) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(device.getAVTransportControlURL()).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // The SOAPACTION header is the service type and action joined by #, in quotes, e.g.
        // "urn:schemas-upnp-org:service:AVTransport:1#Play".
        conn.setRequestProperty("SOAPACTION", "\"" + AV_TRANSPORT + "#" + action + "\"");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\""
                    + AV_TRANSPORT + "\"><InstanceID>0</InstanceID>" + args + "</u:" + action + "></s:Body></s:Envelope>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Any status but 200 becomes an IOException naming the action and code, e.g. "Play
        // answered 500".
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(action + " answered " + conn.getResponseCode());
        }
    }
}
