/*
 * Drives, under Robolectric, the gate screen that a container activity opens at launch: its
 * privacy dialog, the statement link, the storage permission request and the settings dialog,
 * checking where each path ends. Each test starts the container, takes the intent it fired and
 * builds the gate from it, so both activities are live. Application meta-data flags and a
 * shared-preferences flag choose which path the gate takes. A security manager installed before
 * each test turns System.exit into a catchable exception and records the status.
 */
package com.cydanex.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class ShadowDisclaimerActivityTest {

    /**
     * Both storage permissions, in the order the gate is expected to request them.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity container;
    /**
     * Status passed to System.exit, or null when nothing tried to exit.
     */
    private Integer exitStatus;

    @Before
    public void trapExit() {
        // Lets every other check pass and only intercepts exit, so the test JVM survives code that
        // ends the app; the throw reaches the test as SecurityException.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit");
            }
        });
    }

    @After
    public void releaseExit() {
        // Removed after each test so the trap does not outlive it.
        System.setSecurityManager(null);
    }

    /** Launches the app as the launcher does; returns the gate the container opened. */
    private ShadowDisclaimerActivity launch() {
        container = Robolectric.buildActivity(ShadowContainerActivity.class).setup().get();
        // Builds the gate from the intent the container fired during its setup, the way the system
        // would start it.
        Intent gate = shadowOf(container).getNextStartedActivity();
        return Robolectric.buildActivity(ShadowDisclaimerActivity.class, gate).setup().get();
    }

    private void setMetaData(String key) {
        Bundle metaData = new Bundle();
        metaData.putBoolean(key, true);
        // Replaces the whole meta-data bundle, so only the one named flag is set for the next
        // launch.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    private static String pageIn(ViewGroup content) {
        // Expects the content view's first child to be a WebView; the last URL it loaded
        // identifies the page.
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    private void assertStartPage(Activity gate) {
        assertTrue(gate.isFinishing());
        assertEquals("file:///android_asset/index.html", pageIn(container.findViewById(android.R.id.content)));
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles the main looper so work posted by the button's listener runs before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void agreeStoresFlagAndShowsStartPage() {
        Activity gate = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("用户隐私声明", shadowOf(dialog).getTitle());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Agreeing must write false under is_show_user_disclaimer; reading with default true makes
        // a missing write fail.
        assertFalse(app.getSharedPreferences("is_show_user_disclaimer_sp", Context.MODE_PRIVATE).getBoolean("is_show_user_disclaimer", true));
        assertStartPage(gate);
    }

    @Test
    public void refuseEndsApp() {
        Activity gate = launch();
        // The negative button ends the app through System.exit, which the trap turns into this
        // exception.
        assertThrows(SecurityException.class, () -> click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE));
        assertEquals(Integer.valueOf(0), exitStatus);
        assertTrue(gate.isFinishing());
        assertTrue(container.isFinishing());
    }

    @Test
    public void linkShowsStatementAndBackReturnsToDialog() {
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = (TextView) shadowOf(dialog).getView();
        assertTrue(text.getText().toString().startsWith("欢迎使用 UMXAPP"));
        Spanned spanned = (Spanned) text.getText();
        // Clicking the first clickable span in the dialog text stands in for tapping the statement
        // link.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        Dialog page = ShadowDialog.getLatestDialog();
        assertEquals("file:///android_asset/disclaimer.html", pageIn(page.findViewById(android.R.id.content)));
        // Back closes only the statement page; the dialog under it stays showing.
        page.onBackPressed();
        assertFalse(page.isShowing());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void noShowDisclaimerWithPermissionsHeldGoesToStartPage() {
        setMetaData("NO_SHOW_DISCLAIMER");
        shadowOf(app).grantPermissions(STORAGE);
        Activity gate = launch();
        // With the dialog skipped and storage already granted, no alert dialog is built at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertStartPage(gate);
    }

    @Test
    public void noEveryTimeShowsDialogOnlyUntilAgreed() {
        // Agreed is already stored, yet without the NO_EVERY_TIME_SHOW_DISCLAIMER flag the dialog
        // still shows.
        app.getSharedPreferences("is_show_user_disclaimer_sp", Context.MODE_PRIVATE).edit().putBoolean("is_show_user_disclaimer", false).commit();
        launch();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        setMetaData("NO_EVERY_TIME_SHOW_DISCLAIMER");
        launch();
        // With the flag set, the second launch builds no new dialog, so the latest is still the
        // first one.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void belowApi23SkippedDisclaimerGoesToStartPage() {
        setMetaData("NO_SHOW_DISCLAIMER");
        // At API 22 the gate is expected to go straight to the start page; the finally block
        // resets SDK_INT to 35 so later tests are not left at 22.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertStartPage(launch());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void grantedPermissionsGoToStartPage() {
        setMetaData("NO_SHOW_DISCLAIMER");
        Activity gate = launch();
        assertArrayEquals(STORAGE, shadowOf(gate).getLastRequestedPermission().requestedPermissions);
        // Answers the request as the system would, with request code 999 and both storage
        // permissions granted.
        gate.onRequestPermissionsResult(999, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertStartPage(gate);
    }

    @Test
    public void deniedPermissionOpensSettingsAndEndsApp() {
        setMetaData("NO_SHOW_DISCLAIMER");
        Activity gate = launch();
        // One denied result out of the two is enough for the gate to show its settings dialog.
        gate.onRequestPermissionsResult(999, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertThrows(SecurityException.class, () -> click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(gate).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names this app's package; the app then exits with status 0 and the
        // container finishes.
        assertEquals("package:com.solvolix.umx", settings.getDataString());
        assertEquals(Integer.valueOf(0), exitStatus);
        assertTrue(container.isFinishing());
    }

    @Test
    public void containerKeepsItsPageThroughARotation() throws Exception {
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, ShadowContainerActivity.class), 0);
        int turn = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE;
        // Masking keeps only the two rotation bits, so equality holds only when the container
        // declares both and handles rotation itself instead of being recreated.
        assertEquals(turn, info.configChanges & turn);
    }
}
