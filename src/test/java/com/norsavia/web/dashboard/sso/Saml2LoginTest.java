/*
 * Checks SAML2 sign-on configured by test properties from an identity provider metadata file and a
 * service provider keystore. The tests read the service provider metadata and follow the redirect
 * that carries a signed, deflated AuthnRequest. They also check that unauthenticated API calls get
 * 511, and that the success handler stores the signed-in user. No identity provider runs, so the
 * last test builds the authenticated principal by hand and calls the success handler directly. It
 * then reads /api/auth/samluser through MockMvc with the resulting authentication and renews the
 * token over real HTTP. The security context is cleared after each test, because the handler
 * leaves the authentication in the thread's context.
 */
package com.norsavia.web.dashboard.sso;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsavia.web.dashboard.DashboardTestBase;
import com.norsavia.web.dashboard.auth.models.GroupInfo;
import com.norsavia.web.dashboard.auth.models.Role;
import com.norsavia.web.dashboard.auth.models.UserInfo;
import com.norsavia.web.dashboard.auth.repository.GroupMembershipRepository;
import com.norsavia.web.dashboard.auth.repository.GroupRepository;
import com.norsavia.web.dashboard.auth.security.services.GriffinSaml2AuthenticationSuccessHandler;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.http.client.ClientHttpRequestFactorySettings.Redirects;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.saml2.provider.service.authentication.DefaultSaml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/** SAML2 sign-on with the identity provider's metadata stand-in (stubs/saml2/idp-metadata.xml). */
@AutoConfigureMockMvc
@TestPropertySource(properties = {
        "griffin.auth.saml2.enable=true",
        "griffin.auth.saml2.idp.metadata=stubs/saml2/idp-metadata.xml",
        "griffin.auth.saml2.sp.entityid=dashboard-sp",
        "griffin.auth.saml2.sp.keystore=stubs/saml2/sp-keystore.p12",
        "griffin.auth.saml2.sp.keyalias=sp",
        "griffin.auth.saml2.sp.keystorepassword=changeit",
        "griffin.auth.saml2.attributes.email=http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress",
        "griffin.auth.role.groups.admin=sso_saml_admins"})
class Saml2LoginTest extends DashboardTestBase {

    // Prefix of the claim attribute names on the principal; the email property on the class uses
    // the same prefix.
    static final String CLAIMS = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/";
    // Stored as the admin group's SAML object id, so a group claim holding it maps to
    // sso_saml_admins by id rather than by name.
    static final String ADMINS_OBJECT_ID = "6f1c2a0e-5d3b-4e7a-9c1f-2b8d4e6a0c35";

    @Autowired
    GriffinSaml2AuthenticationSuccessHandler successHandler;

    @Autowired
    GroupRepository groupRepository;

    @Autowired
    GroupMembershipRepository membershipRepository;

    @Autowired
    MockMvc mvc;

    @AfterEach
    void clearContext() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void serviceProviderMetadataNamesEntityIdSigningKeyAndAssertionConsumer() {
        // The registration id griffin in this path must match the one in the assertion consumer
        // URL the body is expected to name.
        ResponseEntity<String> resp = rest.getForEntity("/saml2/service-provider-metadata/griffin", String.class);
        assertThat(resp.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(resp.getBody()).contains("entityID=\"dashboard-sp\"").contains("KeyDescriptor use=\"signing\"")
                .contains("AssertionConsumerService").contains("/login/saml2/sso/griffin");
    }

    @Test
    void authenticateRedirectsToIdpWithSignedAuthnRequest() throws Exception {
        // Redirects are not followed, so the 302 and its Location header can be read.
        ResponseEntity<String> resp = rest.withRedirects(Redirects.DONT_FOLLOW)
                .getForEntity("/saml2/authenticate/griffin", String.class);
        assertThat(resp.getStatusCode()).isEqualTo(HttpStatus.FOUND);
        URI location = resp.getHeaders().getLocation();
        assertThat(location.toString()).startsWith("http://127.0.0.1:8090/idp/sso?SAMLRequest=")
                .contains("&SigAlg=").contains("&Signature=");

        // The regex keeps only the SAMLRequest value from the raw query, and URL decoding restores
        // base64 characters such as + and /.
        String encoded = URLDecoder.decode(location.getRawQuery().replaceFirst("^SAMLRequest=([^&]*).*", "$1"),
                StandardCharsets.UTF_8);
        // The request is deflated without a zlib header, so the Inflater is built with nowrap true
        // and inflated in 4 KB chunks until the stream ends.
        Inflater inflater = new Inflater(true);
        inflater.setInput(Base64.getDecoder().decode(encoded));
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!inflater.finished()) {
            xml.write(buf, 0, inflater.inflate(buf));
        }
        assertThat(xml.toString(StandardCharsets.UTF_8)).contains("AuthnRequest")
                .contains("Destination=\"http://127.0.0.1:8090/idp/sso\"")
                .contains(">dashboard-sp</");
    }

    @Test
    void unauthenticatedApiCallPointsAtSamlLogin() {
        ResponseEntity<String> resp = rest.getForEntity("/api/auth/users", String.class);
        // 511 rather than 401, with a Location that points at the SAML start URL, so a client
        // knows where to send the browser.
        assertThat(resp.getStatusCode().value()).isEqualTo(511);
        assertThat(resp.getHeaders().getFirst("location")).isEqualTo("/saml2/authenticate/griffin");
    }

    @Test
    void successHandlerStoresUserAndSamlUserAnswersLoggedInResponse() throws Exception {
        // Reuses the group if an earlier run saved it; the object id is set only when the group is
        // first created.
        GroupInfo admins = groupRepository.findByGroupNameLowercase("sso_saml_admins").orElseGet(() -> {
            GroupInfo g = new GroupInfo("sso_saml_admins");
            g.setSamlObjectId(ADMINS_OBJECT_ID);
            return groupRepository.save(g);
        });
        // sso_saml_ops has no object id and is expected to be matched by its name in the group
        // claim.
        if (groupRepository.findByGroupNameLowercase("sso_saml_ops").isEmpty()) {
            groupRepository.save(new GroupInfo("sso_saml_ops"));
        }
        // what Spring's response validation hands on: the asserted name and attributes
        DefaultSaml2AuthenticatedPrincipal principal = new DefaultSaml2AuthenticatedPrincipal("sso_sam", Map.of(
                CLAIMS + "name", List.of("sso_sam"),
                CLAIMS + "givenname", List.of("Sam"),
                CLAIMS + "surname", List.of("Single"),
                CLAIMS + "emailaddress", List.of("sam@dashboard.test"),
                "http://schemas.microsoft.com/ws/2008/06/identity/claims/groups",
                        List.of(ADMINS_OBJECT_ID, "sso_saml_ops", "not-a-group")));
        // The raw response string and the empty authority list are not checked by the assertions
        // below.
        Saml2Authentication assertion = new Saml2Authentication(principal, "<samlp:Response/>", List.of());

        MockHttpServletResponse redirect = new MockHttpServletResponse();
        successHandler.onAuthenticationSuccess(new MockHttpServletRequest(), redirect, assertion);
        assertThat(redirect.getRedirectedUrl()).isEqualTo("/");
        // Read after the handler runs, because the handler installs it; it is passed to MockMvc
        // below.
        Authentication signedIn = SecurityContextHolder.getContext().getAuthentication();

        UserInfo stored = userRepository.findByUsernameLowercase("sso_sam").orElseThrow();
        assertThat(stored.getExternalAuth()).isTrue();
        assertThat(stored.getRoleId()).isEqualTo(Role.ADMINISTRATOR.getValue());
        assertThat(stored.getEmail()).isEqualTo("sam@dashboard.test");
        // "not-a-group" matches no stored group and is dropped, so exactly these two memberships
        // remain.
        assertThat(membershipRepository.findByUser(stored)).extracting(gm -> gm.getGroup().getGroupName())
                .containsExactlyInAnyOrder("sso_saml_admins", "sso_saml_ops");

        // authentication(signedIn) sets the principal on the mock request, so no session cookie is
        // needed.
        String body = mvc.perform(get("/api/auth/samluser").with(authentication(signedIn)))
                .andReturn().getResponse().getContentAsString();
        JsonNode json = new ObjectMapper().readTree(body);
        assertThat(json.path("username").asText()).isEqualTo("sso_sam");
        assertThat(json.path("firstName").asText()).isEqualTo("Sam");
        assertThat(json.path("roleName").asText()).isEqualTo("Administrator");
        assertThat(json.path("id").asLong()).isEqualTo(stored.getId());
        assertThat(json.path("samlUser").asBoolean()).isTrue();
        assertThat(json.path("extUser").asBoolean()).isTrue();
        assertThat(json.path("groups").toString()).contains("sso_saml_admins", "sso_saml_ops", "Everyone");
        assertThat(json.path("accessToken").asText()).isNotEmpty();

        // the refresh token issued by the handler is stored and renews the access token
        ResponseEntity<String> renewed = rest.postForEntity("/api/auth/refreshtoken",
                Map.of("refreshToken", json.path("refreshToken").asText()), String.class);
        assertThat(renewed.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(renewed.getBody()).isNotEmpty();
    }
}
