package net.posprinter.util;

import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Text-to-bytes and network helpers shared by the printers and ports.
 */
public class ByteArrayJoiner {
    /**
     * The text in the given charset; an unknown charset is rethrown unchecked.
     */
    public static byte[] encode(String text, String charset) {
        try {
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The first interface that is up, not loopback and has an IPv6 address, for IPv6 link-local
     * scopes and multicast; null when there is none.
     */
    public static NetworkInterface getNetworkInterface() throws SocketException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) continue;
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet6Address) return ni;
            }
        }
        return null;
    }
}
