/*
 * Checks the logging client against a local stub service that is started before each test on a
 * fresh temporary folder holding web/a.log and web/b.log. The client reaches the stub only through
 * the JVM-wide proxy properties that serve sets, and it authenticates with the password from the
 * environment.
 */
package com.torneno.logging;

import static org.junit.jupiter.api.Assertions.*;

import com.torneno.jsonrpc.JSONObject;
import java.io.*;
import java.nio.file.*;
import java.util.List;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import stubs.SiteLoggingService;

class LoggingServiceClientTest {

    @TempDir
    Path logs;
    LoggingServiceClient client = new LoggingServiceClient();

    @BeforeEach
    void start() throws IOException {
        Files.createDirectory(logs.resolve("web"));
        Files.writeString(logs.resolve("web/a.log"), "started");
        Files.writeString(logs.resolve("web/b.log"), "stopped");
        serve(System.getenv("WEBAPP_SITE_LOGGING_PASSWORD"));
    }

    void serve(String password) throws IOException {
        // Port 0 lets the stub take any free port, and the port it actually bound is read back
        // from the server.
        int port = SiteLoggingService.start(logs, password, 0).getAddress().getPort();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + port);
    }

    @Test
    void listsFolder() throws IOException {
        assertEquals("[\"a.log\",\"b.log\"]", client.listContents("web"));
    }

    @Test
    void readsMetadata() throws IOException {
        // The stub reports the file size in bytes, and "started" is 7 bytes.
        assertEquals(7, new org.json.JSONObject(client.getMetadata("web/a.log")).getInt("size"));
    }

    @Test
    void streamsContents() throws IOException {
        assertEquals("started", new String(client.getContents("web/a.log").readAllBytes()));
    }

    @Test
    void compressesLogs() throws IOException {
        JSONObject body = new JSONObject();
        body.put("files", List.of("a.log", "b.log"));
        assertEquals("{\"compressed\":[\"a.log.gz\",\"b.log.gz\"]}",
                new String(client.callLoggingCompressionEndpoint("web", body).readAllBytes()));
        assertEquals("stopped", new String(new GZIPInputStream(Files.newInputStream(logs.resolve("web/b.log.gz"))).readAllBytes()));
    }

    @Test
    void failuresThrow() throws IOException {
        // c.log does not exist, so the stub answers 404.
        assertThrows(IOException.class, () -> client.getContents("web/c.log"));
        // A second stub with another password takes over the proxy port, so the environment
        // password now gets 401.
        serve("other");
        assertThrows(IOException.class, () -> client.listContents("web"));
    }
}
