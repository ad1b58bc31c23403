/*
 * Checks that the token, company data, system mode and user given to SessionManager survive a
 * program start. The values are set in this JVM, then SessionManager is loaded a second time
 * through a separate class loader, and its static getters must return the same values.
 */
package com.elvato.MitarbeiterVerwaltung.service;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SessionManagerTest {

    /** Calls a static method of SessionManager as loaded by a fresh program start. */
    private static Object nachNeustart(ClassLoader neu, String methode) throws Exception {
        // Looks the method up on the class copy from the given loader, not on the SessionManager
        // already loaded, and invokes it with a null target because it is static.
        Method m = neu.loadClass(SessionManager.class.getName()).getMethod(methode);
        return m.invoke(null);
    }

    @Test
    void tokenUndFirmendatenUeberstehenEinenNeustart() throws Exception {
        SessionManager.setToken("abc.def.ghi");
        SessionManager.setFirmenInfo("Muster GmbH", "Frankfurt,Kassel", false);
        SessionManager.setSystemModus("NUR_STUNDENZETTEL");
        SessionManager.setBenutzer("BUERO", "Bea Büro");

        String[] pfad = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[pfad.length];
        for (int i = 0; i < pfad.length; i++) urls[i] = Paths.get(pfad[i]).toUri().toURL();
        // With the platform loader as parent, the test class path is not delegated, so this loader
        // defines its own SessionManager with fresh static fields; values can reach it only
        // through what the setters stored.
        try (URLClassLoader neu = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            assertEquals("abc.def.ghi", nachNeustart(neu, "loadPersistedToken"));
            // Must run before the getters below, which read the company data this call loads.
            nachNeustart(neu, "loadPersistedFirmenInfo");
            assertEquals("Muster GmbH", nachNeustart(neu, "getFirmenName"));
            assertEquals("Frankfurt,Kassel", nachNeustart(neu, "getStandort"));
            assertEquals(false, nachNeustart(neu, "isStundenzettelAktiviert"));
            assertEquals(true, nachNeustart(neu, "isNurStundenzettel"));
            assertEquals("BUERO", nachNeustart(neu, "getRolle"));
            assertEquals("Bea Büro", nachNeustart(neu, "getBenutzerName"));
        } finally {
            // Runs even when an assertion fails, so later tests don't inherit these values in this
            // JVM's SessionManager.
            SessionManager.clear();
        }
    }
}
