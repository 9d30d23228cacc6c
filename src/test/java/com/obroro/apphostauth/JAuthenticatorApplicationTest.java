/*
 * Runs the real start method twice against the configured database. The first run uses a port
 * where nothing listens, to see the error file written; the second uses a reachable port, to see
 * that file removed and a login succeed. A second test writes database and HTTPS settings through
 * JHttpsPropertyFileService and reads the file back.
 */
package com.obroro.apphostauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obroro.apphostauth.service.JHttpsPropertyFileService;

import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The start as main() runs it. The build points user.home under target/, where these tests keep
 * config.properties and error.properties.
 */
class JAuthenticatorApplicationTest {

    private static final Path DIR = Paths.get(System.getProperty("user.home"), ".obroro/authenticator-api");
    private static final Path CONFIG = DIR.resolve("config.properties");
    private static final Path ERROR = DIR.resolve("error.properties");
    /**
     * Port 0 picks a free port, read back from local.server.port; the test profile supplies the
     * other settings.
     */
    private static final String[] ARGS = { "--server.port=0", "--spring.profiles.active=test" };

    @BeforeAll
    static void makeTheFolder() throws Exception {
        Files.createDirectories(DIR);
    }

    private static Properties read(Path file) throws Exception {
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            props.load(reader);
        }
        return props;
    }

    @Test
    void startUsesTheConfiguredDatabaseAndRecordsWhyItFailed() throws Exception {
        // Port 1 on localhost is expected to refuse the connection, so the start fails and writes
        // error.properties.
        Files.writeString(CONFIG, "db.addr=localhost\ndb.port=1\n");
        assertThrows(Exception.class, () -> JAuthenticatorApplication.start(ARGS));
        // db.error holds the text of the innermost cause, such as a connection exception whose
        // message contains "Connection refused".
        assertTrue(read(ERROR).getProperty("db.error").contains("Connection refused"));

        // Expects a database listening on port 3306 of this machine.
        Files.writeString(CONFIG, "db.addr=localhost\ndb.port=3306\n");
        try (ConfigurableApplicationContext context = JAuthenticatorApplication.start(ARGS)) {
            // The good start deleted the error file that the failed start had just left.
            assertFalse(Files.exists(ERROR));

            String port = context.getEnvironment().getProperty("local.server.port");
            HttpResponse<String> login = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/v1/token"))
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString("{\"login\":\"root\",\"password\":\"root\"}")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // The root account seeded by the startup runner logs in with the test profile's
            // credentials.
            assertEquals(200, login.statusCode());
            assertTrue(login.body().contains("\"token\""));
        }
    }

    @Test
    void savingTheHttpsSettingsKeepsTheDatabaseAddress() throws Exception {
        // Starting from an empty file, so only these two saves put values in it.
        Files.writeString(CONFIG, "");
        JHttpsPropertyFileService service = new JHttpsPropertyFileService();
        // The HTTPS save comes second and must keep db.addr and db.port written by the first.
        assertTrue(service.saveDatabaseAddress("db.example", "3307"));
        service.saveProps(true, "/path/keystore.p12", "changeit");

        Properties props = read(CONFIG);
        assertEquals("db.example", props.getProperty("db.addr"));
        assertEquals("3307", props.getProperty("db.port"));
        assertEquals("true", props.getProperty("https.enabled"));
        assertEquals("/path/keystore.p12", props.getProperty("server.ssl.key-store"));
    }
}
