/*
 * Sends tenant data to a remote HTTP service and reads it back, through one pooled Apache HTTP
 * client that the constructor builds once and every call shares. Each public method turns its
 * arguments into a URL with buildUrl, adds a bearer token header, and passes the request to
 * executeRequest, which returns the body only for status 200. A 401 reaches the caller as
 * AuthenticationException, and any other failure as ClientException. File uploads larger than 1024
 * bytes are gzipped in memory before sending. close releases the shared client and its connection
 * pool.
 */
package com.hp.indi.bdi.client;

import com.hp.mqm.org.apache.http.HttpEntity;
import com.hp.mqm.org.apache.http.HttpHost;
import com.hp.mqm.org.apache.http.HttpResponse;
import com.hp.mqm.org.apache.http.HttpStatus;
import com.hp.mqm.org.apache.http.auth.AuthScope;
import com.hp.mqm.org.apache.http.auth.Credentials;
import com.hp.mqm.org.apache.http.auth.UsernamePasswordCredentials;
import com.hp.mqm.org.apache.http.client.CredentialsProvider;
import com.hp.mqm.org.apache.http.client.config.RequestConfig;
import com.hp.mqm.org.apache.http.client.methods.HttpGet;
import com.hp.mqm.org.apache.http.client.methods.HttpPost;
import com.hp.mqm.org.apache.http.client.methods.HttpRequestBase;
import com.hp.mqm.org.apache.http.client.utils.HttpClientUtils;
import com.hp.mqm.org.apache.http.client.utils.URLEncodedUtils;
import com.hp.mqm.org.apache.http.entity.ByteArrayEntity;
import com.hp.mqm.org.apache.http.entity.ContentType;
import com.hp.mqm.org.apache.http.entity.FileEntity;
import com.hp.mqm.org.apache.http.entity.StringEntity;
import com.hp.mqm.org.apache.http.impl.client.BasicCredentialsProvider;
import com.hp.mqm.org.apache.http.impl.client.CloseableHttpClient;
import com.hp.mqm.org.apache.http.impl.client.HttpClientBuilder;
import com.hp.mqm.org.apache.http.impl.client.HttpClients;
import com.hp.mqm.org.apache.http.impl.client.LaxRedirectStrategy;
import com.hp.mqm.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.hp.mqm.org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BdiClientV2Impl implements BdiClientV2 {
    private static final Logger LOGGER = LoggerFactory.getLogger(BdiClientImpl.class);

    private static final String BDI_USE_SSL_PARAM = "bdi_use_ssl";
    private static final String SECURE_APP_PROTOCOL = "https";
    private static final String NON_SECURE_APP_PROTOCOL = "http";

    private static final String FROM_PARAM = "from";
    private static final String SIZE_PARAM = "size";
    private static final String SEARCH_STRING_PARAM = "searchString";

    private static final String DATA_IN_QUERY_TYPE = "data-in";
    private static final String DATA_READ_QUERY_TYPE = "data";
    private static final String RESULT_QUERY_QUERY_TYPE = "result-query";
    private static final String BULK_RESULT_QUERY_QUERY_TYPE = "bulk-result-query";

    private static final String AUTHORIZATION_HEADER_NAME = "Authorization";
    private static final String BEARER = "Bearer ";
    private static final String TENANTID = "TENANTID";

    private static final String UNCOMPRESSED_CONTENT_LENGTH_HEADER = "Uncompressed-Content-Length";
    private static final String CONTENT_TYPE_JSON = ContentType.APPLICATION_JSON.getMimeType();
    private static final String CONTENT_ENCODING_GZIP = "gzip";

    private static final int MAX_TOTAL_CONNECTIONS = 20;
    /**
     * Upload threshold in bytes, compared with a strict greater-than, so a file of exactly 1024
     * bytes is sent uncompressed.
     */
    private static final int MIN_SIZE4ZIP = 1024;
    /**
     * Read once when the class loads: if the property is missing or empty, https is used;
     * otherwise Boolean.valueOf decides, so only a case-insensitive "true" keeps https and any
     * other text, such as "yes", switches to http.
     */
    private static final boolean useSSL = (System.getProperty(BDI_USE_SSL_PARAM) != null && !System.getProperty(BDI_USE_SSL_PARAM).isEmpty()) ? Boolean.valueOf(System.getProperty(BDI_USE_SSL_PARAM)) : true;

    private String host;
    private String port;
    /**
     * Shared by all calls and closed only by close.
     */
    private final CloseableHttpClient httpClient;

    BdiClientV2Impl(String host, String port) {
        this(host, port, null);
    }

    /**
     * A null proxy configuration, or one with an empty host, gives a direct connection with no
     * proxy.
     */
    BdiClientV2Impl(String host, String port, BdiProxyConfiguration proxyConfiguration) {
        LOGGER.info("Init Bdi client - start");
        this.host = host;
        this.port = port;
        HttpClientBuilder httpClientBuilder = getHttpClientBuilder(proxyConfiguration);
        this.httpClient = httpClientBuilder.build();
        LOGGER.info("Init Bdi client - finish");
    }

    private HttpClientBuilder getHttpClientBuilder(BdiProxyConfiguration proxyConfiguration) {
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        // Requests from one client all go to the same host and port, so they share one route;
        // setting the per-route limit equal to the total lets that route use all 20 connections.
        cm.setMaxTotal(MAX_TOTAL_CONNECTIONS);
        cm.setDefaultMaxPerRoute(MAX_TOTAL_CONNECTIONS);

        HttpHost proxyHost = null;
        AuthScope proxyAuthScope = null;
        Credentials credentials = null;
        // Connecting may take up to 20 seconds, and a read may wait up to 120 seconds between
        // packets, before the call fails.
        final RequestConfig.Builder config = RequestConfig.custom()
                .setConnectTimeout(20000)
                .setSocketTimeout(120000);

        CredentialsProvider credentialsProvider = null;
        // The proxy port is used as given; only the host is checked before the proxy is set.
        if (proxyConfiguration != null && proxyConfiguration.getHost() != null && !proxyConfiguration.getHost().isEmpty()) {
            proxyHost = new HttpHost(proxyConfiguration.getHost(), proxyConfiguration.getPort());
            config.setProxy(proxyHost);

            // Proxy credentials are registered only when both user and password are non-empty, and
            // only for the proxy's own host and port, so they are never offered to the target
            // service.
            if (proxyConfiguration.getUser() != null && !proxyConfiguration.getUser().isEmpty()
                    && proxyConfiguration.getPassword() != null && !proxyConfiguration.getPassword().isEmpty()) {
                proxyAuthScope = new AuthScope(proxyConfiguration.getHost(), proxyConfiguration.getPort());
                credentials = new UsernamePasswordCredentials(proxyConfiguration.getUser(), proxyConfiguration.getPassword());
                credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(proxyAuthScope, credentials);
            }
        }

        // LaxRedirectStrategy follows redirects for POST as well as GET, so an upload can be
        // re-sent to the redirect target.
        HttpClientBuilder httpClientBuilder = HttpClients.custom()
                .setConnectionManager(cm)
                .setRedirectStrategy(new LaxRedirectStrategy())
                .setDefaultRequestConfig(config.build());

        if (credentialsProvider != null) {
            httpClientBuilder = httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }
        return httpClientBuilder;
    }

    @Override
    public String getResult(String dataType, String product, long tenantId, String workspace, String dataId,
                            String accessToken) {
        // An empty map means the URL carries no query string, only the path segments.
        return get(buildUrl(product, tenantId, workspace, dataType, RESULT_QUERY_QUERY_TYPE, dataId, Collections.emptyMap()), accessToken);
    }

    @Override
    public String getBulkResult(String dataType, String product, long tenantId, String workspace, List<String> dataIdList,
                                String accessToken) {
        final String listDelimiter = ",";

        final StringBuilder dataIdStr = new StringBuilder();
        // Joins the ids with commas, so ["a","b","c"] becomes "a,b,c"; an empty list gives an
        // empty final path segment.
        for (int i = 0; i < dataIdList.size(); i++) {
            dataIdStr.append(dataIdList.get(i));
            if (i < dataIdList.size() - 1) {
                dataIdStr.append(listDelimiter);
            }
        }

        return get(buildUrl(product, tenantId, workspace, dataType, BULK_RESULT_QUERY_QUERY_TYPE, dataIdStr.toString(), Collections.emptyMap()), accessToken);
    }

    @Override
    public String getData(String dataType, String product, long tenantId, String workspace, String dataId, long from, long size, String searchString,
                          String accessToken) {
        final Map<String, String> params = new HashMap<>();
        params.put(FROM_PARAM, String.valueOf(from));
        params.put(SIZE_PARAM, String.valueOf(size));
        // A null search string is left out of the query, while from and size are always sent.
        if (searchString != null) {
            params.put(SEARCH_STRING_PARAM, searchString);
        }

        return get(buildUrl(product, tenantId, workspace, dataType, DATA_READ_QUERY_TYPE, dataId, params), accessToken);
    }

    @Override
    public void post(String dataType, String product, long tenantId, String workspace, String dataId, JSONObject body,
                     String accessToken) {
        post(dataType, product, tenantId, workspace, dataId, body, accessToken, Collections.emptyMap());
    }

    @Override
    public void post(String dataType, String product, long tenantId, String workspace, String dataId,
                     JSONObject body, String accessToken, Map<String, String> additionalQueryParams) {
        // AuthenticationException is rethrown unchanged so callers can tell a bad token apart;
        // anything else, including a ClientException for a non-200 status, is wrapped in a new
        // ClientException with the first one kept as its cause.
        try {
            final String url = buildUrl(product, tenantId, workspace, dataType, DATA_IN_QUERY_TYPE, dataId, additionalQueryParams);
            final HttpPost request = new HttpPost(url);

            // The JSON text is encoded as UTF-8 and the Content-Type header is set explicitly to
            // JSON.
            request.setEntity(new StringEntity(body.toString(), StandardCharsets.UTF_8));
            request.setHeader(AUTHORIZATION_HEADER_NAME, BEARER + accessToken);
            request.setHeader("Content-Type", CONTENT_TYPE_JSON);

            executeRequest(request);
        } catch (AuthenticationException e) {
            throw e;
        } catch (Exception e) {
            throw new ClientException("Failed to send data to bdi.", e);
        }
    }

    @Override
    public void post(String dataType, String product, long tenantId, String workspace, String dataId, File file,
                     String accessToken) {
        post(dataType, product, tenantId, workspace, dataId, file, accessToken, Collections.emptyMap());
    }

    @Override
    public void post(String dataType, String product, long tenantId, String workspace, String dataId, File file,
                     String accessToken, Map<String, String> additionalQueryParams) {
        try {
            final String url = buildUrl(product, tenantId, workspace, dataType, DATA_IN_QUERY_TYPE, dataId, additionalQueryParams);
            final HttpPost request = new HttpPost(url);

            long fileSize = file.length();
            // Above the threshold the whole file is compressed into memory, so memory use grows
            // with the compressed size.
            if (fileSize > MIN_SIZE4ZIP) {
                request.setHeader("Content-Encoding", CONTENT_ENCODING_GZIP);
                // Carries the original file size, because the body length now describes only the
                // compressed bytes.
                request.setHeader(UNCOMPRESSED_CONTENT_LENGTH_HEADER, String.valueOf(fileSize));
                request.setEntity(createGZipEntity(file));
            } else {
                // Small files are streamed from disk as they are, with no Content-Encoding header.
                request.setEntity(new FileEntity(file));
            }
            request.setHeader(AUTHORIZATION_HEADER_NAME, BEARER + accessToken);

            executeRequest(request);
        } catch (AuthenticationException e) {
            throw e;
        } catch (Exception e) {
            throw new ClientException("Failed to send data to bdi.", e);
        }
    }

    /**
     * Same error mapping as the post methods: a bad token passes through and other failures are
     * wrapped.
     */
    private String get (String url, String accessToken) {
        try {
            final HttpGet request = new HttpGet(url);
            request.setHeader(AUTHORIZATION_HEADER_NAME, BEARER + accessToken);
            return executeRequest(request);
        } catch (AuthenticationException e) {
            throw e;
        } catch (Exception e) {
            throw new ClientException("Failed to get data from bdi", e);
        }
    }

    /**
     * Both exceptions thrown inside the try are unchecked, so the rethrow in the catch compiles
     * with only IOException declared.
     */
    private String executeRequest(HttpRequestBase request) throws IOException{
        HttpResponse httpResponse = null;
        // Stays -1 when execute itself fails, and that -1 appears in the error log.
        int statusCode = -1;
        boolean isException = false;

        String responseString;
        try {
            httpResponse = httpClient.execute(request);
            statusCode = httpResponse.getStatusLine().getStatusCode();

            final HttpEntity entity = httpResponse.getEntity();
            final ContentType entityContentType = ContentType.getOrDefault(entity);
            // Uses the charset named in the response's Content-Type when there is one, otherwise
            // UTF-8.
            final Charset charset = entityContentType.getCharset() != null ? entityContentType.getCharset() : StandardCharsets.UTF_8;

            // The body is read before the status checks so a non-200 response can include the
            // server's message in its ClientException.
            responseString = EntityUtils.toString(entity, charset);

            if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                throw new AuthenticationException("Access Token is invalid");
            }
            // Only 200 counts as success, so 201 or 204 responses also raise ClientException.
            if (statusCode != HttpStatus.SC_OK) {
                throw new ClientException(String.format("Response status: %d, Response message: %s",
                        statusCode, responseString));
            }
        } catch (Exception e) {
            // Suppresses the debug line in finally, so each request is logged once, at error or
            // debug level.
            isException = true;
            LOGGER.error("{} from SDK to {}, response status: {} \n{}", request.getMethod(), request.getURI(), statusCode, e);
            throw e;
        } finally {
            if (httpResponse != null) {
                if (!isException) {
                    LOGGER.debug("{} from SDK to {}, response status: {}", request.getMethod(), request.getURI(), statusCode);
                }
                // Consuming the entity and closing the response return the connection to the pool;
                // without this, the 20 connections could all be held and later requests would
                // block.
                EntityUtils.consumeQuietly(httpResponse.getEntity());
                HttpClientUtils.closeQuietly(httpResponse);
            }
        }
        return responseString;
    }

    private String buildUrl(String product, long tenantId, String workspace, String dataType, String queryType,
                            String dataId, Map<String, String> additionalQueryParams) {
        String protocol = useSSL ? SECURE_APP_PROTOCOL : NON_SECURE_APP_PROTOCOL;
        String url = String.format("%s://%s:%s/api%s", protocol, host, port,
                URLEncodedUtils.formatSegments(product, String.valueOf(tenantId), workspace, dataType, queryType, dataId));

        String queryParamSeparator = "?";
        // The first parameter gets "?" and each later one "&"; a HashMap does not fix the order,
        // so the parameters may appear in any order.
        for (Map.Entry<String, String> entry : additionalQueryParams.entrySet()) {
            url = url.concat(queryParamSeparator);
            url = url.concat(encodeParam(entry.getKey()) + "=" + encodeParam(entry.getValue()));
            queryParamSeparator = "&";
        }

        return url;
    }

    private String encodeParam(String param) {
        try {
            // Form encoding turns a space into "+" and escapes "&" and "=", so a value cannot
            // split into extra parameters.
            return URLEncoder.encode(param, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Bad query param", e);
            throw new ClientException(String.format("Received bad query parameter: %s", param));
        }
    }


    /**
     * Reads the file in 1024-byte chunks and writes each one through the gzip stream into a byte
     * array.
     */
    private ByteArrayEntity createGZipEntity(File file) {
        try (FileInputStream inputStream = new FileInputStream(file);
             ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream()) {
            // the gzip stream must be closed before its bytes are read
            try (GZIPOutputStream zipper = new GZIPOutputStream(byteArrayStream)) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) > 0) {
                    zipper.write(buffer, 0, len);
                }
            }
            // The byte array is copied out only after the inner try has closed the gzip stream.
            return new ByteArrayEntity(byteArrayStream.toByteArray(), ContentType.APPLICATION_XML);
        } catch (IOException ex) {
            throw new ClientException("Failed to create GZip entity.", ex);
        }
    }

    @Override
    public void close() throws IOException {
        // Shuts down the shared client and its pool, which every request method relies on.
        httpClient.close();
    }
}
