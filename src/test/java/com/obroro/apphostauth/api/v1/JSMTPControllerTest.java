/*
 * Tests the SMTP settings endpoints against an in-process GreenMail server on a random port:
 * reading the defaults, changing the settings, sending a test mail through the changed sender, and
 * a failed send once the server is stopped. Each test starts with no stored settings and only the
 * root user, so the defaults apply. A second test checks that a user created without roles is
 * refused on all three endpoints.
 */
package com.obroro.apphostauth.api.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jayway.jsonpath.JsonPath;
import com.obroro.apphostauth.service.JUserService;
import com.obroro.apphostauth.service.repository.IPropertyRepository;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class JSMTPControllerTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private IPropertyRepository propertyRepository;

    @Autowired
    private JUserService userService;

    /**
     * A fresh mail server for each test instance; the dynamic port avoids clashes and is read back
     * to build the settings.
     */
    private final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

    @BeforeEach
    void startMailServer() {
        // Removing every settings row brings back the defaults, e.g. port 587 in the first GET
        // below.
        propertyRepository.deleteAll();
        // Root is kept so its token can still be had; users left by other tests are removed.
        userService.findAll().stream().filter(user -> !user.isRoot()).forEach(user -> userService.delete(user.getId()));
        greenMail.start();
    }

    @AfterEach
    void stopMailServer() {
        greenMail.stop();
    }

    /**
     * Logs in and returns the value ready for the Authorization header.
     */
    private String bearer(String login, String password) throws Exception {
        String answer = mvc.perform(post("/api/v1/token").contentType(MediaType.APPLICATION_JSON)
                .content("{\"login\":\"" + login + "\",\"password\":\"" + password + "\"}"))
                .andReturn().getResponse().getContentAsString();
        return "Bearer " + JsonPath.read(answer, "$.token");
    }

    private String settings(int port) {
        // An empty username, so the sender is expected to reach GreenMail without logging in.
        return "{\"smtp_host\":\"127.0.0.1\",\"smtp_port\":\"" + port + "\",\"smtp_username\":\"\",\"password_recovery_email\":\"noreply@example.com\"}";
    }

    @Test
    void settingsAreChangedAndTheTestMailGoesThroughThem() throws Exception {
        String root = bearer("root", "root");

        // Before any change the defaults show: SMTP port "587" and https "false".
        mvc.perform(get("/api/v1/smtp").header(HttpHeaders.AUTHORIZATION, root))
                .andExpect(jsonPath("$.smtp_port").value("587"))
                .andExpect(jsonPath("$.https").value("false"));

        // The PUT changes the shared mail sender bean, so the test mail below goes to GreenMail.
        mvc.perform(put("/api/v1/smtp").header(HttpHeaders.AUTHORIZATION, root).contentType(MediaType.APPLICATION_JSON)
                .content(settings(greenMail.getSmtp().getPort())))
                .andExpect(status().isOk());
        mvc.perform(get("/api/v1/smtp").header(HttpHeaders.AUTHORIZATION, root))
                .andExpect(jsonPath("$.smtp_host").value("127.0.0.1"))
                .andExpect(jsonPath("$.smtp_port").value(String.valueOf(greenMail.getSmtp().getPort())))
                .andExpect(jsonPath("$.password_recovery_email").value("noreply@example.com"));

        mvc.perform(post("/api/v1/smtp/test-email").header(HttpHeaders.AUTHORIZATION, root).contentType(MediaType.TEXT_PLAIN).content("bob@example.com"))
                .andExpect(status().isOk());
        // GreenMail keeps what it received: exactly one message, subject "Teste", to the recipient
        // sent in the body.
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Teste", received[0].getSubject());
        assertEquals("bob@example.com", received[0].getAllRecipients()[0].toString());

        // With the server down the send fails, and the controller turns that into 400.
        greenMail.stop();
        mvc.perform(post("/api/v1/smtp/test-email").header(HttpHeaders.AUTHORIZATION, root).contentType(MediaType.TEXT_PLAIN).content("bob@example.com"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void onlyRootAdminAndAdvancedUsersReachTheSettings() throws Exception {
        // Created without a userRole; the 403 answers below show that its roles reach none of the
        // settings endpoints.
        mvc.perform(post("/api/v1/users").header(HttpHeaders.AUTHORIZATION, bearer("root", "root")).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"Bob\",\"username\":\"bob\",\"password\":\"secret2\"}"))
                .andExpect(status().isOk());
        String normal = bearer("bob", "secret2");

        mvc.perform(get("/api/v1/smtp").header(HttpHeaders.AUTHORIZATION, normal)).andExpect(status().isForbidden());
        mvc.perform(put("/api/v1/smtp").header(HttpHeaders.AUTHORIZATION, normal).contentType(MediaType.APPLICATION_JSON)
                .content(settings(greenMail.getSmtp().getPort())))
                .andExpect(status().isForbidden());
        mvc.perform(post("/api/v1/smtp/test-email").header(HttpHeaders.AUTHORIZATION, normal).contentType(MediaType.TEXT_PLAIN).content("bob@example.com"))
                .andExpect(status().isForbidden());
    }
}
