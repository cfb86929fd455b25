/*
 * Drives the soundboard screen through its track context menu and checks what happens when a sound
 * is set as ringtone, notification or alarm sound. Each test selects a menu entry whose group
 * picks the sound type and whose id is the playlist row. It then checks the intent that starts the
 * set-ringtone service, the permission dialogs and requests, or the refusal toasts. FakeMediaStore
 * answers for the media authority, so the end-to-end test can read the records that get inserted
 * and the default each type then points at. Broadcasts of the service's two actions are recorded
 * from setUp on.
 */
package com.evretec.splashing.sounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Set a sound as ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The runtime permission the rationale and request tests work with; setUp grants it so the
     * other tests reach the service.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Prefix of the service's action names and extra keys.
     */
    private static final String PREFIX = "com.evretec.splashing.sounds.SetRingtoneService.";

    private Host host;
    private Audio364138 screen;
    private final FakeMediaStore mediaStore = new FakeMediaStore();
    /**
     * Intents of the RINGTONE_SET and ERROR actions, gathered by host.record from setUp onward.
     */
    private List<Intent> broadcasts;

    /** The device's MediaStore: keeps the records and answers their MIME type. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Records in insertion order: insert appends and returns the uri with id rows.size(), so
         * ids start at 1 and id n is rows.get(n - 1). Example: the second insert returns the uri
         * ending in /2. Delete, query and update change nothing.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            // An id outside 1..rows.size() throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Builds and sets up a fresh screen, then lets the host run before tests use it; TrackInfoTest
     * reuses this.
     */
    static Audio364138 open(Host host) {
        Audio364138 screen = Robolectric.buildActivity(Audio364138.class).setup().get();
        host.run();
        return screen;
    }

    /**
     * Chooses the context menu entry with the given group and item id (the playlist row) and
     * asserts the screen handled it. It then idles so dialogs, toasts and started services are in
     * place for the checks that follow.
     */
    static void select(Audio364138 screen, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        Host.idle();
    }

    @Before
    public void setUp() {
        host = new Host();
        // RingtoneManager asks the type of the user-qualified uri, which Robolectric looks up as is.
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        ShadowContentResolver.registerProviderInternal("0@media", mediaStore);
        // Mounted storage, the allowed write-settings app op and the storage grant let the menu
        // reach the service by default; each test takes away what it checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // The screen opens only after the providers are registered and the permissions are set.
        screen = open(host);
        broadcasts = host.record(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    }

    @Test
    public void notificationAndAlarmSoundsAreCopiedRecordedAndMadeDefault() throws Exception {
        // Notification for row 1 (drip.wav), then alarm for row 2 (wave.wav); the records are
        // expected to be inserted in this order, getting ids 1 and 2.
        select(screen, 2, 1);
        select(screen, 3, 2);
        // Lets the host finish the work the two selections started.
        host.run();

        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "drip.wav", "Drip",
                MediaStore.Audio.Media.IS_NOTIFICATION, 1);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "wave.wav", "Wave",
                MediaStore.Audio.Media.IS_ALARM, 2);
        // One broadcast per sound, and the last one is a success.
        assertEquals(2, broadcasts.size());
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(1).getAction());
    }

    /** The copy in its folder, its MediaStore record (number id), the default of its type. */
    private void assertSet(int type, String folder, String file, String title, String column, int id) throws Exception {
        // The copy must be byte-identical to the asset of the same name under sounds/.
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), file);
        try (InputStream in = host.app.getAssets().open("sounds/" + file)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // Record ids start at 1, so id 1 is rows.get(0).
        ContentValues record = mediaStore.rows.get(id - 1);
        assertEquals(copy.getPath(), record.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(title, record.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(record.getAsBoolean(column));
        // The default must be the record's uri: the media content uri for the copy's path with the
        // record id appended, for example id 2 for the alarm.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), id),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }

    @Test
    public void writeSettingsRationaleOpensSystemScreenAndResultDecides() {
        allowWriteSettings(false);
        ShadowActivity shadowScreen = shadowOf(screen);
        Intent settings = null;
        for (boolean allowed : new boolean[]{false, true}) {
            select(screen, 2, 1);
            AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(rationale).getMessage());
            clickPositive(rationale);
            ShadowActivity.IntentForResult started = shadowScreen.getNextStartedActivityForResult();
            assertEquals(50, started.requestCode);
            settings = started.intent;
            // The op is changed before the result is delivered, so the screen sees the new state
            // when it handles the result.
            allowWriteSettings(allowed);
            shadowScreen.receiveResult(settings, allowed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            Host.idle();
            if (!allowed) {
                assertNull(shadowOf(host.app).peekNextStartedService());
            }
        }
        // settings holds the second round's intent, which must open this app's own write-settings
        // page.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:com.evretec.splashing.sounds"), settings.getData());
        assertStartedSetRingtone(2, 1);
    }

    @Test
    public void storagePermissionRationaleAndRequestOutcomes() {
        shadowOf(host.app).denyPermissions(STORAGE);

        // Rationale dialog, then the request under the menu group.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(screen, 2, 1);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request), shadowOf(rationale).getMessage());
        clickPositive(rationale);
        // The request code equals the selected menu group: 2 here, 3 below.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertStartedSetRingtone(2, 1);

        // No rationale: the request at once; refused sets nothing, group 3 granted sets type 4.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        select(screen, 3, 0);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // A denial starts nothing; the second try below is granted.
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(host.app).peekNextStartedService());
        select(screen, 3, 0);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        // Group 3 maps to type 4, RingtoneManager.TYPE_ALARM, on row 0.
        assertStartedSetRingtone(4, 0);
    }

    /** The system's answer to the screen's storage permission request. */
    private void answerStorageRequest(int result) {
        // Robolectric starts the permission request as an activity for result. This takes that
        // intent and answers it with RESULT_OK and one name and one result for STORAGE, then idles
        // so the screen handles it.
        ShadowActivity shadow = shadowOf(screen);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        Host.idle();
    }

    @Test
    public void refusedItemsShowTheirToasts() {
        // A live stream row added to the playlist cannot be set; the toast names the sound type,
        // notification here.
        select(screen, 2, addRow(host, new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.Type.LIVE_STREAM)));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // Without mounted external storage, row 0 cannot be set as alarm sound either.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(screen, 3, 0);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal starts the service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void ringtoneNeedsAPhoneRadio() {
        // With a GSM phone the menu offers all three groups in order. With no phone type, ringtone
        // group 1 is left out, and selecting it anyway only shows the Wi-Fi toast.
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals(Arrays.asList(1, 2, 3), menuGroups());
        select(screen, 1, 0);
        assertStartedSetRingtone(RingtoneManager.TYPE_RINGTONE, 0);

        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList(2, 3), menuGroups());
        // Group 1 is chosen directly, even though the menu no longer lists it.
        select(screen, 1, 0);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    /** Adds a row to the screen's playlist the way the playlist manager hands one over. */
    static int addRow(Host host, AudioItem item) {
        // Appends to the current playlist, stores it back and sends the expanded broadcast with
        // the default category, then idles so the screen takes the new list. It returns the new
        // row's index: 3 when the list had 3 rows before.
        Playlist playlist = Audio364138_PlaylistManager.getCurrentPlaylist();
        playlist.items.add(item);
        Audio364138_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                Audio364138_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED).addCategory(Intent.CATEGORY_DEFAULT));
        Host.idle();
        return playlist.size() - 1;
    }

    /** The groups of row 0's context menu entries. */
    private List<Integer> menuGroups() {
        // ContextMenuBuilder gives a real menu for onCreateTrackContextMenu to fill for row 0.
        // Groups come back in entry order, for example [1, 2, 3] with a phone radio.
        ContextMenu menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, 0);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void assertStartedSetRingtone(int type, int row) {
        // Takes the next started-service intent off the queue. It checks the target class, the
        // type (0 if missing), the folder "sounds" and the item, which must equal the playlist's
        // item at row.
        Intent intent = shadowOf(host.app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        assertEquals("sounds", intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        assertEquals(Audio364138_PlaylistManager.getCurrentPlaylist().getItem(row), item);
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this process's uid and package: allowed, or
        // MODE_ERRORED when refused.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void clickPositive(AlertDialog dialog) {
        // Presses the positive button and idles so whatever it starts is in place.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }
}
