/*
 * Wraps HTTP calls to a remote logging service: listing paths, reading metadata, streaming log
 * contents and posting JSON to a log-compression endpoint. Every public method builds a URL from a
 * fixed endpoint constant plus a caller-supplied suffix, then goes through makeHttpRequest, which
 * sets the method and the Authorization header. Text responses are read fully and closed here,
 * while stream results are handed to the caller open.
 */
package com.torneno.logging;

import com.torneno.jsonrpc.JSONObject;
import com.google.common.base.Suppliers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.apache.commons.io.IOUtils;

public class LoggingServiceClient {

    private static final String LOGGING_SERVICE_API = "http://site-logging-service:8000/v1/";
    /**
     * Callers append their path or container name directly to these endpoint prefixes, with no
     * encoding or separator added.
     */
    private static final String LIST_CONTENTS_ENDPOINT = LOGGING_SERVICE_API + "list/";
    private static final String GET_METADATA_ENDPOINT = LOGGING_SERVICE_API + "metadata/";
    private static final String GET_CONTENTS_ENDPOINT = LOGGING_SERVICE_API + "log/";
    private static final String COMPRESS_LOGS_ENDPOINT = LOGGING_SERVICE_API + "compress-logs/";

    // The token is read from the environment once and reused for every request.
    private static final Supplier<String> AUTH_TOKEN_SUPPLIER = Suppliers.memoize(LoggingServiceClient::getAuthToken);

    private static String getAuthToken() {
        return System.getenv().get("WEBAPP_SITE_LOGGING_PASSWORD");
    }

    public String listContents(String remotePath) throws IOException {
        // The try-with-resources block closes the stream once the whole body has been read as
        // UTF-8. For an error status, getInputStream throws an IOException instead of returning.
        try (InputStream stream = makeHttpGetRequest(LIST_CONTENTS_ENDPOINT + remotePath).getInputStream()) {
            return IOUtils.toString(stream, StandardCharsets.UTF_8.name());
        }
    }

    public String getMetadata(String remotePath) throws IOException {
        try (InputStream stream = makeHttpGetRequest(GET_METADATA_ENDPOINT + remotePath).getInputStream()) {
            return IOUtils.toString(stream, StandardCharsets.UTF_8.name());
        }
    }

    /**
     * The stream is returned unread, so the caller owns it and must close it.
     */
    public InputStream getContents(String remotePath) throws IOException {
        return makeHttpGetRequest(GET_CONTENTS_ENDPOINT + remotePath).getInputStream();
    }

    public InputStream callLoggingCompressionEndpoint(String containerName, JSONObject requestBody) throws IOException {
        HttpURLConnection connection = makeHttpPostRequest(COMPRESS_LOGS_ENDPOINT + containerName);
        // Headers and setDoOutput must be set before getOutputStream connects, because request
        // properties cannot be changed after connecting.
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setDoOutput(true);

        // Closing the output stream completes the request body before the response is read.
        try(OutputStream os = connection.getOutputStream()) {
            os.write(requestBody.toString().getBytes(StandardCharsets.UTF_8));
            os.flush();
        }

        return connection.getInputStream();
    }

    private HttpURLConnection makeHttpPostRequest(String urlString) throws IOException {
        return makeHttpRequest(urlString, "POST");
    }

    private HttpURLConnection makeHttpGetRequest(String urlString) throws IOException {
        return makeHttpRequest(urlString, "GET");
    }

    /**
     * Creates an HttpURLConnection with authentication.
     * @param urlString The URL to which the request should be made.
     * @param method The HTTP method of the request.
     * @return An HttpURLConnection which can be configured further with headers, request body, etc.
     * @throws IOException if a connection cannot be formed.
     */
    private HttpURLConnection makeHttpRequest(String urlString, String method) throws IOException {
        URL logEndpointUrl = new URL(urlString);
        // openConnection only prepares the connection, and no traffic is sent until a stream is
        // requested.
        HttpURLConnection connection = (HttpURLConnection) logEndpointUrl.openConnection();
        connection.setRequestMethod(method);
        // Through the memoized supplier, the environment is read on the first request only.
        connection.setRequestProperty("Authorization", AUTH_TOKEN_SUPPLIER.get());
        return connection;
    }
}
