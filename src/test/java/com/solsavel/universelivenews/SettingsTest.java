/*
 * Checks the Settings screen: its spinners list active languages and countries, named in the
 * current language, with the saved ones already selected. Save ends the JVM, so it is tested by
 * running SettingsSaveRun in a child java process and reading what that process prints.
 */
package com.solsavel.universelivenews;

import static com.solsavel.universelivenews.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.SpinnerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The toString of each adapter item, in order.
     */
    private static List<String> items(SpinnerAdapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    @Test
    public void spinnersListActiveRowsTranslatedWithTheSavedOnesSelected() {
        reset(false);
        prefs(3, 2);
        SM.languageId = 3;
        db(TestSupport::storeDirectory);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // The names are the language 3 translations, listed in the order of their English names;
        // Latin and Closed Land are inactive and left out.
        assertEquals(List.of("Inglés", "Francés", "Español"), items(settings.language_spinner.getAdapter()));
        assertEquals(List.of("Todos", "España", "Reino Unido"), items(settings.country_spinner.getAdapter()));
        // Saved language 3 (Spanish) and saved country 2 (United Kingdom) both sit at index 2.
        assertEquals(2, settings.language_spinner.getSelectedItemPosition());
        assertEquals(2, settings.country_spinner.getSelectedItemPosition());
    }

    @Test
    public void saveStoresBothIdsThenRestartsTheApp() throws Exception {
        // The same java binary and Surefire's test class path run JUnitCore on SettingsSaveRun,
        // with Robolectric's preinstrumented jars turned off.
        Process child = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Drobolectric.usePreinstrumentedJars=false", "-cp", System.getProperty("surefire.test.class.path"),
                "org.junit.runner.JUnitCore", SettingsSaveRun.class.getName())
                .redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot stall on a full output
        // pipe.
        String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(child.waitFor(5, TimeUnit.MINUTES));
        assertEquals(output, 0, child.exitValue());
        // JUnit's "OK (" summary is missing because the exit inside Save comes before JUnit can
        // report.
        assertFalse("the process ends in Save, before JUnit reports", output.contains("OK ("));
        // SettingsSaveRun selects language index 0 (English, id 2) and country index 1 (Spain, id
        // 3), so those ids are the ones saved.
        assertTrue(output, output.contains("saved languageId=2 countryId=3"));
        assertTrue(output, output.contains("started " + MainActivity.class.getName() + " new task true, settings finishing true"));
    }
}
