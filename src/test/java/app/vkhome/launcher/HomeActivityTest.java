/*
 * Tests HomeActivity under Robolectric by faking installed apps and then clicking controls as a
 * user would. Apps are faked as ResolveInfo entries for ACTION_MAIN intents in the launcher or
 * leanback category. Controls are found by their String tags, such as "app:<package>",
 * "scene:<name>", "move:<step>:<package>" and "remove:<package>", and tests assert on visible
 * texts, the focused tag, the "vk_home" preferences and the intents the activity started. start
 * must run before any helper that reads the activity field. The static entry, install and
 * uninstall helpers are package-visible so AppCatalogTest reuses them.
 */
package app.vkhome.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private static final String LAUNCHER = Intent.CATEGORY_LAUNCHER;
    private static final String LEANBACK = Intent.CATEGORY_LEANBACK_LAUNCHER;

    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;

    /**
     * Only activityInfo is filled in, and nonLocalizedLabel supplies the label. Passing
     * exported=false models an entry the catalog must hide, as the all-apps test expects.
     */
    static ResolveInfo entry(String packageName, String name, String label, boolean exported) {
        ResolveInfo resolved = new ResolveInfo();
        resolved.activityInfo = new ActivityInfo();
        resolved.activityInfo.packageName = packageName;
        resolved.activityInfo.name = name;
        resolved.activityInfo.exported = exported;
        resolved.activityInfo.nonLocalizedLabel = label;
        return resolved;
    }

    /**
     * The entry is registered under ACTION_MAIN plus one category, so one package can hold
     * separate entries in both categories.
     */
    static void install(ResolveInfo resolved, String category) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(category), resolved);
    }

    /**
     * The activity class defaults to packageName + ".Main", which the tile-launch test asserts on.
     */
    static void install(String packageName, String label, String category) {
        install(entry(packageName, packageName + ".Main", label, true), category);
    }

    private static void installLaunchers(String... packageNames) {
        // Labels are the upper-cased package names, so "b" becomes "B", the button text the picker
        // test expects.
        for (String name : packageNames) install(name, name.toUpperCase(), LAUNCHER);
    }

    /**
     * Removes the package only from the given category's intent; its entries in the other category
     * stay.
     */
    static void uninstall(String packageName, String category) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(category), packageName);
    }

    private void start(Intent intent) {
        // setup() drives the activity to resumed and visible. Each call builds a new activity, so
        // a second start sees only what was persisted in preferences.
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        activity = controller.get();
    }

    private void start() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(LAUNCHER));
    }

    private View view(String tag) {
        // Returns null when no view has the tag, which the assertNull checks rely on.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private void tap(String tag) {
        view(tag).performClick();
    }

    private String focus() {
        View focused = activity.getWindow().getCurrentFocus();
        // Assumes the focused view carries a String tag, as every tagged control here does.
        return focused == null ? null : (String) focused.getTag();
    }

    private SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE; the tests read and seed the activity's stored scene and
        // favorites through this file.
        return application.getSharedPreferences("vk_home", 0);
    }

    /**
     * Breadth-first walk of the whole view tree. The list grows while it is read, so an index loop
     * is used instead of an iterator, which would throw ConcurrentModificationException. Children
     * of one parent keep their order, so tiles come out in screen order.
     */
    private List<View> views() {
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int child = 0; child < group.getChildCount(); child++) views.add(group.getChildAt(child));
            }
        }
        return views;
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View view : views()) {
            // Buttons are TextViews too, so their texts are included.
            if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** The packages of the app tiles on screen, in order. */
    private List<String> appTiles() {
        List<String> packages = new ArrayList<>();
        for (View view : views()) {
            String tag = view.getTag() instanceof String ? (String) view.getTag() : "";
            // Strips the "app:" prefix, so the tag "app:b" gives "b".
            if (tag.startsWith("app:")) packages.add(tag.substring(4));
        }
        return packages;
    }

    private Intent nextStarted() {
        // Consumes the recorded intent. Each call returns the next started activity, or null when
        // there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void openSettingsPage(String... tags) {
        tap("settings");
        // Each tag must exist after the previous tap, otherwise view returns null and performClick
        // throws.
        for (String tag : tags) tap(tag);
    }

    @Test public void startShowsTheHomePageOfTheStoredScene() {
        install("com.netflix.ninja", "Netflix", LEANBACK);
        install("com.disney.disneyplus", "Disney+", LAUNCHER);
        install("org.other", "Other", LAUNCHER);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // The manifest must make HomeActivity the resolver for the home intent.
        assertEquals(HomeActivity.class.getName(),
                application.getPackageManager().resolveActivity(home, 0).activityInfo.name);
        start(home);

        assertNull(activity.getActionBar());
        // The fullscreen flag is checked as a bit because other window flags may be set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNotNull(activity.getWindow().getDecorView().getBackground());
        List<String> texts = texts();
        assertTrue(texts.containsAll(Arrays.asList("VK Home", "Impostazioni", "Cinema", "Sport", "Relax",
                "Serata cinema", "Preferiti", "Tutte le app")));
        Button play = (Button) view("vkplayer");
        assertEquals("▶  Apri", play.getText().toString());
        // Index 2 of the relative compound drawables is the end drawable, the icon after the text.
        assertNotNull(play.getCompoundDrawablesRelative()[2]);
        assertTrue(views().stream().anyMatch(
                view -> view instanceof ImageView && ((ImageView) view).getDrawable() != null));
        // With no saved favorites, the default scene shows its default apps in this order.
        // org.other is installed but must not appear.
        assertEquals(Arrays.asList("com.netflix.ninja", "com.disney.disneyplus"), appTiles());
        assertNotNull(view("all_apps"));
    }

    @Test public void sceneButtonSwitchesAndStoresTheScene() {
        install("com.netflix.ninja", "Netflix", LEANBACK);
        install("com.dazn", "DAZN", LAUNCHER);
        start();
        tap("scene:SPORT");

        assertTrue(texts().contains("Serata sport"));
        assertEquals(Arrays.asList("com.dazn"), appTiles());
        // The scene is persisted by its name under the "scene" key, and the second start reads it
        // back.
        assertEquals("SPORT", preferences().getString("scene", null));
        start();
        assertTrue(texts().contains("Serata sport"));
    }

    @Test public void playButtonOpensThePlayerOrAsksToInstallIt() {
        start();
        assertTrue(texts().contains("VKPlayer non installato"));
        tap("vkplayer");
        assertEquals("Installa VKPlayer sul box per aprirlo da qui.", ShadowToast.getTextOfLatestToast());
        // Without the player, the button only shows a toast and starts nothing.
        assertNull(nextStarted());

        install(AppCatalog.VK_PLAYER, "VKPlayer", LEANBACK);
        start();
        assertFalse(texts().contains("VKPlayer non installato"));
        tap("vkplayer");
        assertEquals(AppCatalog.VK_PLAYER, nextStarted().getComponent().getPackageName());
    }

    @Test public void tilesLaunchTheirAppAndAFailedLaunchRefreshes() {
        install("com.netflix.ninja", "Netflix", LEANBACK);
        start();
        tap("app:com.netflix.ninja");
        Intent started = nextStarted();
        assertEquals("com.netflix.ninja.Main", started.getComponent().getClassName());
        assertTrue(started.hasCategory(LEANBACK));
        // The flags must be exactly these two, with nothing else set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, started.getFlags());

        // The all-apps page is opened first so the tile is still on screen after the uninstall.
        // checkActivities(true) then makes startActivity throw for an unresolvable intent, which
        // drives the failure toast and refresh.
        tap("all_apps");
        uninstall("com.netflix.ninja", LEANBACK);
        shadowOf(application).checkActivities(true);
        tap("app:com.netflix.ninja");
        assertEquals("Impossibile aprire Netflix.", ShadowToast.getTextOfLatestToast());
        assertNull(view("app:com.netflix.ninja"));
    }

    @Test public void allAppsAreSortedWithLeanbackEntriesAndWithoutHiddenOnes() {
        install("z.pkg", "Zeta", LAUNCHER);
        install("a.pkg", "alfa", LAUNCHER);
        install(entry("both.pkg", "both.pkg.Phone", "Beta", true), LAUNCHER);
        install(entry("both.pkg", "both.pkg.Tv", "Beta", true), LEANBACK);
        install(entry("hidden.pkg", "hidden.pkg.Main", "Hidden", false), LAUNCHER);
        start();
        tap("all_apps");

        // The sort ignores case: "alfa" sorts before "Beta" and "Zeta", although ordinal order
        // would put lowercase last. both.pkg appears once despite its two entries, and the
        // unexported hidden.pkg is left out.
        assertEquals(Arrays.asList("a.pkg", "both.pkg", "z.pkg"), appTiles());
        tap("app:both.pkg");
        // When a package has both entries, its tile launches the leanback activity.
        assertEquals("both.pkg.Tv", nextStarted().getComponent().getClassName());
    }

    @Test public void allAppsWithNoAppsSaysSoAndFocusesBack() {
        start();
        tap("all_apps");
        assertTrue(texts().contains("Nessuna app disponibile."));
        // With an empty list, focus goes to the back button so the page is still navigable.
        assertEquals("back", focus());
    }

    @Test public void pickerTogglesFavoritesOfTheSceneUpToThree() {
        installLaunchers("a", "b", "c", "d");
        install(AppCatalog.VK_PLAYER, "VKPlayer", LEANBACK);
        start();
        openSettingsPage("edit_favorites", "add_apps");

        assertTrue(texts().contains("Scegli app · 0/3"));
        // The player is installed but is not offered as a favorite.
        assertEquals(Arrays.asList("a", "b", "c", "d"), appTiles());
        tap("app:b");
        assertEquals("✓  B", ((Button) view("app:b")).getText().toString());
        // Focus stays on the toggled tile after the page re-renders.
        assertEquals("app:b", focus());
        tap("app:a");
        tap("app:c");
        tap("app:d");
        assertEquals("Hai già tre preferiti. Puoi rimuoverne uno.", ShadowToast.getTextOfLatestToast());
        // Favorites are stored per scene in tap order, joined by commas. The fourth tap was
        // refused, so d is missing.
        assertEquals("b,a,c", preferences().getString("favorites_CINEMA", null));
        tap("app:b");
        assertEquals("B", ((Button) view("app:b")).getText().toString());
        assertEquals("a,c", preferences().getString("favorites_CINEMA", null));
        // Editing one scene's favorites leaves the other scene's key unwritten.
        assertFalse(preferences().contains("favorites_SPORT"));
    }

    @Test public void favoritesMoveAndRemove() {
        installLaunchers("a", "b", "c");
        preferences().edit().putString("favorites_CINEMA", "a,b,c").commit();
        start();
        openSettingsPage("edit_favorites");

        // The first favorite has no step-back button and the last has no step-forward button.
        assertNull(view("move:-1:a"));
        assertNull(view("move:1:c"));
        tap("move:1:a");
        assertEquals("b,a,c", preferences().getString("favorites_CINEMA", null));
        // After a move, focus lands on the moved app's remove button.
        assertEquals("remove:a", focus());
        tap("move:-1:c");
        assertEquals("b,c,a", preferences().getString("favorites_CINEMA", null));
        tap("remove:b");
        assertEquals("c,a", preferences().getString("favorites_CINEMA", null));
        assertNull(view("remove:b"));
        // Removing an entry drops its row and moves focus to the add button.
        assertEquals("add_apps", focus());
    }

    @Test public void moveIgnoresAStepPastEitherEnd() {
        installLaunchers("a", "b", "c");
        preferences().edit().putString("favorites_CINEMA", "a,b,c").commit();
        start();
        openSettingsPage("edit_favorites");

        // The stored order is changed behind the rendered buttons, so the move must act on the
        // current stored list. a is now last, so stepping it forward is ignored.
        preferences().edit().putString("favorites_CINEMA", "b,c,a").commit();
        tap("move:1:a");
        assertEquals("b,c,a", preferences().getString("favorites_CINEMA", null));
        preferences().edit().putString("favorites_CINEMA", "c,a,b").commit();
        tap("move:-1:c");
        assertEquals("c,a,b", preferences().getString("favorites_CINEMA", null));
    }

    @Test public void favoritesKeepThreeInstalledDistinctAppsAndDefaultsOnlyUntilSaved() {
        installLaunchers("a", "b", "c", "d");
        install(AppCatalog.VK_PLAYER, "VKPlayer", LEANBACK);
        install("com.dazn", "DAZN", LAUNCHER);
        preferences().edit()
                .putString("favorites_CINEMA", "a,app.vkplayer,gone,a,b,c,d")
                .putString("favorites_SPORT", "")
                .commit();
        start();
        assertEquals(Arrays.asList("a", "b", "c"), appTiles());

        tap("scene:SPORT");
        // An explicitly saved empty list stays empty: the default sport apps are not restored even
        // though com.dazn is installed.
        assertEquals(new ArrayList<String>(), appTiles());
        assertNotNull(view("home_edit"));
    }

    @Test public void settingsPageAsksForTheHomeRoleOrOpensSettings() {
        start();
        tap("settings");
        assertTrue(texts().contains("Scena attiva · Cinema"));
        assertEquals("edit_favorites", focus());

        RoleManager roles = activity.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_HOME);
        tap("choose_home");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The role request must use request code 101 and name the home role.
        assertEquals(101, request.requestCode);
        assertEquals(RoleManager.ROLE_HOME, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));

        // Once the role is held, the same control opens the system home settings instead.
        shadowOf(roles).addHeldRole(RoleManager.ROLE_HOME);
        tap("choose_home");
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextStarted().getAction());
        tap("device_settings");
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());

        // Making intents fail to resolve drives the not-available toast for device settings.
        shadowOf(application).checkActivities(true);
        tap("device_settings");
        assertEquals("Questa impostazione non è disponibile sul box.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backReturnsEachPageToItsParent() {
        start();
        tap("all_apps");
        activity.onBackPressed();
        assertEquals("all_apps", focus());

        openSettingsPage("edit_favorites", "add_apps");
        activity.onBackPressed();
        assertEquals("add_apps", focus());
        activity.onBackPressed();
        assertEquals("edit_favorites", focus());
        tap("back");
        assertEquals("settings", focus());

        activity.onBackPressed();
        assertEquals("vkplayer", focus());
        // When not launched as home, back on the home page finishes only on the second press,
        // after the first press returns focus to the play button.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void asHomeBackNeverFinishesAndHomeReturnsToTheHomePage() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        activity.onBackPressed();
        activity.onBackPressed();
        // Launched as home, back never finishes the activity.
        assertFalse(activity.isFinishing());

        openSettingsPage("edit_favorites");
        // A new home intent returns from a settings page to the home page.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        assertEquals("vkplayer", focus());
    }

    @Test public void packageChangesReRenderWhileVisibleAndOnResume() {
        install("b", "B", LAUNCHER);
        install("c", "C", LAUNCHER);
        start();
        tap("all_apps");
        // Simulates remote-control focus on a tile so the test can check that it survives a
        // re-render.
        shadowOf(activity).setCurrentFocus(view("app:c"));

        install("a", "A", LAUNCHER);
        application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:a")));
        // Idling the main looper delivers the broadcast. The visible page re-renders with the new
        // app first and keeps focus on c.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("a", "b", "c"), appTiles());
        assertEquals("app:c", focus());

        controller.pause().stop();
        uninstall("a", LAUNCHER);
        application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:a")));
        shadowOf(Looper.getMainLooper()).idle();
        // While stopped, the removal broadcast leaves the page unchanged; the list only refreshes
        // on restart and resume.
        assertEquals(Arrays.asList("a", "b", "c"), appTiles());
        controller.restart().resume();
        assertEquals(Arrays.asList("b", "c"), appTiles());
    }

    @Test public void recreationKeepsTheFocusedControl() {
        start();
        tap("settings");
        shadowOf(activity).setCurrentFocus(view("edit_favorites"));
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The focused control's tag is saved under the "focus" key of the instance state.
        assertEquals("edit_favorites", state.getString("focus"));
    }
}
