/*
 * Builds a full-screen TV home screen whose whole view tree is rebuilt from nothing on every state
 * change. render picks one of five pages from the page field, builds its views with small factory
 * helpers (control, label, row, column, append, addGrid), swaps them in with setContentView and
 * restores focus by looking up a string tag. The active scene is kept in SharedPreferences, and so
 * is a comma-joined favorites list per scene, which is always re-filtered through AppCatalog when
 * read. A package-change receiver (registered in onStart, removed in onStop) and onResume refresh
 * the catalog and re-render while keeping the focused tag, and back navigation walks a fixed page
 * hierarchy.
 */
package app.vkhome.launcher;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class HomeActivity extends Activity {
    /**
     * Color constants shared by the page background, tiles, borders and text; the tile states in
     * control and the scene card gradient draw from them.
     */
    private static final int BACKGROUND = 0xFF071226;
    private static final int SURFACE = 0xFF14253D;
    private static final int BORDER = 0xFF344A66;
    private static final int TEXT = 0xFFF4F8FF;
    private static final int MUTED = 0xFFBDCAE0;
    private static final int FOCUS = 0xFF66F2AC;
    private static final int CYAN = 0xFF62E6FF;
    /**
     * Cap on favorites per scene, enforced both on read in favorites() and on add in
     * toggleFavorite, and shown in the "Scegli app" counters; the toast text is a literal and
     * does not follow this value.
     */
    private static final int MAX_FAVORITES = 3;
    /**
     * Request code passed with the home-role request in chooseDefaultHome.
     */
    private static final int HOME_ROLE_REQUEST = 101;

    /**
     * Which screen render builds; navigateBack maps each value to its parent page and the control
     * that opened it.
     */
    private enum Page { HOME, APPS, SETTINGS, FAVORITES, PICK_APPS }

    /**
     * Each scene supplies the switcher button text, the card title, the mascot image, the card
     * gradient's end color and the packages used when no favorites have been saved. Scenes are
     * persisted by name(), so renaming a constant makes restoreScene fall back to CINEMA and
     * orphans that scene's "favorites_" key.
     */
    private enum Scene {
        CINEMA("Cinema", "Serata cinema", R.drawable.vik_cinema, 0xFF223B81,
                "com.netflix.ninja", "com.amazon.amazonvideo.livingroom", "com.disney.disneyplus"),
        SPORT("Sport", "Serata sport", R.drawable.vik_sport, 0xFF124447,
                "com.dazn", "com.dazn.tv", "com.google.android.youtube.tv"),
        RELAX("Relax", "Serata relax", R.drawable.vik_relax, 0xFF302E5F,
                "com.spotify.tv.android", "com.google.android.youtube.tv", "org.videolan.vlc");

        final String label;
        final String title;
        final int mascot;
        final int color;
        /**
         * Read only while no favorites string is stored for the scene; entries that are not
         * installed are dropped by favorites().
         */
        final String[] defaultApps;

        Scene(String label, String title, int mascot, int color, String... defaultApps) {
            this.label = label;
            this.title = title;
            this.mascot = mascot;
            this.color = color;
            this.defaultApps = defaultApps;
        }
    }

    /**
     * Store named "vk_home" holding "scene" and one "favorites_<SCENE>" entry per scene.
     */
    private SharedPreferences preferences;
    private AppCatalog catalog;
    /**
     * scroll and content are replaced on every render, so any view reference held across a render
     * points at detached views.
     */
    private ScrollView scroll;
    private LinearLayout content;
    private Page page = Page.HOME;
    private Scene scene;
    /**
     * Recomputed at the start of each render from the current screen width.
     */
    private boolean wide;

    /**
     * Any package add, change, removal or replace refreshes the catalog and rebuilds the current
     * page, keeping whatever tagged view had focus.
     */
    private final BroadcastReceiver packagesChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            catalog.refresh();
            render(focusedTag());
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setBackgroundDrawableResource(R.drawable.vk_background);
        preferences = getSharedPreferences("vk_home", MODE_PRIVATE);
        scene = restoreScene();
        catalog = new AppCatalog(this);
        catalog.refresh();
        // On API 33 and above back gestures reach navigateBack through this callback; older
        // releases reach it through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        }
        // A recreated activity restores the tag saved in onSaveInstanceState; a fresh start
        // focuses the VKPlayer button.
        String initialFocus = state == null
                ? "vkplayer"
                : state.getString("focus", "vkplayer");
        render(initialFocus);
    }

    @Override protected void onStart() {
        super.onStart();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a "package:" data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        // Paired with the unregister in onStop, so updates are only received while the activity is
        // visible; onResume covers changes made while it was stopped.
        registerReceiver(packagesChanged, filter);
    }

    @Override protected void onResume() {
        super.onResume();
        // Rebuilds only when refresh reports a change, which avoids resetting scroll and focus on
        // every resume.
        if (catalog.refresh()) render(focusedTag());
        hideSystemBars();
    }

    @Override protected void onStop() {
        unregisterReceiver(packagesChanged);
        super.onStop();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that navigateBack's getIntent() check sees whether the latest launch carried
        // the HOME category.
        setIntent(intent);
        // Pressing Home while the activity is already running returns to the home page with the
        // VKPlayer button focused.
        if (intent.hasCategory(Intent.CATEGORY_HOME) && page != Page.HOME) {
            show(Page.HOME, "vkplayer");
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // May store null when nothing tagged has focus; render then uses the page's fallback tag.
        state.putString("focus", focusedTag());
        super.onSaveInstanceState(state);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    private void hideSystemBars() {
        // API 30 and above use the insets controller, so bars reappear briefly on a swipe; older
        // releases fall back to the immersive-sticky flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && getWindow().getInsetsController() != null) {
            WindowInsetsController controller = getWindow().getInsetsController();
            controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Unknown or missing stored names resolve to CINEMA, so the scene field is never null after
     * onCreate.
     */
    private Scene restoreScene() {
        String name = preferences.getString("scene", Scene.CINEMA.name());
        for (Scene item : Scene.values()) {
            if (item.name().equals(name)) return item;
        }
        return Scene.CINEMA;
    }

    @Override public void onBackPressed() { navigateBack(); }

    /**
     * On the home page the first back press moves focus to the VKPlayer button. A second press
     * finishes the activity only when it was not launched as Home, so as the default home it never
     * closes itself. Other pages return to their parent and focus the control that led there.
     */
    private void navigateBack() {
        switch (page) {
            case HOME:
                View vk = content.findViewWithTag("vkplayer");
                if (vk != null && !vk.isFocused()) vk.requestFocus();
                else if (!getIntent().hasCategory(Intent.CATEGORY_HOME)) finish();
                break;
            case APPS: show(Page.HOME, "all_apps"); break;
            case SETTINGS: show(Page.HOME, "settings"); break;
            case FAVORITES: show(Page.SETTINGS, "edit_favorites"); break;
            case PICK_APPS: show(Page.FAVORITES, "add_apps"); break;
        }
    }

    private void show(Page nextPage, String focusTag) {
        page = nextPage;
        render(focusTag);
    }

    /**
     * Returns null when nothing is focused or the focused view's tag is not a String.
     */
    private String focusedTag() {
        View focused = getCurrentFocus();
        return focused != null && focused.getTag() instanceof String
                ? (String) focused.getTag()
                : null;
    }

    /**
     * Every call discards the old tree and builds a new one. Focus goes to the requested tag if
     * that view exists, otherwise to the fallback tag returned by the page renderer, otherwise
     * stays unset.
     */
    private void render(String focusTag) {
        // For example, a 960dp-wide screen is wide (36dp side margins, 4-column grids), while a
        // 600dp one uses 20dp margins and 2 columns.
        wide = getResources().getConfiguration().screenWidthDp >= 650;
        int margin = dp(wide ? 36 : 20);
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        content = column();
        content.setPadding(margin, dp(18), margin, dp(24));
        content.setClipChildren(false);
        content.setClipToPadding(false);
        // The content column fills the width and grows vertically inside the scroll view.
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        String fallback;
        switch (page) {
            case APPS: fallback = renderApps(false); break;
            case SETTINGS: fallback = renderSettings(); break;
            case FAVORITES: fallback = renderFavorites(); break;
            case PICK_APPS: fallback = renderApps(true); break;
            default: fallback = renderHome(); break;
        }
        // The new tree is attached before focus is requested, because requestFocus needs views
        // that belong to the window.
        setContentView(scroll);
        View target = focusTag != null ? content.findViewWithTag(focusTag) : null;
        if (target == null) target = content.findViewWithTag(fallback);
        if (target != null) target.requestFocus();
    }

    /**
     * Stacks the header, the scene switcher, the scene card with the VKPlayer button and mascot,
     * and the favorites grid, then names "vkplayer" as the default focus.
     */
    private String renderHome() {
        LinearLayout header = row();
        header.addView(label("VK Home", wide ? 31 : 24, CYAN, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        header.addView(control("Impostazioni", "settings", false,
                () -> show(Page.SETTINGS, "edit_favorites")));
        append(content, header, 0);

        LinearLayout scenes = row();
        for (Scene item : Scene.values()) {
            // Choosing a scene persists its name and rebuilds, keeping focus on the same scene
            // button, whose tag is stable across renders.
            Button button = control(item.label, "scene:" + item.name(), item == scene, () -> {
                scene = item;
                preferences.edit().putString("scene", scene.name()).apply();
                render("scene:" + scene.name());
            });
            button.setContentDescription(item.label + (item == scene ? ", scena attiva" : ""));
            addToRow(scenes, button, false);
        }
        append(content, scenes, 8);

        LinearLayout card = row();
        card.setPadding(dp(wide ? 24 : 14), dp(12), dp(10), dp(12));
        // The card gradient runs from the page background color to the active scene's color, left
        // to right.
        card.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {BACKGROUND, scene.color}));
        ((GradientDrawable) card.getBackground()).setCornerRadius(dp(20));

        LinearLayout copy = column();
        copy.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = label(scene.title, wide ? 43 : 32, TEXT, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
        copy.addView(title);
        // May be null when VKPlayer is not installed; the button is still built and open(null)
        // then shows an install hint.
        AppCatalog.App vkPlayer = catalog.find(AppCatalog.VK_PLAYER);
        Button open = control("▶   Apri VKPlayer", "vkplayer", true,
                () -> open(vkPlayer));
        open.setContentDescription("Apri VKPlayer");
        open.setTextSize(wide ? 23 : 19);
        // If the wordmark drawable loads, the button text is shortened and the logo is drawn after
        // it.
        attachLogo(open);
        LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(56));
        openParams.topMargin = dp(12);
        copy.addView(open, openParams);
        if (vkPlayer == null) {
            append(copy, label("VKPlayer non installato", 14, MUTED, false), 8);
        }
        card.addView(copy, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

        ImageView mascot = new ImageView(this);
        mascot.setImageResource(scene.mascot);
        mascot.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mascot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(mascot, new LinearLayout.LayoutParams(0, MATCH_PARENT, wide ? 0.70f : 0.62f));
        // The card's height is fixed at 226dp when wide and 200dp otherwise, so the mascot scales
        // to fit that height.
        append(content, card, 10, dp(wide ? 226 : 200));

        append(content, label("Preferiti", 21, TEXT, true), 14);
        List<Button> shortcuts = new ArrayList<>();
        for (String packageName : favorites()) {
            // favorites() keeps only packages that catalog.find resolves, so app is non-null here
            // against the same catalog.
            AppCatalog.App app = catalog.find(packageName);
            shortcuts.add(appButton(app, app.label, "app:" + packageName, false, () -> open(app)));
        }
        // With no favorites, a shortcut to the favorites editor takes their place in the grid.
        if (shortcuts.isEmpty()) {
            shortcuts.add(control("Scegli preferiti", "home_edit", false,
                    () -> show(Page.FAVORITES, "add_apps")));
        }
        shortcuts.add(control("Tutte le app", "all_apps", false, () -> show(Page.APPS, null)));
        addGrid(shortcuts, wide ? 4 : 2);
        return "vkplayer";
    }

    /**
     * Lists the scene status and three actions and names "edit_favorites" as the default focus,
     * which matches the tag navigateBack uses when returning here.
     */
    private String renderSettings() {
        pageHeader("Impostazioni");
        append(content, label("Scena attiva · " + scene.label, 19, MUTED, false), 14);
        append(content, control("Modifica i preferiti", "edit_favorites", false,
                () -> show(Page.FAVORITES, "add_apps")), 8);
        append(content, control("Scegli la Home predefinita", "choose_home", false,
                this::chooseDefaultHome), 8);
        append(content, control("Impostazioni del box", "device_settings", false,
                () -> startSettings(Settings.ACTION_SETTINGS)), 8);
        return "edit_favorites";
    }

    /**
     * One row per favorite with reorder and remove controls. Reorder buttons appear only where a
     * neighbor exists: with three items, the first gets only "Dopo", the middle both, and the last
     * only "Prima".
     */
    private String renderFavorites() {
        pageHeader("Preferiti · " + scene.label);
        List<String> saved = favorites();
        for (int i = 0; i < saved.size(); i++) {
            String packageName = saved.get(i);
            LinearLayout item = row();
            TextView name = label(catalog.find(packageName).label, 20, TEXT, true);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            item.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            if (i > 0) addMoveControl(item, packageName, -1, "Prima");
            if (i + 1 < saved.size()) addMoveControl(item, packageName, 1, "Dopo");
            addToRow(item, control("Rimuovi", "remove:" + packageName, false,
                    () -> toggleFavorite(packageName, "add_apps")), false);
            append(content, item, 8);
        }
        if (saved.isEmpty()) {
            append(content, label("Scegli fino a tre app per questa scena.", 18, MUTED, false), 10);
        }
        append(content, control("Scegli app (" + saved.size() + "/" + MAX_FAVORITES + ")",
                "add_apps", false, () -> show(Page.PICK_APPS, null)), 12);
        return "add_apps";
    }

    private void addMoveControl(LinearLayout parent, String packageName, int direction,
            String label) {
        // The click re-reads the stored list, so the index comes from current data and not from
        // the render-time loop. Focus moves to the package's remove button because the move button
        // may vanish: moving the second of three up to first removes its "Prima" button.
        Button button = control(label, "move:" + direction + ":" + packageName, false, () -> {
            List<String> list = favorites();
            int index = list.indexOf(packageName);
            int target = index + direction;
            // Guards against the package having disappeared or a move past either end.
            if (index < 0 || target < 0 || target >= list.size()) return;
            Collections.swap(list, index, target);
            saveFavorites(list);
            render("remove:" + packageName);
        });
        button.setContentDescription("Sposta " + catalog.find(packageName).label
                + " " + label.toLowerCase());
        addToRow(parent, button, false);
    }

    /**
     * Serves both the plain app list and the favorites picker. In picker mode VKPlayer is left out
     * and chosen apps get a check mark and the selected tile.
     */
    private String renderApps(boolean selectMode) {
        List<String> saved = selectMode ? favorites() : Collections.emptyList();
        pageHeader(selectMode
                ? "Scegli app · " + saved.size() + "/" + MAX_FAVORITES
                : "Tutte le app");
        List<Button> buttons = new ArrayList<>();
        for (AppCatalog.App app : catalog.sortedApps()) {
            String packageName = app.packageName();
            if (selectMode && AppCatalog.VK_PLAYER.equals(packageName)) continue;
            String tag = "app:" + packageName;
            boolean selected = saved.contains(packageName);
            buttons.add(appButton(app, selected ? "✓  " + app.label : app.label, tag, selected,
                    () -> {
                        // Picker taps re-render focusing the same app tag, so focus stays on the
                        // toggled tile.
                        if (selectMode) toggleFavorite(packageName, tag);
                        else open(app);
                    }));
        }
        if (buttons.isEmpty()) {
            append(content, label("Nessuna app disponibile.", 18, MUTED, false), 12);
        }
        addGrid(buttons, wide ? 4 : 2);
        // Focuses the first app, or the header's back button when the list is empty.
        return buttons.isEmpty() ? "back" : (String) buttons.get(0).getTag();
    }

    /**
     * Parses the scene's stored list (or its defaults if none was ever saved) and keeps installed
     * packages other than VKPlayer, without duplicates, up to the cap. For example, a stored
     * "a,b,a,c,d" with all installed yields [a, b, c]. Once any list has been saved for a scene,
     * its defaults are no longer consulted.
     */
    private List<String> favorites() {
        String saved = preferences.getString("favorites_" + scene.name(), null);
        List<String> source = saved == null
                ? Arrays.asList(scene.defaultApps)
                : Arrays.asList(saved.split(","));
        List<String> result = new ArrayList<>();
        for (String packageName : source) {
            if (catalog.find(packageName) != null
                    && !AppCatalog.VK_PLAYER.equals(packageName)
                    && !result.contains(packageName)) {
                result.add(packageName);
                if (result.size() == MAX_FAVORITES) break;
            }
        }
        return result;
    }

    private void toggleFavorite(String packageName, String focusTag) {
        List<String> saved = favorites();
        // Removing a present package always succeeds; the branches below apply only to adds.
        if (saved.remove(packageName)) {
            // Remove selected package.
        } else if (catalog.find(packageName) == null) {
            return;
        } else if (saved.size() == MAX_FAVORITES) {
            toast("Hai già tre preferiti. Puoi rimuoverne uno.");
            return;
        } else saved.add(packageName);
        // The filtered list is written back, which also drops stored entries for packages that are
        // no longer installed.
        saveFavorites(saved);
        render(focusTag);
    }

    /**
     * The key comes from the current scene, so the list always lands under the scene that is
     * shown.
     */
    private void saveFavorites(List<String> packages) {
        preferences.edit()
                .putString("favorites_" + scene.name(), TextUtils.join(",", packages))
                .apply();
    }

    /**
     * Only the VKPlayer button can pass null, hence the VKPlayer-specific message. A failed launch
     * refreshes the catalog and rebuilds if the app set changed, for example when the app was just
     * uninstalled.
     */
    private void open(AppCatalog.App app) {
        if (app == null) {
            toast("Installa VKPlayer sul box per aprirlo da qui.");
            return;
        }
        try {
            startActivity(catalog.launchIntent(app));
        } catch (ActivityNotFoundException | SecurityException error) {
            toast("Impossibile aprire " + app.label + ".");
            if (catalog.refresh()) render(focusedTag());
        }
    }

    /**
     * On API 29 and above, asks for the home role through RoleManager when the role exists and is
     * not yet held. If the role is already held, the role API is unavailable or the request fails,
     * the system Home settings screen opens instead.
     */
    private void chooseDefaultHome() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)
                    && !roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                try {
                    startActivityForResult(
                            roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME),
                            HOME_ROLE_REQUEST);
                    return;
                } catch (ActivityNotFoundException | SecurityException ignored) {
                    // Fall back to the system Home settings below.
                }
            }
        }
        startSettings(Settings.ACTION_HOME_SETTINGS);
    }

    /**
     * Devices without a matching settings screen get a toast instead of a crash.
     */
    private void startSettings(String action) {
        try {
            startActivity(new Intent(action));
        } catch (ActivityNotFoundException | SecurityException error) {
            toast("Questa impostazione non è disponibile sul box.");
        }
    }

    /**
     * The back button is tagged "back", which renderApps uses as its fallback focus when there are
     * no apps.
     */
    private void pageHeader(String title) {
        LinearLayout header = row();
        addToRow(header, control("Indietro", "back", false, this::navigateBack), false);
        header.addView(label(title, wide ? 29 : 22, TEXT, true));
        append(content, header, 0);
    }

    /**
     * Splits buttons into rows of the given width; for example, 5 buttons in 2 columns give rows
     * [0,1], [2,3], [4]. Each row is 68dp tall, and buttons share the row equally by weight, so a
     * lone last button spans the full row.
     */
    private void addGrid(List<Button> buttons, int columns) {
        for (int start = 0; start < buttons.size(); start += columns) {
            LinearLayout grid = row();
            for (int index = start; index < Math.min(start + columns, buttons.size()); index++) {
                addToRow(grid, buttons.get(index), true);
            }
            append(content, grid, 7, dp(68));
        }
    }

    private Button appButton(AppCatalog.App app, String text, String tag, boolean selected,
            Runnable action) {
        Button button = control(text, tag, selected, action);
        button.setMaxLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        // Bounds must be set before setCompoundDrawablesRelative, which draws the drawable at its
        // current bounds; here it is 28dp square.
        Drawable icon = app.icon(getPackageManager());
        if (icon != null) {
            icon.setBounds(0, 0, dp(28), dp(28));
            button.setCompoundDrawablesRelative(icon, null, null, null);
            button.setCompoundDrawablePadding(dp(6));
        }
        return button;
    }

    private void attachLogo(Button button) {
        // The text is replaced only after the logo has loaded, so the plain label stays as a
        // fallback.
        Drawable logo = getDrawable(R.drawable.vk_wordmark);
        if (logo == null) return;
        button.setText("▶  Apri");
        logo.setBounds(0, 0, dp(102), dp(33));
        button.setCompoundDrawablesRelative(null, null, logo, null);
        button.setCompoundDrawablePadding(dp(8));
    }

    /**
     * Builds every tappable element. The tag is what render and the move, remove and picker
     * actions look up, so tags must be unique within one page or findViewWithTag returns the first
     * match. The StateListDrawable uses the first state that matches, which is why pressed is
     * listed before focused and the empty default comes last.
     */
    private Button control(String text, String tag, boolean selected, Runnable action) {
        Button button = new Button(this);
        button.setTag(tag);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(17);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setTextColor(ColorStateList.valueOf(TEXT));
        // Removing the tint and the state animator leaves the custom tile backgrounds as the only
        // visual state feedback.
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setPadding(dp(12), dp(6), dp(12), dp(6));
        button.setMinHeight(dp(46));
        button.setMinimumHeight(dp(46));
        button.setGravity(Gravity.CENTER);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_pressed},
                tile(0xFF216143, FOCUS, 3));
        background.addState(new int[] {android.R.attr.state_focused},
                tile(0xFF12312B, FOCUS, 3));
        background.addState(new int[0],
                tile(selected ? 0xFF15344B : SURFACE,
                        selected ? CYAN : BORDER,
                        1));
        button.setBackground(background);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private GradientDrawable tile(int fill, int stroke, int width) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(12));
        // Stroke width is given in dp: 3 for pressed and focused, 1 for the resting tile.
        drawable.setStroke(dp(width), stroke);
        return drawable;
    }

    private TextView label(String text, float size, int color, boolean bold) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setTypeface(Typeface.create("sans-serif",
                bold ? Typeface.BOLD : Typeface.NORMAL));
        return label;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Weighted children get zero width, full height and weight 1, so they split the row evenly;
     * others wrap their content. Every child gets an 8dp end margin.
     */
    private void addToRow(LinearLayout parent, View child, boolean weighted) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                weighted ? 0 : WRAP_CONTENT, weighted ? MATCH_PARENT : WRAP_CONTENT,
                weighted ? 1 : 0);
        params.setMarginEnd(dp(8));
        parent.addView(child, params);
    }

    private void append(LinearLayout parent, View child, int topDp) {
        append(parent, child, topDp, WRAP_CONTENT);
    }

    /**
     * Children span the parent's width; height is a pixel value or WRAP_CONTENT, and the
     * top margin is converted from dp.
     */
    private void append(LinearLayout parent, View child, int topDp, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, height);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts dp to pixels with rounding; for example, 46dp at density 1.5 gives 69px, and 12dp
     * at density 2.0 gives 24px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
