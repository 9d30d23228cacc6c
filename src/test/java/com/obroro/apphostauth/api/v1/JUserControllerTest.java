/*
 * Drives the user and token endpoints through MockMvc with the test profile. The tests cover
 * logins by username, e-mail or phone, per-module roles in tokens, reading, updating and deleting
 * users, uniqueness and extension checks, batch patches, role-filtered search and licence figures.
 * Before each test only root remains, and its token is kept in root. The helpers send a request
 * with an optional bearer token and JSON body. Tests that change the token lifetime or the licence
 * state put them back in finally blocks, so later tests see the startup values.
 */
package com.obroro.apphostauth.api.v1;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.obroro.apphostauth.service.JLicenseAuthService;
import com.obroro.apphostauth.service.JUserService;
import com.obroro.apphostauth.service.JwtService;
import com.obroro.licensesclient.entity.JErrorResponse;
import com.obroro.licensesclient.entity.JLicense;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
class JUserControllerTest {

    /**
     * ALICE holds a different role per module: ROLE_ADVANCED general, ROLE_NORMAL for ultra_rec,
     * ROLE_ADMIN for voice mail. It also has extension 1001 and a tag with a double space, to show
     * how tags are normalised.
     */
    private static final String ALICE = "{\"name\":\"Alice\",\"username\":\"alice\",\"email\":\"alice@example.com\",\"password\":\"secret1\","
            + "\"isAgent\":true,\"extension\":\"1001\",\"tag\":\"sales  north\",\"userRole\":[\"ROLE_ADVANCED\"],"
            + "\"generalRole\":\"ROLE_ADVANCED\",\"ultraRecRole\":\"ROLE_NORMAL\",\"voiceMailRole\":\"ROLE_ADMIN\"}";
    /**
     * BOB gives no roles and has a phone number, which a later test uses as its login.
     */
    private static final String BOB = "{\"name\":\"Bob\",\"username\":\"bob\",\"email\":\"bob@example.com\",\"phone\":\"5551234\",\"password\":\"secret2\"}";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private JUserService userService;

    @Autowired
    private JLicenseAuthService licenseService;

    @Autowired
    private JwtService jwtService;

    private String root;

    @BeforeEach
    void keepOnlyRoot() throws Exception {
        // Deleting every user but root gives each test the same start, whatever order the tests
        // run in.
        userService.findAll().stream().filter(user -> !user.isRoot()).forEach(user -> userService.delete(user.getId()));
        root = login("{\"login\":\"root\",\"password\":\"root\"}");
    }

    /**
     * Token and body are optional; null skips the Authorization header or the JSON content.
     */
    private ResultActions call(MockHttpServletRequestBuilder request, String token, String body) throws Exception {
        if (token != null) {
            request.header(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        }
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(body);
        }
        return mvc.perform(request);
    }

    private String login(String credentials) throws Exception {
        // Fails the test unless the login answers 200, then returns the bare token.
        String answer = call(post("/api/v1/token"), null, credentials).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return JsonPath.read(answer, "$.token");
    }

    private long create(String user) throws Exception {
        String answer = call(post("/api/v1/users"), root, user).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // JsonPath may give an Integer or a Long, so the id goes through Number.
        return ((Number) JsonPath.read(answer, "$.id")).longValue();
    }

    @Test
    void loginChoosesTheModuleRoleAndTokensGuardThePaths() throws Exception {
        create(ALICE);

        // The ultra_rec module picks ALICE's ROLE_NORMAL, and the answer shows that role alone;
        // the token carries the same role.
        String answer = call(post("/api/v1/token"), null, "{\"login\":\"alice\",\"password\":\"secret1\",\"nameModule\":\"ultra_rec\"}")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.user.username").value("alice"))
                .andExpect(jsonPath("$.user.userRole", contains("ROLE_NORMAL")))
                .andReturn().getResponse().getContentAsString();
        String ultraRec = JsonPath.read(answer, "$.token");
        // With only ROLE_NORMAL, the token may read users but not create them.
        call(post("/api/v1/users"), ultraRec, BOB).andExpect(status().isForbidden());
        call(get("/api/v1/users/readAllUsers"), ultraRec, null).andExpect(status().isOk());

        // Logging in by e-mail with no module gives ALICE's general role, ROLE_ADVANCED, which may
        // create users.
        String general = login("{\"login\":\"alice@example.com\",\"password\":\"secret1\"}");
        call(post("/api/v1/users"), general, BOB).andExpect(status().isOk());

        // A wrong password and a missing password both give 401.
        call(post("/api/v1/token"), null, "{\"login\":\"alice\",\"password\":\"wrong\"}").andExpect(status().isUnauthorized());
        call(post("/api/v1/token"), null, "{\"login\":\"alice\"}").andExpect(status().isUnauthorized());
        // A GET on the token path is not the open POST; an anonymous call answers 401 here, while
        // the users path below answers 403.
        call(get("/api/v1/token"), null, null).andExpect(status().isUnauthorized());
        call(get("/api/v1/users/readAllUsers"), null, null).andExpect(status().isForbidden());
    }

    @Test
    void tokenCheckGivesTheModuleRoleAndRefusesAnExpiredToken() throws Exception {
        create(ALICE);
        String token = login("{\"login\":\"alice\",\"password\":\"secret1\"}");

        // The module name is accepted in upper case here, and the check answers with ALICE's
        // voice-mail role, ROLE_ADMIN.
        call(post("/api/v1/token/valid?nameModule=VOICE_MAIL"), null, "{\"secret\":\"" + token + "\"}")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.username").value("alice"))
                .andExpect(jsonPath("$.userRole", contains("ROLE_ADMIN")));

        // The configured lifetime is kept so that finally can put it back for later tests.
        Object lifetime = ReflectionTestUtils.getField(jwtService, "expiration");
        // With a lifetime of -1000 ms, each new token expires a second before it is issued.
        ReflectionTestUtils.setField(jwtService, "expiration", -1000L);
        try {
            String expired = login("{\"login\":\"alice\",\"password\":\"secret1\"}");
            // The token check refuses the stale token with 401, while the filter just ignores it,
            // so the users path answers 403.
            call(post("/api/v1/token/valid"), null, "{\"secret\":\"" + expired + "\"}").andExpect(status().isUnauthorized());
            call(get("/api/v1/users/readAllUsers"), expired, null).andExpect(status().isForbidden());
        } finally {
            ReflectionTestUtils.setField(jwtService, "expiration", lifetime);
        }
    }

    @Test
    void usersAreCreatedReadUpdatedAndDeleted() throws Exception {
        long alice = create(ALICE);
        long bob = create(BOB);

        // The stored tag is split on blanks, upper-cased and joined by commas, e.g. "sales  north"
        // becomes "SALES,NORTH"; the password never appears in the answer.
        call(get("/api/v1/users/" + alice), root, null)
                .andExpect(jsonPath("$.tag").value("SALES,NORTH"))
                .andExpect(jsonPath("$.password").doesNotExist());
        // ALICE is the only user created as an agent, so both this lookup and the lists below hold
        // only ALICE, while readAllUsers lists all three.
        call(get("/api/v1/users/readByExtension?extension=1001"), root, null).andExpect(jsonPath("$.username").value("alice"));
        call(get("/api/v1/users/readAllUsername"), root, null).andExpect(jsonPath("$", contains("alice")));
        call(get("/api/v1/users/readAllAgents"), root, null)
                .andExpect(jsonPath("$[*].extension", contains("1001")))
                .andExpect(jsonPath("$[*].name", contains("Alice")));
        call(get("/api/v1/users/readAllUsers"), root, null).andExpect(jsonPath("$[*].username", containsInAnyOrder("root", "alice", "bob")));

        // The PUT repeats BOB's own e-mail and phone, and the uniqueness check lets a user keep
        // its own values.
        call(put("/api/v1/users/" + bob), root, "{\"name\":\"Bobby\",\"email\":\"bob@example.com\",\"phone\":\"5551234\"}")
                .andExpect(status().isOk());
        call(get("/api/v1/users/" + bob), root, null).andExpect(jsonPath("$.name").value("Bobby"));
        // BOB logs in by phone; a user without an admin-level role is refused when updating, even
        // when updating itself.
        String normal = login("{\"login\":\"5551234\",\"password\":\"secret2\"}");
        call(put("/api/v1/users/" + bob), normal, "{\"name\":\"Bobby\",\"userRole\":[\"ROLE_ADMIN\"]}").andExpect(status().isForbidden());

        // Ids go comma separated in one parameter; a successful delete answers 204.
        call(delete("/api/v1/users?ids=" + alice + "," + bob), root, null).andExpect(status().isNoContent());
        call(get("/api/v1/users/readAllUsers"), root, null).andExpect(jsonPath("$[*].username", contains("root")));
    }

    @Test
    void createRefusesLoginsTakenByAnotherUserAndBadExtensions() throws Exception {
        create(BOB);

        // Each refusal names the field whose value another user already holds; here it is a
        // username equal to BOB's.
        call(post("/api/v1/users"), root, "{\"name\":\"Carol\",\"username\":\"bob\",\"password\":\"secret3\"}")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Duplicate key"))
                .andExpect(jsonPath("$.field").value("username"));
        // An e-mail equal to BOB's username is refused on email, because logins are matched across
        // all three columns.
        call(post("/api/v1/users"), root, "{\"name\":\"Carol\",\"username\":\"carol\",\"email\":\"bob\",\"password\":\"secret3\"}")
                .andExpect(jsonPath("$.field").value("email"));
        call(post("/api/v1/users"), root, "{\"name\":\"Carol\",\"username\":\"carol\",\"phone\":\"bob@example.com\",\"password\":\"secret3\"}")
                .andExpect(jsonPath("$.field").value("phone"));
        // An extension containing a letter is refused.
        call(post("/api/v1/users"), root, "{\"name\":\"Carol\",\"username\":\"carol\",\"extension\":\"12a\",\"password\":\"secret3\"}")
                .andExpect(status().isBadRequest());
        // Only root and BOB remain, so none of the refused creations was saved.
        call(get("/api/v1/users/readAllUsers"), root, null).andExpect(jsonPath("$", hasSize(2)));
    }

    @Test
    void batchUpdateMergesTagsAndReplacesRoles() throws Exception {
        long alice = create(ALICE);
        long bob = create(BOB);

        // Tags are merged and roles are replaced: ALICE's SALES,NORTH plus north,vip gives
        // SALES,NORTH,VIP, without a second NORTH.
        call(patch("/api/v1/users?ids=" + alice + "," + bob), root, "{\"tag\":\"north,vip\",\"generalRole\":\"ROLE_ADMIN\"}")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.totalSuccesses").value(2));
        call(get("/api/v1/users/" + alice), root, null)
                .andExpect(jsonPath("$.tag").value("SALES,NORTH,VIP"))
                .andExpect(jsonPath("$.generalRole").value("ROLE_ADMIN"));
        // BOB had no tag, so it gets just NORTH,VIP.
        call(get("/api/v1/users/" + bob), root, null).andExpect(jsonPath("$.tag").value("NORTH,VIP"));

        // An id 1000 past the last one created does not exist, and the call answers 400.
        call(patch("/api/v1/users?ids=" + (bob + 1000)), root, "{\"tag\":\"vip\"}").andExpect(status().isBadRequest());
        String advanced = login("{\"login\":\"alice\",\"password\":\"secret1\"}");
        // An advanced caller may not run a batch patch.
        call(patch("/api/v1/users?ids=" + bob), advanced, "{\"tag\":\"vip\"}").andExpect(status().isForbidden());
    }

    @Test
    void searchShowsWhatTheCallersRoleMaySee() throws Exception {
        create(ALICE);
        create(BOB);
        // A user with both ADVANCED and NORMAL roles, which an advanced caller may still see.
        create("{\"name\":\"Eve\",\"username\":\"eve\",\"password\":\"secret5\",\"userRole\":[\"ROLE_ADVANCED\",\"ROLE_NORMAL\"]}");
        // A user with ROLE_ADMIN overall but ROLE_NORMAL for FLUX_ALARM, used by the module filter
        // below.
        create("{\"name\":\"Dave\",\"username\":\"dave\",\"password\":\"secret4\",\"userRole\":[\"ROLE_ADMIN\"],\"fluxGeneralRole\":\"ROLE_NORMAL\"}");

        // The query matches the two users created with e-mails; sorted by username in descending
        // order with a page size of 1, the first page holds bob and the total is 2.
        call(get("/api/v1/users?query=example&page=0&pageSize=1&field=username&dir=DESC"), root, null)
                .andExpect(jsonPath("$.totalElements").value(2))
                .andExpect(jsonPath("$.content[*].username", contains("bob")));
        // With nameModule set, the roles filter is applied to that module's role: only ALICE has
        // ADVANCED as its general role.
        call(get("/api/v1/users?roles=ROLE_ADVANCED&nameModule=GENERAL"), root, null).andExpect(jsonPath("$.content[*].username", contains("alice")));
        // Only the user created with a NORMAL fluxGeneralRole matches NORMAL for FLUX_ALARM.
        call(get("/api/v1/users?roles=ROLE_NORMAL&nameModule=FLUX_ALARM"), root, null).andExpect(jsonPath("$.content[*].username", contains("dave")));
        // For ULTRA_REC, ALICE's NORMAL role is the one that matches.
        call(get("/api/v1/users?roles=ROLE_NORMAL&nameModule=ULTRA_REC"), root, null).andExpect(jsonPath("$.content[*].username", contains("alice")));

        String advanced = login("{\"login\":\"alice\",\"password\":\"secret1\"}");
        // An advanced caller sees only users whose roles rank below admin: three of them, neither
        // root nor the admin user.
        call(get("/api/v1/users"), advanced, null)
                .andExpect(jsonPath("$.totalElements").value(3))
                .andExpect(jsonPath("$.content[*].username", containsInAnyOrder("alice", "bob", "eve")));
        String normal = login("{\"login\":\"bob\",\"password\":\"secret2\"}");
        // A normal caller sees only itself.
        call(get("/api/v1/users"), normal, null).andExpect(jsonPath("$.content[*].username", contains("bob")));
        // Asking for ROLE_ROOT still leaves root out of an advanced caller's results.
        call(get("/api/v1/users?roles=ROLE_ROOT"), advanced, null).andExpect(jsonPath("$.content[*].username", not(hasItem("root"))));
    }

    @Test
    void licenceInfoIsRefusedByTheLicenceServerAndCountsUsersWithALicence() throws Exception {
        // The refusal stored by the startup licence check is still in place, so the endpoint
        // answers 400.
        call(get("/api/v1/users/licenses/info"), root, null).andExpect(status().isBadRequest());

        create(BOB);
        // The stored refusal is kept for the finally block, and a licence of 10 without an error
        // is put in its place.
        JErrorResponse refusal = licenseService.getLicError();
        licenseService.setLicError(null);
        licenseService.setLic(new JLicense(10));
        try {
            // Only BOB counts as used, root does not: 10 total, 1 used, 9 available.
            call(get("/api/v1/users/licenses/info"), root, null)
                    .andExpect(jsonPath("$.totalLicenses").value(10))
                    .andExpect(jsonPath("$.usedLicenses").value(1))
                    .andExpect(jsonPath("$.availableLicenses").value(9));
            String normal = login("{\"login\":\"bob\",\"password\":\"secret2\"}");
            call(get("/api/v1/users/licenses/info"), normal, null).andExpect(status().isForbidden());
        } finally {
            // Puts back the state the startup check left, so other tests see it unchanged.
            licenseService.setLic(null);
            licenseService.setLicError(refusal);
        }
    }
}
