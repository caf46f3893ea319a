/*
 * An HTTP client for the BDI REST service, built on one pooled CloseableHttpClient that every
 * request shares and close() releases. Each public call first checks the addressing fields with
 * validate, then builds a URL with buildUrl and sends a GET or POST through executeRequest.
 * executeRequest returns the response body and throws ClientException for any status other than
 * 200. The constructor reads a client certificate from system properties and Base64-encodes it
 * into encodedPem; when one is present, each request carries it in the X-CERT header. Uploaded
 * files larger than 1024 bytes are gzipped in memory before sending.
 */
package com.hp.indi.bdi.client;

import com.hp.mqm.org.apache.http.HttpEntity;
import com.hp.mqm.org.apache.http.HttpHeaders;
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

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.DatatypeConverter;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link BdiClient} implementation based on {@link CloseableHttpClient}.
 * Use {@link BdiClientFactory} to obtain appropriate instance.
 *
 */
public class BdiClientImpl implements BdiClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(BdiClientImpl.class);

    /**
     * Size threshold in bytes, compared with a strict greater-than, so a 1024-byte file is sent
     * raw and a 1025-byte file is gzipped.
     */
    private static final int MIN_SIZE4ZIP = 1024;
    private static final String BDI_USE_SSL_PARAM = "bdi_use_ssl";
    private static final String SECURE_APP_PROTOCOL = "https";
    private static final String NON_SECURE_APP_PROTOCOL = "http";
    private static final String FROM_PARAM = "from";
    private static final String SIZE_PARAM = "size";
    private static final String SEARCH_STRING_PARAM = "searchString";
    /**
     * The query-type constants become the second path segment after /rest-service/api, following
     * the data type.
     */
    private static final String DATA_IN_QUERY_TYPE = "data-in";
    private static final String DATA_READ_QUERY_TYPE = "data";
    private static final String RESULT_QUERY_QUERY_TYPE = "result-query";
    private static final String BULK_RESULT_QUERY_QUERY_TYPE = "bulk-result-query";
    private static final String CLIENT_CERTIFICATE_HEADER = "X-CERT";
    /**
     * Sent only with gzipped uploads and carries the file's size before compression.
     */
    private static final String UNCOMPRESSED_CONTENT_LENGTH_HEADER = "Uncompressed-Content-Length";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_ENCODING_GZIP = "gzip";
    /**
     * Used as both the total and the per-route limit, so all 20 pooled connections can serve the
     * single BDI host.
     */
    private static final int MAX_TOTAL_CONNECTIONS = 20;

    private String host;
    private String port;
    /**
     * Stays null when no certificate is configured, and then every request omits the X-CERT
     * header.
     */
    private String encodedPem;

    /**
     * Evaluated once, when the class loads, so a later change to the property has no effect. The
     * value is https unless the property holds something Boolean.valueOf does not read as true;
     * for example, unset or empty gives https, while "false" or "no" gives http.
     */
    private static final boolean useSSL = System.getProperty(BDI_USE_SSL_PARAM) == null
            || System.getProperty(BDI_USE_SSL_PARAM).isEmpty()
            || Boolean.valueOf(System.getProperty(BDI_USE_SSL_PARAM));

    private final CloseableHttpClient httpClient;

    /**
     * Delegates with a null proxy configuration, so requests connect directly.
     */
    BdiClientImpl(String host, String port) {
        this(host, port, null);
    }

    BdiClientImpl(final String host, final String port, final BdiProxyConfiguration proxyConfiguration) {

        LOGGER.info("Init Bdi client - start");

        this.host = host;
        this.port = port;

        // Runs before the HTTP client is built; certificate problems are only logged, so
        // construction still succeeds without a certificate.
        setEncodedPem();

        final PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(MAX_TOTAL_CONNECTIONS);
        cm.setDefaultMaxPerRoute(MAX_TOTAL_CONNECTIONS);

        // Timeouts are in milliseconds: 20 seconds to connect and 120 seconds of socket inactivity
        // while reading.
        final RequestConfig.Builder config = RequestConfig.custom()
                .setConnectTimeout(20000)
                .setSocketTimeout(120000);

        CredentialsProvider credentialsProvider = null;

        // A proxy is configured only when its host is non-empty; the port is used exactly as
        // given.
        if (proxyConfiguration != null && proxyConfiguration.getHost() != null && !proxyConfiguration.getHost().isEmpty()) {
            HttpHost proxyHost = new HttpHost(proxyConfiguration.getHost(), proxyConfiguration.getPort());
            config.setProxy(proxyHost);

            // Credentials are registered only when both user and password are non-empty, and they
            // are scoped to the proxy's host and port. Otherwise the proxy is used without
            // authentication.
            if (proxyConfiguration.getUser() != null && !proxyConfiguration.getUser().isEmpty() &&
                    proxyConfiguration.getPassword() != null && !proxyConfiguration.getPassword().isEmpty()) {
                AuthScope proxyAuthScope = new AuthScope(proxyConfiguration.getHost(), proxyConfiguration.getPort());
                Credentials credentials = new UsernamePasswordCredentials(proxyConfiguration.getUser(), proxyConfiguration.getPassword());

                credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(proxyAuthScope, credentials);
            }
        }

        // LaxRedirectStrategy also follows redirects for POST requests, not only for GET and HEAD.
        HttpClientBuilder httpClientBuilder = HttpClients.custom()
                .setConnectionManager(cm)
                .setRedirectStrategy(new LaxRedirectStrategy())
                .setDefaultRequestConfig(config.build());

        if (credentialsProvider != null) {
            httpClientBuilder = httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }

        httpClient = httpClientBuilder.build();

        LOGGER.info("Init Bdi client - finish");
    }

    @Override
    public String getResult(String dataType, String product, long tenantId, String workspace, String dataId) {
        // validate throws IllegalArgumentException before any network traffic, and that exception
        // is not wrapped in ClientException.
        validate(dataType, product, tenantId, workspace, dataId);
        return get(buildUrl(dataType, RESULT_QUERY_QUERY_TYPE, product, tenantId, workspace, dataId, Collections.emptyMap()));
    }

    /**
     * tenantId is never checked; it appears only in the error message. A whitespace-only value
     * counts as empty.
     */
    private static void validate(String dataType, String product, long tenantId, String workspace, String dataId) {
        if (isEmptyOrNull(dataType)
                || isEmptyOrNull(product)
                || isEmptyOrNull(workspace)
                || isEmptyOrNull(dataId)) {
            throw new IllegalArgumentException("One of BDI parameters is null or empty for tenant " + tenantId
                    + ", dataType:" + dataType + " product:" + product + " workspace:" + workspace + " dataId:" + dataId);
        }
    }

    private static boolean isEmptyOrNull(String value) {
        return (value == null || value.trim().length() == 0);
    }

    @Override
    public String getBulkResult(String dataType, String product, long tenantId, String workspace, List<String> dataIdList) {
        // A fixed non-empty id is passed, so only the other three string fields are checked. The
        // id list itself is not validated, and a null list throws NullPointerException in the loop
        // below.
        validate(dataType, product, tenantId, workspace, "ignore");
        String listDelimiter = "";
        StringBuilder dataIdStr = new StringBuilder();
        // Ids are comma-joined and their commas not escaped, so an id containing a comma reads as two. For
        // example, ["a","b"] gives "a,b", and an empty list gives an empty dataid.
        for (String dataId : dataIdList) {
            dataIdStr.append(listDelimiter).append(dataId);
            listDelimiter = ",";
        }
        return get(buildUrl(dataType, BULK_RESULT_QUERY_QUERY_TYPE, product, tenantId, workspace, dataIdStr.toString(), Collections.emptyMap()));
    }

    @Override
    public String getData(String dataType, String product, long tenantId, String workspace, String dataId,
                          long from, long size, String searchString) {
        validate(dataType, product, tenantId, workspace, dataId);
        // from and size are sent without range checks, e.g. from=0 and size=50. A null
        // searchString is left out entirely, while an empty one is still sent as searchString=.
        final Map<String, String> params = new HashMap<>();
        params.put(FROM_PARAM, String.valueOf(from));
        params.put(SIZE_PARAM, String.valueOf(size));
        if (searchString != null) {
            params.put(SEARCH_STRING_PARAM, searchString);
        }
        return get(buildUrl(dataType, DATA_READ_QUERY_TYPE, product, tenantId, workspace, dataId, params));
    }

    @Override
    public void post(String dataType, String product, long tenantId, String workspace, String dataId, JSONObject body) {
        validate(dataType, product, tenantId, workspace, dataId);
        // Delegates to the overload below with no extra query parameters.
        post(dataType, product, tenantId, workspace, dataId, body, Collections.emptyMap());
    }

    @Override
    public void post(String dataType, String product, long tenantId, String workspace, String dataId, JSONObject body, Map<String, String> additionalQueryParams) {
        validate(dataType, product, tenantId, workspace, dataId);
        // The catch wraps every exception, including the ClientException thrown for a non-200
        // status and a NullPointerException from a null body. The validate call above sits outside
        // the try, so its IllegalArgumentException is not wrapped.
        try {
            String url = buildUrl(dataType, DATA_IN_QUERY_TYPE, product, tenantId, workspace, dataId, additionalQueryParams);
            HttpPost request = new HttpPost(url);
            if (encodedPem != null) {
                request.setHeader(CLIENT_CERTIFICATE_HEADER, encodedPem);
            }

            request.setEntity(new StringEntity(body.toString(), StandardCharsets.UTF_8));
            // This explicit header takes precedence over the text/plain content type that the
            // StringEntity carries, so the body is sent as application/json encoded in UTF-8.
            request.setHeader(HttpHeaders.CONTENT_TYPE, CONTENT_TYPE_JSON);

            executeRequest(request);
        } catch (Exception e) {
            throw new ClientException("Failed to send data to bdi.", e);
        }
    }

    @Override
    public void post(String dataType, String product, long tenantId, String workspace, String dataId, File file) {
        validate(dataType, product, tenantId, workspace, dataId);
        post(dataType, product, tenantId, workspace, dataId, file, Collections.emptyMap());
    }

    @Override
    public void post(String dataType, String product, long tenantId, String workspace, String dataId, File file, Map<String, String> additionalQueryParams) {
        validate(dataType, product, tenantId, workspace, dataId);
        String url = null;
        // Only IOException is wrapped here. ClientException is unchecked, so a non-200 status or a
        // compression failure propagates as it is. A missing file reports length 0, is sent as a
        // FileEntity, and fails with an IOException when the request is executed.
        try {
            url = buildUrl(dataType, DATA_IN_QUERY_TYPE, product, tenantId, workspace, dataId, additionalQueryParams);
            HttpPost request = new HttpPost(url);
            if (encodedPem != null) {
                request.setHeader(CLIENT_CERTIFICATE_HEADER, encodedPem);
            }
            long fileSize = file.length();
            // For example, a 5000-byte file is sent gzipped with Uncompressed-Content-Length:
            // 5000, while a 900-byte file is streamed raw.
            if (fileSize > MIN_SIZE4ZIP) {
                request.setHeader(HttpHeaders.CONTENT_ENCODING, CONTENT_ENCODING_GZIP);
                request.setHeader(UNCOMPRESSED_CONTENT_LENGTH_HEADER, String.valueOf(fileSize));
                request.setEntity(createGZipEntity(file));
            } else {
                request.setEntity(new FileEntity(file));
            }
            executeRequest(request);
        } catch (IOException e) {
            throw new ClientException("Failed to send data to bdi. url: " + url, e);
        }
    }

    /**
     * Shared by getResult, getBulkResult and getData. The failing URL is included in the wrapped
     * exception to help diagnosis.
     */
    private String get(String url) {
        try {
            HttpGet request = new HttpGet(url);
            if (encodedPem != null) {
                request.setHeader(CLIENT_CERTIFICATE_HEADER, encodedPem);
            }
            return executeRequest(request);
        } catch (IOException e) {
            throw new ClientException("Failed to get data from bdi. url: " + url, e);
        }
    }

    /**
     * Executes an HTTP request
     *
     * @param request HTTP request
     * @return Response body as String
     * @throws IOException In case of communication failure
     */
    private String executeRequest(HttpRequestBase request) throws IOException {
        HttpResponse httpResponse = null;
        String responseString;
        // The body is read in full before the status check, so the error message can include the
        // server's response text. When the response declares a content type without a charset,
        // UTF-8 is used.
        try {
            httpResponse = httpClient.execute(request);
            HttpEntity entity = httpResponse.getEntity();
            ContentType entityContentType = ContentType.getOrDefault(entity);
            Charset charset = entityContentType.getCharset() != null ? entityContentType.getCharset() : StandardCharsets.UTF_8;
            responseString = EntityUtils.toString(entity, charset);
            // Only 200 counts as success; any other status, including 201 and 204, raises
            // ClientException.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new ClientException(String.format("Response status: %d, response message: %s, request url: %s"
                        , httpResponse.getStatusLine().getStatusCode(), responseString, request.getURI()));
            }
        } finally {
            // Runs even when the status check throws. Consuming the entity and closing the
            // response returns the connection to the 20-connection pool; without this, the pool
            // would eventually run out.
            if (httpResponse != null) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
                HttpClientUtils.closeQuietly(httpResponse);
            }
        }
        return responseString;
    }

    /**
     * Create an HTTP URL (With Host, DataType, Product, tenantId, Workspace, DataId and HTTP parameters)
     *
     * @param dataType              Data type
     * @param queryType             BDI resource name
     * @param product               Product name
     * @param tenantId              Tenant id
     * @param workspace             Workspace name
     * @param dataId                Data id
     * @param additionalQueryParams BDI resource HTTP parameters name-value map
     * @return HTTP url String
     */
    private String buildUrl(String dataType, String queryType, String product, long tenantId, String workspace, String dataId,
                            Map<String, String> additionalQueryParams) {
        String protocol = useSSL ? SECURE_APP_PROTOCOL : NON_SECURE_APP_PROTOCOL;
        String url = String.format("%s://%s:%s/rest-service/api%s?product=%s&tenantid=%d&workspace=%s&dataid=%s", protocol, host, port,
                URLEncodedUtils.formatSegments(dataType, queryType), encodeParam(product), tenantId, encodeParam(workspace), encodeParam(dataId));
        // Extra parameters are appended in the map's iteration order, with each key and value
        // encoded; a null key or value makes URLEncoder throw NullPointerException.
        for (Map.Entry<String, String> entry : additionalQueryParams.entrySet()) {
            url = url.concat("&");
            url = url.concat(encodeParam(entry.getKey()) + "=" + encodeParam(entry.getValue()));
        }
        return url;
    }

    /**
     * @param string string to encode
     * @return encoded string
     */
    private String encodeParam(String string) {
        try {
            // Uses form encoding, so a space becomes "+", e.g. "my ws" becomes "my+ws", and "&"
            // becomes "%26".
            return URLEncoder.encode(string, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new ClientException(String.format("Received bad query parameter: %s", string), e);
        }
    }

    /**
     * The pem_file path takes precedence over pem_file_content. If the path is set but the file
     * cannot be read, the error is logged and pem_file_content is not tried, so encodedPem stays
     * null. The PEM text is turned into bytes with the platform default charset before Base64
     * encoding.
     */
    private void setEncodedPem() {
        String filePath = System.getProperty("pem_file");
        String errorMsg = "We can not find the client certificate for BDI, ignore only if this is a non secured environment";

        if (filePath != null && !filePath.isEmpty()) { //use file
            try {
                Reader reader = new FileReader(filePath);
                String pem = readToString(reader);
                encodedPem = DatatypeConverter.printBase64Binary(pem.getBytes());
            } catch (Exception ex) {
                LOGGER.error(errorMsg, ex);
            }
        } else { //use string
            String pem = System.getProperty("pem_file_content");
            if (pem != null && !pem.isEmpty()) {
                encodedPem = DatatypeConverter.printBase64Binary(pem.getBytes());
            } else {
                LOGGER.error(errorMsg);
            }
        }
    }

    private String readToString(Reader reader) {
        try (BufferedReader bufferedReader = new BufferedReader(reader)) {
            StringBuilder builder = new StringBuilder();
            // Every line, including the last, is followed by the system line separator, so a file
            // "a\nb" read on Windows becomes "a\r\nb\r\n" before encoding.
            for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) { //while not eof
                builder.append(line).append(System.lineSeparator());
            }
            return builder.toString();
        } catch (IOException e) {
            throw new ClientException("Failed to read error message from server", e);
        }
    }

    /**
     * @param file the file to zip
     */
    private ByteArrayEntity createGZipEntity(File file) {
        // The whole compressed file is buffered in memory, and the entity is labelled
        // application/xml whatever the file contains.
        try (FileInputStream inputStream = new FileInputStream(file);
             ByteArrayOutputStream arr = new ByteArrayOutputStream()) {
            // the zipper must be closed before reading the buffer so the gzip trailer is written
            try (GZIPOutputStream zipper = new GZIPOutputStream(arr)) {
                byte[] buffer = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop.
                while ((len = inputStream.read(buffer)) > 0) {
                    zipper.write(buffer, 0, len);
                }
            }
            return new ByteArrayEntity(arr.toByteArray(), ContentType.APPLICATION_XML);
        } catch (IOException ex) {
            throw new ClientException("Failed to create GZip entity.", ex);
        }
    }

    @Override
    public void close() throws IOException {
        // Shuts down the pooled connections, after which this instance can no longer send
        // requests.
        httpClient.close();
    }
}
