/*
 * Checks how SM.getLocalizeData falls back from the current language's translation to the stored
 * value and then to the caller's default, using rows in the static-info table. It also checks SM's
 * URL and e-mail validators and its URL encoder.
 */
package com.solsavel.universelivenews;

import static com.solsavel.universelivenews.TestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SM's translation lookup and its URL, e-mail and encoding rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SMTest {

    @Test
    public void getLocalizeDataPicksTheLanguagesTranslationElseTheValueElseTheDefault() {
        reset(false);
        db((h, d) -> {
            // Translations are JSON keyed by language id; language 4's entry is an empty string.
            h.insertStaticInfo(d, 1, "search", "Search", "{\"1\":\"Chercher\",\"3\":\"Buscar\",\"4\":\"\"}", 1);
            h.insertStaticInfo(d, 2, "blank", "", null, 1);
            // This stored value is the literal text "null", and its only translation is empty.
            h.insertStaticInfo(d, 3, "missing", "null", "{\"3\":\"\"}", 1);
        });
        SM.languageId = 3;
        assertEquals("Buscar", SM.getLocalizeData(context(), "search", "Default"));
        SM.languageId = 1;
        assertEquals("Chercher", SM.getLocalizeData(context(), "search", "Default"));
        SM.languageId = 2;
        // Language 2 has no key in the JSON, so the stored value is used.
        assertEquals("no translation for the language", "Search", SM.getLocalizeData(context(), "search", "Default"));
        SM.languageId = 4;
        assertEquals("an empty translation", "Search", SM.getLocalizeData(context(), "search", "Default"));
        assertEquals("Default", SM.getLocalizeData(context(), "unknown_key", "Default"));
        // An empty stored value falls through to the caller's default.
        assertEquals("Default", SM.getLocalizeData(context(), "blank", "Default"));
        SM.languageId = 3;
        // The empty translation for 3 and the stored text "null" are both treated as missing, so
        // the default is returned.
        assertEquals("Default", SM.getLocalizeData(context(), "missing", "Default"));
    }

    @Test
    public void urlEmailAndEncodingRules() {
        assertTrue(SM.isValidUrl("https://www.example.com/world-wire?page=2"));
        assertFalse("no protocol", SM.isValidUrl("world news"));
        // The space makes the check fail, even with a valid protocol and host.
        assertFalse("URL accepts it, URI does not", SM.isValidUrl("https://www.example.com/world news"));

        assertTrue(SM.isValidateEmail("jane.doe+news@example.com"));
        // A domain with no dot is rejected.
        assertFalse(SM.isValidateEmail("jane@example"));
        assertTrue(SM.isValidateEmail("jane@news.example.info"));
        assertFalse(SM.isValidateEmail("jane example@example.com"));

        // Form encoding: a space becomes "+", a colon becomes %3A, and non-ASCII text goes out as
        // UTF-8 bytes (é is %C3%A9).
        assertEquals("2016-11-14+19%3A55%3A59", SM.urlEncode("2016-11-14 19:55:59"));
        assertEquals("caf%C3%A9+%26+t%C3%A9%2F%3F", SM.urlEncode("café & té/?"));
    }
}
