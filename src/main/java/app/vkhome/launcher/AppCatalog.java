/*
 * Keeps a per-package catalogue of launchable activities from other apps, rebuilt by refresh from
 * package manager queries. Each package maps to one App holding its component, label and the
 * launcher category it was found under, and launchIntent rebuilds a start intent from those. Map
 * order follows query order, so callers wanting display order use sortedApps.
 */
package app.vkhome.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AppCatalog {
    static final String VK_PLAYER = "app.vkplayer";

    private final PackageManager manager;
    private final String ownPackage;
    private final Map<String, App> byPackage = new LinkedHashMap<>();

    AppCatalog(Context context) {
        manager = context.getPackageManager();
        ownPackage = context.getPackageName();
    }

    boolean refresh() {
        // The old map is copied before clearing so the new scan can be compared with it. refresh
        // returns true only if a package was added or removed, or an entry's component, label or
        // category changed.
        Map<String, App> previous = new LinkedHashMap<>(byPackage);
        byPackage.clear();
        // Leanback is scanned first, so a package with both kinds of entry keeps its leanback
        // activity, because collect skips packages already present.
        collect(Intent.CATEGORY_LEANBACK_LAUNCHER);
        collect(Intent.CATEGORY_LAUNCHER);
        if (!previous.keySet().equals(byPackage.keySet())) return true;
        for (App app : byPackage.values()) {
            // Never null here, since the key sets matched just above.
            App old = previous.get(app.packageName());
            if (!app.component.equals(old.component) || !app.label.equals(old.label) || !app.category.equals(old.category))
                return true;
        }
        return false;
    }

    private void collect(String category) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category);
        for (ResolveInfo resolved : manager.queryIntentActivities(intent, 0)) {
            String packageName = resolved.activityInfo.packageName;
            // Only the first exported match per package is kept, and this app's own package is
            // always left out.
            if (!ownPackage.equals(packageName) && !byPackage.containsKey(packageName) && resolved.activityInfo.exported)
                byPackage.put(packageName, new App(resolved, manager, category));
        }
    }

    App find(String packageName) {
        return byPackage.get(packageName);
    }

    List<App> sortedApps() {
        List<App> apps = new ArrayList<>(byPackage.values());
        Collator collator = Collator.getInstance();
        // Collator orders labels by the default locale's rules rather than raw character codes.
        Collections.sort(apps, (first, second) -> collator.compare(first.label, second.label));
        return apps;
    }

    Intent launchIntent(App app) {
        return new Intent(Intent.ACTION_MAIN).addCategory(app.category).setComponent(app.component)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    static final class App {
        final ComponentName component;
        final String label;
        private final ResolveInfo activity;
        private final String category;

        App(ResolveInfo resolved, PackageManager manager, String launchCategory) {
            activity = resolved;
            category = launchCategory;
            component = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
            CharSequence loaded = resolved.loadLabel(manager);
            // A null label falls back to the package name, so label is never null, which the
            // equals call in refresh relies on.
            label = loaded == null ? component.getPackageName() : loaded.toString();
        }

        String packageName() {
            return component.getPackageName();
        }

        Drawable icon(PackageManager manager) {
            return activity.loadIcon(manager);
        }
    }
}
