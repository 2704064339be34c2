/*
 * Checks that AppCatalog.refresh reports a change only when the set of launchable entries really
 * differs, and that an entry with no label is named after its package. The tests add and remove
 * fake entries in Robolectric's package manager with the helpers shared from HomeActivityTest.
 */
package app.vkhome.launcher;

import static app.vkhome.launcher.HomeActivityTest.entry;
import static app.vkhome.launcher.HomeActivityTest.install;
import static app.vkhome.launcher.HomeActivityTest.uninstall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCatalogTest {
    private final AppCatalog catalog = new AppCatalog(RuntimeEnvironment.getApplication());

    @Test public void refreshReportsOnlyRealChanges() {
        install("a", "A", Intent.CATEGORY_LAUNCHER);
        assertTrue(catalog.refresh());
        // Nothing changed since the last refresh, so it must return false.
        assertFalse(catalog.refresh());

        uninstall("a", Intent.CATEGORY_LAUNCHER);
        install("a", "Renamed", Intent.CATEGORY_LAUNCHER);
        assertTrue(catalog.refresh());
        uninstall("a", Intent.CATEGORY_LAUNCHER);
        // Same package and label, but a different activity class still counts as a change.
        install(entry("a", "a.Other", "Renamed", true), Intent.CATEGORY_LAUNCHER);
        assertTrue(catalog.refresh());
        uninstall("a", Intent.CATEGORY_LAUNCHER);
        // Moving the same entry from the launcher category to the leanback category is also a
        // change.
        install(entry("a", "a.Other", "Renamed", true), Intent.CATEGORY_LEANBACK_LAUNCHER);
        assertTrue(catalog.refresh());
        assertFalse(catalog.refresh());
        uninstall("a", Intent.CATEGORY_LEANBACK_LAUNCHER);
        assertTrue(catalog.refresh());
    }

    @Test public void missingLabelFallsBackToThePackageName() {
        // Overriding loadLabel to return null forces the missing-label path, which an entry
        // registered through the shadow package manager would not reach.
        ResolveInfo unlabeled = new ResolveInfo() {
            @Override public CharSequence loadLabel(PackageManager manager) {
                return null;
            }
        };
        unlabeled.activityInfo = entry("x.pkg", "x.pkg.Main", null, true).activityInfo;
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        assertEquals("x.pkg", new AppCatalog.App(unlabeled, manager, Intent.CATEGORY_LAUNCHER).label);
    }
}
