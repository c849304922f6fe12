/*
 * Imitates a DLNA media renderer on the loopback address: a daemon thread answers each UDP
 * datagram that starts with M-SEARCH by pointing to the description URL, and the HTTP handlers
 * serve that description and record each AVTransport action, with its decoded CurrentURI, to
 * standard output and to a queue that nextAction drains.
 */
package renderer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for a DLNA media renderer device: answers SSDP M-SEARCH on a UDP port of this machine,
 * serves its description and AVTransport control over HTTP and prints each action it gets.
 */
public class MediaRenderer {

    private static final Pattern CURRENT_URI = Pattern.compile("<CurrentURI>(.*?)</CurrentURI>", Pattern.DOTALL);

    private final String mName;
    private final String mUDN = "uuid:" + UUID.randomUUID();
    private final String mUrl;
    private final DatagramSocket mSsdp;
    private final HttpServer mHttp;
    private final BlockingQueue<String> mActions = new LinkedBlockingQueue<>();

    public MediaRenderer(String name, int port) throws IOException {
        mName = name;
        mSsdp = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mUrl = "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/";
        mHttp.createContext("/description.xml", this::describe);
        mHttp.createContext("/upnp/AVTransport/control", this::control);
    }

    public static void main(String[] args) throws IOException {
        new MediaRenderer(args[0], Integer.parseInt(args[1])).start();
    }

    public void start() {
        mHttp.start();
        Thread ssdp = new Thread(this::answer);
        ssdp.setDaemon(true);
        ssdp.start();
        System.out.println(mName + " " + mUrl + "description.xml");
    }

    public void stop() {
        mSsdp.close();
        mHttp.stop(0);
    }

    /**
     * The next action printed, or null after millis.
     */
    public String nextAction(long millis) throws InterruptedException {
        return mActions.poll(millis, TimeUnit.MILLISECONDS);
    }

    private void answer() {
        byte[] buf = new byte[2048];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                mSsdp.receive(p);
                if (!new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH")) {
                    continue;
                }
                byte[] reply = ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\nLocation: " + mUrl
                        + "description.xml\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                mSsdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            }
        } catch (IOException e) {
            // closed by stop
        }
    }

    private void describe(HttpExchange ex) throws IOException {
        reply(ex, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><URLBase>" + mUrl
                + "upnp/</URLBase><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>"
                + mName + "</friendlyName><UDN>" + mUDN + "</UDN><serviceList><service><serviceType>"
                + "urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>AVTransport/control</controlURL>"
                + "</service></serviceList></device></root>");
    }

    private void control(HttpExchange ex) throws IOException {
        String body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
        String soapAction = ex.getRequestHeaders().getFirst("SOAPACTION");
        String action = soapAction.substring(soapAction.indexOf('#') + 1).replace("\"", "");
        Matcher uri = CURRENT_URI.matcher(body);
        String line = uri.find() ? action + " " + uri.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : action;
        System.out.println(line);
        mActions.add(line);
        // Every action gets an empty 200 body here, where a UPnP renderer answers with a SOAP
        // response envelope.
        reply(ex, "");
    }

    private static void reply(HttpExchange ex, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
