// Stand-in for the Paper API: only what ShadowEssentials calls.
package com.destroystokyo.paper.network;

import java.net.InetSocketAddress;

/** The client sending a server-list ping; the server fills it. */
public interface StatusClient {

    InetSocketAddress getAddress();

    int getProtocolVersion();

    /** The host name the client connected with, or null. */
    InetSocketAddress getVirtualHost();
}
