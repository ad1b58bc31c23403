/*
 * Sends login and logout requests through MockMvc against the web application context built from
 * ssb-servlet.xml, so the configured controller mapping and view resolution apply. The login page
 * must render the login view without an error attribute. When an error parameter is present, the
 * model must hold the error message. Logout must redirect to login.do.
 */
package pl.priravik.ssb;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

/** The controller as the web application's Spring configuration maps it. */
@SpringJUnitWebConfig(locations = "file:src/main/webapp/WEB-INF/ssb-servlet.xml")
class LoginControllerTest {

    @Autowired
    private WebApplicationContext kontext;
    private MockMvc mvc;

    @BeforeEach
    void aufbauen() {
        // Built anew before each test from the injected context, so no request state carries over
        // between tests.
        mvc = MockMvcBuilders.webAppContextSetup(kontext).build();
    }

    @Test
    void loginZeigtDieSeiteUndBeiFehlerDieMeldung() throws Exception {
        mvc.perform(get("/login.do"))
                .andExpect(status().isOk())
                .andExpect(view().name("login"))
                .andExpect(forwardedUrl("/WEB-INF/jsp/login.jsp"))
                .andExpect(model().attributeDoesNotExist("error"));
        // An error parameter, even an empty one, is enough to put the message into the model.
        mvc.perform(get("/login.do").param("error", ""))
                .andExpect(view().name("login"))
                .andExpect(model().attribute("error", "Błędne dane logowania"));
    }

    @Test
    void logoutLeitetZumLoginWeiter() throws Exception {
        // A principal named jan is attached to the request; the expected redirect is relative,
        // without a leading slash.
        mvc.perform(get("/logout.do").principal(() -> "jan"))
                .andExpect(status().is3xxRedirection())
                .andExpect(redirectedUrl("login.do"));
    }
}
