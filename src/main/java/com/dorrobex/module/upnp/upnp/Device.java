/*
 * Downloads a UPnP device description from a location URL with three-second connect and read
 * timeouts and parses it as XML. It keeps the UDN, the friendly name and the control URL of the
 * first AVTransport service. The constructor does all the network and parsing work, so the getters
 * only return what it stored, and the control URL stays null when no service matches.
 */
package com.dorrobex.module.upnp.upnp;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A UPnP device, read from the description at its LOCATION.
 */
public class Device {

    private String mUDN;
    private String mFriendlyName;
    private String mAVTransportControlURL;

    /**
     * Fetches the description. The AVTransport control URL is resolved against URLBase, or
     * against the location when there is none.
     */
    public Device(String location) throws Exception {
        URLConnection conn = new URL(location).openConnection();
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(3000);
        Element root;
        try (InputStream in = conn.getInputStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        mUDN = text(root, "UDN");
        mFriendlyName = text(root, "friendlyName");
        String base = text(root, "URLBase");
        NodeList services = root.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            // Only the first service whose type has the AVTransport prefix is used, whatever its
            // version number; the break ends the scan there.
            if (text(service, "serviceType").startsWith("urn:schemas-upnp-org:service:AVTransport:")) {
                mAVTransportControlURL = new URL(new URL(base == null ? location : base), text(service, "controlURL")).toString();
                break;
            }
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        // Searches all descendants, so the first match in document order wins, even one inside a
        // nested element; answers null when the tag is absent.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    public String getUDN() {
        return mUDN;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getAVTransportControlURL() {
        return mAVTransportControlURL;
    }
}
