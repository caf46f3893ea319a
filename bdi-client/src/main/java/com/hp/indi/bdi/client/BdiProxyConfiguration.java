package com.hp.indi.bdi.client;

/**
 * The HTTP proxy that a client reaches the BDI server through. An empty host means a direct
 * connection; user and password are sent to the proxy only when both are non-empty.
 */
public class BdiProxyConfiguration {
    private final String host;
    private final int port;
    private final String user;
    private final String password;

    public BdiProxyConfiguration(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
