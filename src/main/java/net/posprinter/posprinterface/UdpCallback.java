package net.posprinter.posprinterface;

import net.posprinter.model.UdpDevice;

/**
 * A printer that answered the network search.
 */
public interface UdpCallback {
    void receive(UdpDevice device);
}
