/*
 * Robolectric tests for OpenApp, which reads per-package "Run" flags from the companion app's
 * "data" preferences and offers a grid of the allowed apps that can be launched. Each test
 * installs fake packages through the shadow package manager, writes flags into the companion's
 * preferences, then starts OpenApp from its launcher intent. The tests then poll until the chooser
 * dialog replaces the progress dialog. The checks cover the scan's progress dialog, the grid
 * contents, the "no app" message, survival across recreation and stopping, and what tapping,
 * Cancel and Back do.
 */
package com.syrovio.sherlockassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PackageManager pm = context.getPackageManager();
    /**
     * Shadow of the same package manager that OpenApp queries, so packages and resolve infos added
     * here are what the activity sees.
     */
    private final ShadowPackageManager packages = shadowOf(pm);
    /** The companion app's "data" preferences, which OpenApp reads. */
    private SharedPreferences data;
    /**
     * Set by launch; the rotation test drives it through recreate, pause, stop and restart.
     */
    private ActivityController<OpenApp> controller;

    @Before
    public void installCompanion() throws Exception {
        // The companion is installed without a launcher activity, so it can never appear in the
        // grid itself; every test starts with it present.
        install("com.syrovio.sherlock", false);
        // CONTEXT_IGNORE_SECURITY lets the test open another package's preferences; flags are
        // stored under "Run" followed by the package name.
        data = context.createPackageContext("com.syrovio.sherlock", Context.CONTEXT_IGNORE_SECURITY)
                .getSharedPreferences("data", 0);
    }

    /** Installs an app labelled after its package; a launchable one gets a launcher activity. */
    private Intent install(String pkg, boolean launchable) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = "App " + pkg;
        // Gives each fake package its own data directory under the test's temp folder.
        pi.applicationInfo.dataDir = RuntimeEnvironment.getTempDirectory().create(pkg).toString();
        packages.installPackage(pi);
        // The launcher intent is returned even for non-launchable packages, so a test can later
        // remove its resolve info by the same intent.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        if (launchable) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = pkg;
            ri.activityInfo.name = pkg + ".Main";
            // getLaunchIntentForPackage finds an app only through a ResolveInfo registered for
            // this MAIN/LAUNCHER intent.
            packages.addResolveInfoForIntent(launcher, ri);
        }
        return launcher;
    }

    /** Starts OpenApp from the launcher and waits for the scan to end in the list dialog. */
    private AlertDialog launch() throws InterruptedException {
        Intent start = pm.getLaunchIntentForPackage(context.getPackageName());
        // Confirms the app's own launcher entry is OpenApp, so the test starts it the way the home
        // screen would.
        assertEquals(OpenApp.class.getName(), start.getComponent().getClassName());
        controller = Robolectric.buildActivity(OpenApp.class, start).setup();
        return chooser();
    }

    private AlertDialog chooser() throws InterruptedException {
        // The progress dialog is a platform dialog, not the support AlertDialog, so polling
        // continues until the chooser appears; 500 rounds of 10 ms give about five seconds, and
        // each idle lets posted scan results reach the UI.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private OpenApp activity(AlertDialog dialog) {
        // The owner is the instance that built the dialog, which after recreate differs from the
        // first activity.
        return (OpenApp) dialog.getOwnerActivity();
    }

    private String text(int id) {
        return context.getString(id);
    }

    @Test
    public void listsTheAllowedAppsThatCanBeLaunched() throws Exception {
        install("com.example.allowed", true);
        install("com.example.nolauncher", false);
        install("com.example.stored.false", true);
        install("com.example.unnamed", true);
        // Only "allowed" has both a launcher and a true flag; "nolauncher" lacks a launcher,
        // "stored.false" is flagged false and "unnamed" has no key, so the grid expects exactly
        // one cell.
        data.edit().putBoolean("Runcom.example.allowed", true).putBoolean("Runcom.example.nolauncher", true)
                .putBoolean("Runcom.example.stored.false", false).commit();

        AlertDialog dialog = launch();

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(text(R.string.OpenApp_loading), shadowOf(progress).getTitle());
        assertEquals(text(R.string.OpenApp_loadingMessage), shadowOf(progress).getMessage());
        // The progress maximum equals every installed package, including the companion and this
        // app, and the bar must have reached it and closed before the chooser.
        assertEquals(pm.getInstalledPackages(0).size(), progress.getMax());
        assertEquals(progress.getMax(), progress.getProgress());
        assertFalse(progress.isShowing());

        TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(text(R.string.OpenApp_openApp), title.getText().toString());
        GridView grid = (GridView) dialog.findViewById(R.id.openappviewGridLayout);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("App com.example.allowed",
                ((TextView) cell.findViewById(R.id.gridviewchildviewTextView)).getText().toString());
        assertTrue(((ImageView) cell.findViewById(R.id.gridviewchildviewImageView)).getDrawable() != null);
    }

    @Test
    public void saysSoWhenNoAppCanBeOpened() throws Exception {
        install("com.example.unnamed", true);

        AlertDialog dialog = launch();

        // With nothing to list, the dialog shows a plain message instead of the grid.
        assertNull(dialog.findViewById(R.id.openappviewGridLayout));
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(text(R.string.OpenApp_NoAppCanOpen), message.getText().toString().trim());
    }

    @Test
    public void saysSoWhenTheCompanionIsMissing() throws Exception {
        // Without the companion its preferences cannot be read, which ends in the same message as
        // having no allowed app.
        packages.deletePackage("com.syrovio.sherlock");

        TextView message = (TextView) launch().findViewById(android.R.id.message);
        assertEquals(text(R.string.OpenApp_NoAppCanOpen), message.getText().toString().trim());
    }

    @Test
    public void theChooserComesBackAfterRotationsAndLeaving() throws Exception {
        install("com.example.allowed", true);
        data.edit().putBoolean("Runcom.example.allowed", true).commit();
        launch();
        PausedExecutorService scans = new PausedExecutorService();
        // From here on, AsyncTask background work queues in scans and runs only at runAll, so both
        // recreations and the stop happen before any further scan finishes.
        ShadowPausedAsyncTask.overrideExecutor(scans);

        controller.recreate(); // while the chooser shows
        controller.recreate(); // while the scan runs
        controller.pause().saveInstanceState(new Bundle()).stop();
        scans.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Scan results are delivered while the activity is stopped, yet the chooser must still
        // come back after restart and belong to the current instance.
        controller.restart().resume();

        AlertDialog dialog = chooser();
        assertEquals(controller.get(), activity(dialog));
        GridView grid = (GridView) dialog.findViewById(R.id.openappviewGridLayout);
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void tappingAnAppOpensItAndLeaves() throws Exception {
        install("com.example.allowed", true);
        data.edit().putBoolean("Runcom.example.allowed", true).commit();
        AlertDialog dialog = launch();

        GridView grid = (GridView) dialog.findViewById(R.id.openappviewGridLayout);
        // Position 0 is the single allowed app; view and id are not needed for the click.
        grid.performItemClick(null, 0, 0);

        OpenApp app = activity(dialog);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.allowed.Main", opened.getComponent().getClassName());
        // The opened app must get FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(app.isFinishing());
        // ShadowProcess records that OpenApp killed its own process after starting the app.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void tappingAnAppThatLostItsLauncherSaysItCannotOpen() throws Exception {
        Intent launcher = install("com.example.allowed", true);
        data.edit().putBoolean("Runcom.example.allowed", true).commit();
        AlertDialog dialog = launch();
        // The launcher is removed after the grid is built, so the cell remains but resolving it at
        // tap time fails.
        packages.removeResolveInfosForIntent(launcher, "com.example.allowed");

        GridView grid = (GridView) dialog.findViewById(R.id.openappviewGridLayout);
        grid.performItemClick(null, 0, 0);

        // The toast names the app by its label, and the activity stays open without killing the
        // process.
        assertEquals(context.getString(R.string.OpenApp_appCantOpen, "App com.example.allowed"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity(dialog).isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void cancelLeaves() throws Exception {
        AlertDialog dialog = launch();

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs whatever the button click posted before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity(dialog).isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void backLeaves() throws Exception {
        AlertDialog dialog = launch();

        activity(dialog).onBackPressed();

        assertTrue(activity(dialog).isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
