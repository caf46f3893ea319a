package com.hp.indi.bdi.client;

/**
 * Static factory only. Each call builds a new client rather than reusing one, so the caller owns
 * it and must close it.
 */
public final class BdiClientFactory {

    /**
     * @deprecated Use {@link BdiClientV2} instances from {@link BdiClientFactory#getBdiClientV2(String, String)} instead.
     * <p>
     * Get a new {@link BdiClient} instance with a specified host and port.
     *
     * @param host The BDI server host name or IP address
     * @param port The BDI server port
     * @return A {@link BdiClient} instance
     */
    @Deprecated
    public static BdiClient getBdiClient(final String host, final String port) {
        // Same as passing a null proxy configuration: the client connects directly.
        return new BdiClientImpl(host, port);
    }

    /**
     * @deprecated Use {@link BdiClientV2} instances from {@link BdiClientFactory#getBdiClientV2(String, String, BdiProxyConfiguration)} instead.
     * <p>
     * Get a new {@link BdiClient} instance with a specified host, port and the host HTTP proxy.
     *
     * @param host               The BDI server host name or IP address
     * @param port               The BDI server port
     * @param proxyConfiguration BdiProxyConfiguration wrapper class for the proxy's host, port, user and password
     * @return A {@link BdiClient} instance
     */
    @Deprecated
    public static BdiClient getBdiClient(final String host, final String port, final BdiProxyConfiguration proxyConfiguration) {
        // A null configuration or an empty proxy host means a direct connection. Proxy credentials
        // are used only when both user and password are non-empty.
        return new BdiClientImpl(host, port, proxyConfiguration);
    }

    /**
     * Get a new BdiClientV2 instance with the specified host and port.
     *
     * @param host The BDI server host name or IP address
     * @param port The BDI server port
     * @return A new BdiClientV2 instance
     * @see BdiClientV2
     */
    public static BdiClientV2 getBdiClientV2(final String host, final String port) {
        return new BdiClientV2Impl(host, port);
    }

    /**
     * Get a new BdiClientV2 instance with the specified host, port and BdiProxyConfiguration.
     *
     * @param host               The BDI server host name or IP address
     * @param port               The BDI server port
     * @param proxyConfiguration BdiProxyConfiguration wrapper class for the proxy's host, port, user and password
     * @return A new BdiClientV2 instance
     * @see BdiClientV2
     */
    public static BdiClientV2 getBdiClientV2(final String host, final String port, final BdiProxyConfiguration proxyConfiguration) {
        // Gives the V2 client the same proxy settings as the two-argument form, with a proxy
        // added.
        return new BdiClientV2Impl(host, port, proxyConfiguration);
    }

}
