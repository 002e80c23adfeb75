/*
 * Robolectric tests drive the launcher activity through Start.launch() and check its texts,
 * dialogs, permission flow, OBB install, countdown and save export and import. Results are judged
 * by files under the app's OBB folder and data folder. mount() runs before each test to mount
 * storage and fix both paths. Helpers find views by text, press buttons of the latest alert dialog
 * and poll with await. await idles the main looper between sleeps so background work and the
 * callbacks it posts both progress.
 */
package com.cc.outdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.kleientertainment.doNotStarvePocket.DoNotStarveActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The one permission the flow asks for; tests grant it through the shadow application instead
     * of answering dialogs.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Application app;
    private File obb;
    private File data;

    @Before
    public void mount() {
        // Must come before obb is built, since getObbDir() is null while storage is unmounted.
        Start.mountStorage();
        app = RuntimeEnvironment.getApplication();
        // Whether this file exists decides whether launch installs the OBB from the asset or goes
        // straight to the countdown.
        obb = new File(app.getObbDir(), "main.60.com.cc.outdata.obb");
        // The app's data folder, the parent of the files dir, which export copies out and import
        // copies into.
        data = new File(app.getFilesDir().getParent());
    }

    // Permission granted and the OBB in place: the launcher shows its screen and counts down.
    private Activity launchReady() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        write(obb, "obb");
        return Start.launch();
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parents, so nested paths such as files/sub/level.txt take one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Up to 500 rounds of 20 ms, about 10 s. Idling each round runs main-thread callbacks
        // posted by background work. The final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // Export ends with a dialog that tells where the save is, in place of the progress dialog.
    private static void exportSave(Activity activity) throws Exception {
        find(activity, "导出存档").performClick();
        // Export first shows a progress dialog; once the latest alert dialog is something else,
        // the result dialog has replaced it.
        await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    }

    // Import, confirmed, ends with the game started.
    private static void importSave(Activity activity) throws Exception {
        find(activity, "导入存档").performClick();
        // Import asks for confirmation first; the positive button confirms.
        click(DialogInterface.BUTTON_POSITIVE);
        // Starting the game finishes the launcher, so isFinishing marks the end of the import.
        await(activity::isFinishing);
    }

    private static void assertGameStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // next is null when nothing was started, so this line also fails the test then.
        assertEquals(DoNotStarveActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // The shown view whose text holds the given text, or null.
    private static TextView find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matching is by contained text, ignoring case, so searching 开始游戏 also finds 开始游戏(2); the
        // first match wins.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    private static String text(Activity activity, String text) {
        // Throws NullPointerException when no view matches. Comparing the result with the search
        // text checks the whole label, not just a part.
        return find(activity, text).getText().toString();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling lets the button's handler run to its visible effects, such as a new dialog or a
        // started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void welcomeScreenShowsTheSettingsAsset() throws Exception {
        Activity activity = Start.launch();
        // No setting file sits in the OBB folder here, so these texts come from the setting asset.
        for (String text : new String[] {"SO WHAT", "v1.0", "开始游戏", "导出存档", "导入存档"}) {
            assertEquals(text, text(activity, text));
        }
    }

    @Test
    public void obbFolderSettingReplacesTheAssetAndMovesObbAndSave() throws Exception {
        // Setting lines hold a label, a backslash-ampersand, then a value. Swapping default for
        // game.obb and MySave points the OBB file and the save folder elsewhere.
        String setting = new String(app.getAssets().open("setting").readAllBytes(), StandardCharsets.UTF_8)
                .replace("SO WHAT", "OBB TITLE")
                .replace("OBB文件\\&default", "OBB文件\\&game.obb")
                .replace("存档文件夹\\&default", "存档文件夹\\&MySave");
        // The extra first line has no separator, so parsing must skip it and still read the rest.
        write(new File(app.getObbDir(), "setting"), "a line without separator\n" + setting);
        shadowOf(app).grantPermissions(WRITE);
        // The OBB named in the setting exists, so no install happens and the default obb file is
        // never written, as checked below.
        write(new File(app.getObbDir(), "game.obb"), "obb");
        Activity activity = Start.launch();
        assertEquals("OBB TITLE", text(activity, "OBB TITLE"));
        write(new File(data, "files/level.txt"), "level");

        exportSave(activity);
        // MySave is resolved under the external storage root, not under the OBB folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MySave/files/level.txt").exists());
        assertFalse(obb.exists());
    }

    @Test
    public void permissionRefusedLeadsToSettingsThenGrantGoesOn() throws Exception {
        Activity activity = Start.launch();
        // Without the permission, launch first shows this explanation; its positive button
        // requests the permission with code 321.
        assertEquals("需要获取存储读/写权限\n否则,您将无法进行游戏",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(321, request.requestCode);
        assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);

        // The test delivers the refusal itself, with the same code and permission.
        activity.onRequestPermissionsResult(321, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        // After a refusal with no rationale flag, a second dialog sends the user to the app
        // details settings with code 123 and this package's URI.
        assertEquals("请在-应用设置-权限-中，允许使用存储权限",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(123, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.fromParts("package", "com.cc.outdata", null), settings.intent.getData());

        shadowOf(app).grantPermissions(WRITE);
        // The result is RESULT_CANCELED, yet the flow goes on to install the OBB and start the
        // game because the permission is now held.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        await(activity::isFinishing);
        assertTrue(obb.exists());
        assertGameStarted(activity);
    }

    @Test
    public void permissionDialogsCloseTheAppWhenCancelledOrRationaleIsShown() throws Exception {
        Activity activity = Start.launch();
        // Cancelling the first dialog closes the app.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        // With the rationale flag set, a refusal closes the app and opens no settings screen, as
        // the assertNull confirms.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        activity = Start.launch();
        activity.onRequestPermissionsResult(321, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void missingObbIsInstalledFromTheAssetThenTheGameStarts() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        Activity activity = Start.launch();
        // The progress dialog stays up while the asset is copied in the background.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(activity::isFinishing);
        // The installed OBB must equal the install_obb_data asset byte for byte.
        assertArrayEquals(app.getAssets().open("install_obb_data").readAllBytes(), Files.readAllBytes(obb.toPath()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertGameStarted(activity);
    }

    @Test
    public void failedObbInstallIsReportedAndTheGameDoesNotStart() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        // A folder at the OBB's path makes writing the file fail, so the error path runs.
        obb.mkdirs();
        Activity activity = Start.launch();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The extra sleep and idle let a toast posted after the dialog closes arrive before it is
        // checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // 读取资源失败 means the resource read failed; the error text follows the prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("读取资源失败: "));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void countdownShowsOnTheStartButtonThenStartsTheGame() throws Exception {
        Activity activity = launchReady();
        // The countdown is shown in the start button's label; once it reaches (0), the game
        // starts.
        await(() -> find(activity, "开始游戏(2)") != null);
        await(activity::isFinishing);
        assertEquals("开始游戏(0)", text(activity, "开始游戏(0)"));
        assertGameStarted(activity);
    }

    @Test
    public void startButtonStartsTheGame() throws Exception {
        Activity activity = launchReady();
        find(activity, "开始游戏").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertGameStarted(activity);
    }

    @Test
    public void pressedButtonStopsTheCountdown() throws Exception {
        Activity activity = launchReady();
        TextView start = find(activity, "开始游戏");
        // Pressing import opens its confirmation. The 4 s wait is past the point where the
        // countdown ended in the test above, so an unchanged label and an unfinished activity show
        // the countdown stopped.
        find(activity, "导入存档").performClick();
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("开始游戏", start.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exportEmptiesTheSaveFolderCopiesTheDataFolderAndTellsWhere() throws Exception {
        Activity activity = launchReady();
        // With the default setting, saves live in the Data folder inside the OBB folder.
        File save = new File(app.getObbDir(), "Data");
        // The stale file shows that export empties the save folder before copying.
        write(new File(save, "stale.txt"), "old");
        write(new File(data, "top.txt"), "top");
        write(new File(data, "files/sub/level.txt"), "level");

        exportSave(activity);
        // 存档存放在 means the save is stored at; the path follows.
        assertEquals("存档存放在" + save.getPath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("top", read(new File(save, "top.txt")));
        assertEquals("level", read(new File(save, "files/sub/level.txt")));
        assertFalse(new File(save, "stale.txt").exists());

        // Confirming the export result dialog starts the game.
        click(DialogInterface.BUTTON_POSITIVE);
        assertGameStarted(activity);
    }

    @Test
    public void importWithMarkerDeletesOldTopLevelFilesCopiesTheSaveAndStartsTheGame() throws Exception {
        Activity activity = launchReady();
        File save = new File(app.getObbDir(), "Data");
        // The deleteFile marker makes import delete the data folder's top-level files before
        // copying. Files in subfolders, such as files/keep.txt, survive, and the marker ends up in
        // neither folder.
        write(new File(save, "deleteFile"), "");
        write(new File(save, "files/sub/level.txt"), "saved");
        write(new File(data, "old.txt"), "old");
        write(new File(data, "files/keep.txt"), "keep");

        importSave(activity);
        assertEquals("saved", read(new File(data, "files/sub/level.txt")));
        assertFalse(new File(data, "old.txt").exists());
        assertTrue(new File(data, "files/keep.txt").exists());
        assertFalse(new File(save, "deleteFile").exists());
        assertFalse(new File(data, "deleteFile").exists());
        assertGameStarted(activity);
    }

    @Test
    public void importWithoutSaveFolderOrMarkerKeepsTheDataFolder() throws Exception {
        Activity activity = launchReady();
        // Round one has no Data folder, so import leaves the data untouched. Round two has Data
        // without the marker, so files are added and old ones kept.
        write(new File(data, "old.txt"), "old");
        importSave(activity);
        assertEquals("old", read(new File(data, "old.txt")));
        assertGameStarted(activity);

        write(new File(app.getObbDir(), "Data/new.txt"), "new");
        // Relaunched because the previous activity finished when the game started.
        activity = Start.launch();
        importSave(activity);
        assertEquals("old", read(new File(data, "old.txt")));
        assertEquals("new", read(new File(data, "new.txt")));
    }

    @Test
    public void missingAssetIsReportedInAToast() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        // Called directly with a missing asset: a toast reports it and no target file is created.
        activity.readAssetsFile("no_such_asset", obb.getPath());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("读取资源失败: "));
        assertFalse(obb.exists());
    }
}
