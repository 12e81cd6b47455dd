package com.solsavel.universelivenews;

import static com.solsavel.universelivenews.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test of its own: SettingsTest runs it in a child JVM, because Save ends the process with
 * System.exit(0). A shutdown hook prints what was saved and which activity was started.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSaveRun {

    @Test
    public void save() {
        reset(false);
        // Saved language 3 and country 2. Both are expected to be overwritten by the selections
        // below.
        prefs(3, 2);
        // Language 3, so the spinners hold the Spanish names, in the same order SettingsTest
        // checks.
        SM.languageId = 3;
        db(TestSupport::storeDirectory);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Spinner position 0 is English (id 2) and position 1 is Spain (id 3).
        settings.language_spinner.setSelection(0);
        settings.country_spinner.setSelection(1);
        // Looked up here, before the exit, so the hook only reads from it.
        SharedPreferences userInfo = context().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // The hook runs when Save calls System.exit(0). The parent reads these two lines from the
        // output.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Intent started = shadowOf(settings).getNextStartedActivity();
            System.out.println("saved languageId=" + userInfo.getInt("languageId", 0) + " countryId=" + userInfo.getInt("countryId", 0));
            System.out.println("started " + started.getComponent().getClassName() + " new task "
                    + ((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) + ", settings finishing " + settings.isFinishing());
        }));
        settings.findViewById(R.id.submitSetting).performClick();
    }
}
