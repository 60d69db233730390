/*
 * Tests each method of the com.vodapp1 channel by sending a MethodCall through the messenger of
 * the engine that MainActivity built during setup. After each send it idles the main looper and
 * reads the captured Reply. Robolectric shadows set the conditions each method depends on: app-op
 * modes, installed packages, settings, files on external storage, notification permission and
 * results returned to startActivityForResult. A Reply that has not answered yet marks a method
 * that waits for an activity result or for a delayed post.
 */
package com.norsaren.mfvlek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.view.WindowManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The channel's methods, called as the Dart side calls them, through MainActivity's own engine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Kept so the download test can destroy the activity and check that its receiver is gone.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private Application app;

  @Before
  public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    app = RuntimeEnvironment.getApplication();
    // Adds an external storage folder for the tests that write files there.
    ShadowEnvironment.addExternalDir("sdcard");
  }

  /** What came back on the channel. */
  public static class Reply implements MethodChannel.Result {
    /**
     * Set by all three outcomes, so it tells a pending call apart from one that has replied.
     */
    public boolean answered;
    public boolean notImplemented;
    public Object value;
    /**
     * Only the error code is kept; the message and details are dropped.
     */
    public String code;

    @Override
    public void success(Object result) {
      answered = true;
      value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      answered = true;
      code = errorCode;
    }

    @Override
    public void notImplemented() {
      answered = true;
      notImplemented = true;
    }
  }

  /**
   * Sends the call the way the Dart side does, then runs the main looper until idle, so work
   * posted for now has replied before the caller asserts; work delayed into the future is not run
   * by idle().
   */
  private Reply call(String method, Map<String, Object> arguments) {
    Reply reply = new Reply();
    activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
        .send("com.vodapp1", new MethodCall(method, arguments), reply);
    shadowOf(Looper.getMainLooper()).idle();
    return reply;
  }

  /**
   * Sets the app-op mode for this app's uid and package, which is how these tests grant or deny
   * all-files access and settings writing.
   */
  private void appOp(int op, int mode) {
    shadowOf(app.getSystemService(AppOpsManager.class))
        .setMode(op, app.getApplicationInfo().uid, app.getPackageName(), mode);
  }

  /**
   * Writes the text to a path under the external storage directory, creating the parent folders
   * first, and returns the file.
   */
  private File externalFile(String path, String text) throws Exception {
    File file = new File(Environment.getExternalStorageDirectory(), path);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
    return file;
  }

  @Test
  public void storagePermissionRAsksForAllFilesAccessAndRepliesOnReturn() {
    // MODE_ERRORED denies all-files access, so the method opens the settings screen and holds back
    // its reply.
    appOp(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_ERRORED);
    Reply reply = call("storagePermissionR", null);
    assertFalse(reply.answered);
    IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.intent.getAction());
    // Request code 0 ties the settings result to this pending call.
    assertEquals(0, asked.requestCode);
    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
    // Once the result comes back the reply is sent: with access still denied and the screen
    // cancelled it is 1, while access granted beforehand gives 0 at once without any screen.
    assertEquals(1, reply.value);

    appOp(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_ALLOWED);
    assertEquals(0, call("storagePermissionR", null).value);
  }

  @Test
  public void storagePermissionGrantedRTellsAllFilesAccess() {
    appOp(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_ERRORED);
    assertEquals(false, call("storagePermissionGrantedR", null).value);
    appOp(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_ALLOWED);
    assertEquals(true, call("storagePermissionGrantedR", null).value);
  }

  @Test
  public void setRingtoneMakesTheFileTheDefaultRingtone() throws Exception {
    File file = externalFile("ring.mp3", "tone");
    // the media store names the file by the extension of its type
    shadowOf(MimeTypeMap.getSingleton()).clearMappings();
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/*");
    // a file that can't be read leaves no media row behind
    Reply unread = call("setRingtone", Map.of("ringtoneName", "ring", "filePath", file.getPath() + "x"));
    // The reply is a one-element list; it is false here because the path with "x" appended does
    // not exist.
    assertEquals(List.of(false), unread.value);
    try (Cursor rows = app.getContentResolver()
        .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
      assertEquals(0, rows.getCount());
    }
    Reply reply = call("setRingtone", Map.of("ringtoneName", "ring", "filePath", file.getPath()));
    assertEquals(List.of(true), reply.value);
    // The default ringtone setting now points at a row inserted into the external audio table.
    assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE)
        .startsWith("content://media/external/audio/media/"));
  }

  @Test
  public void setRingtoneWithoutPermissionOrArgumentsDoesNotSetIt() {
    // Without write-settings permission the method replies false and opens the settings screen
    // through a plain startActivity.
    appOp(AppOpsManager.OP_WRITE_SETTINGS, AppOpsManager.MODE_ERRORED);
    Reply reply = call("setRingtone", Map.of("ringtoneName", "ring", "filePath", "/none.mp3"));
    assertEquals(List.of(false), reply.value);
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
        shadowOf(app).getNextStartedActivity().getAction());
    // A missing filePath replies with error code "err".
    assertEquals("err", call("setRingtone", Map.of("ringtoneName", "ring")).code);
  }

  /**
   * The installer starts after a delay: nothing has answered right after the call, and advancing
   * the clock one second delivers [true] and a VIEW intent whose FileProvider content URI sits
   * under the external root.
   */
  private void assertInstallerStarted(File apk, Reply reply) {
    assertFalse(reply.answered);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(List.of(true), reply.value);
    Intent installer = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertEquals("content://com.norsaren.mfvlek.fileprovider/external/" + apk.getName(),
        installer.getData().toString());
  }

  // one test: FileProvider keeps the roots of the first storage folder that it saw
  @Test
  public void installAppStartsTheInstallerOnceInstallsAreAllowed() throws Exception {
    File apk = externalFile("app.apk", "apk");
    // Installs are not allowed yet, so the method asks for the unknown-sources screen with request
    // code 890 and waits for the result.
    Reply reply = call("installApp", Map.of("filePath", apk.getPath()));
    IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.getAction());
    assertEquals(890, asked.requestCode);
    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
    assertInstallerStarted(apk, reply);

    // When the settings result comes back cancelled, the call replies with the error code checked
    // below instead of starting the installer.
    reply = call("installApp", Map.of("filePath", apk.getPath()));
    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
    assertEquals("1 RESULT_NOT_OK", reply.code);

    // Once the package manager allows installs, the installer is started directly after the delay.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    assertInstallerStarted(apk, call("installApp", Map.of("filePath", apk.getPath())));
    assertEquals("err", call("installApp", Map.of()).code);
  }

  @Test
  public void getClipBoardDataGivesTheClipboardText() {
    app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("l", "copied"));
    // toString because the clipboard text may arrive as a CharSequence rather than a String.
    assertEquals("copied", call("getClipBoardData", null).value.toString());
  }

  @Test
  public void getChannelReadsTheApkComment() throws Exception {
    // A zip whose comment is "store1" becomes the app's source APK, so getChannel reads that
    // comment back.
    File apk = new File(app.getCacheDir(), "base.apk");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.setComment("store1");
    }
    app.getApplicationInfo().sourceDir = apk.getPath();
    assertEquals("store1", call("getChannel", null).value);

    // An APK that can't be read gives an empty string rather than an error.
    app.getApplicationInfo().sourceDir = "/no/such.apk";
    assertEquals("", call("getChannel", null).value);
  }

  @Test
  public void screenOrientationLockedWhenAutoRotateIsOff() {
    // An ACCELEROMETER_ROTATION of 0 (auto-rotate off) reads as locked; 1 reads as unlocked.
    Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    assertEquals(true, call("screenOrientationLocked", null).value);
    Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
    assertEquals(false, call("screenOrientationLocked", null).value);
  }

  /**
   * Registers a package with version 2.0 and the given ApplicationInfo flags; FLAG_SYSTEM decides
   * whether the listing keeps it.
   */
  private PackageInfo installed(String name, int flags) {
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    info.versionName = "2.0";
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = name;
    info.applicationInfo.flags = flags;
    shadowOf(app.getPackageManager()).installPackage(info);
    return info;
  }

  @Test
  public void getInstalledAppsListsTheNonSystemApps() {
    installed("com.example.user", 0);
    installed("com.example.system", ApplicationInfo.FLAG_SYSTEM);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> apps = (List<Map<String, Object>>) call("getInstalledApps", null).value;
    Map<String, Object> user = apps.stream()
        .filter(a -> a.get("packageName").equals("com.example.user")).findFirst().get();
    assertEquals("2.0", user.get("versionName"));
    assertEquals(false, user.get("isSystemApp"));
    // System apps are left out of the list, not merely flagged.
    assertTrue(apps.stream().noneMatch(a -> a.get("packageName").equals("com.example.system")));
  }

  @Test
  public void getInstalled40AppsListsTheAppsWhoseSchemeIsHandled() {
    ResolveInfo handler = new ResolveInfo();
    handler.activityInfo = new ActivityInfo();
    handler.activityInfo.packageName = "com.tencent.mm";
    handler.activityInfo.name = "Entry";
    shadowOf(app.getPackageManager())
        .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://")), handler);
    assertEquals(List.of(Map.of("appName", "微信")), call("getInstalled40Apps", null).value);
  }

  @Test
  public void deviceIdsAreReadFromTheirFiles() throws Exception {
    // With no id file yet getDeviceId gives null, while the old id is read from videoApp/id.
    assertNull(call("getDeviceId", null).value);
    externalFile("videoApp/id", "old1");
    assertEquals("old1", call("getOldDeviceId", null).value);

    // writeDeviceId answers with no error code and stores the id in videoApp/id_new, the file
    // getDeviceId reads.
    Reply written = call("writeDeviceId", Map.of("id", "a1"));
    assertTrue(written.answered);
    assertNull(written.code);
    assertEquals("a1", call("getDeviceId", null).value);
    assertEquals("a1", Files.readString(
        new File(Environment.getExternalStorageDirectory(), "videoApp/id_new").toPath()));
    // writing the new id drops the old one
    assertNull(call("getOldDeviceId", null).value);
    // A missing id argument replies with error code "0".
    assertEquals("0", call("writeDeviceId", Map.of()).code);
  }

  @Test
  public void downloadNotificationShowsAndUpdatesItsProgress() {
    // With the permission granted, the notification is posted at once under id 1, titled with the
    // version.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    assertEquals(List.of(true), call("createNotification", Map.of("versionName", "1.2")).value);
    Notification shown = shadowOf(manager).getNotification(1);
    assertEquals("mfvlek V1.2", shown.extras.getString(Notification.EXTRA_TITLE));

    call("updateNotification", Map.of("progress", 40));
    assertEquals(40, shadowOf(manager).getNotification(1).extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals(List.of(true), call("clearNotification", null).value);
    assertEquals(0, shadowOf(manager).size());
  }

  @Test
  public void downloadNotificationAsksForPermissionAndEndsAtFullProgress() {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // Without the permission nothing is posted yet, and the permission is requested instead.
    call("createNotification", Map.of("versionName", "1.2"));
    assertEquals(0, shadowOf(manager).size());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // shown whether the permission is granted or denied
    activity.onRequestPermissionsResult(1001, new String[] {Manifest.permission.POST_NOTIFICATIONS},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(1, shadowOf(manager).size());

    // Progress 100 removes the notification rather than showing it full.
    call("updateNotification", Map.of("progress", 100));
    assertEquals(0, shadowOf(manager).size());
  }

  @Test
  public void screenKeepLightKeepsTheScreenOn() {
    call("screenKeepLight", null);
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    call("screenNotKeepLight", null);
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test
  public void otherMethodsAreNotImplemented() {
    // An unknown method name reaches the handler and is answered as not implemented.
    assertTrue(call("noSuchMethod", null).notImplemented);
  }

  /** Robolectric's download manager has no media type column: the type comes from the request. */
  @Implements(DownloadManager.class)
  public static class ShadowDownloads extends ShadowDownloadManager {
    @Implementation
    protected String getMimeTypeForDownloadedFile(long id) {
      // Answers with the media type set on the enqueued request; String.valueOf turns a missing
      // type into "null".
      return String.valueOf(shadowOf(getRequest(id)).getMimeType());
    }
  }

  @Test
  @Config(shadows = ShadowDownloads.class)
  public void completedDownloadIsOpened() {
    DownloadManager downloads = app.getSystemService(DownloadManager.class);
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://localhost/a.apk"));
    request.setMimeType("application/vnd.android.package-archive");
    long id = downloads.enqueue(request);
    // Marks the download as finished, so the receiver sees a completed file.
    shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
    ShadowApplication.Wrapper registered = shadowOf(app).getRegisteredReceivers().stream()
        .filter(r -> r.intentFilter.matchAction(done.getAction())).findFirst().get();
    // The receiver must have been registered as exported.
    assertTrue((registered.flags & Context.RECEIVER_EXPORTED) != 0);
    // Android hands a receiver that an activity registered that activity as its context;
    // Robolectric would hand it the activity's base context.
    registered.broadcastReceiver.onReceive(activity, done);

    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("application/vnd.android.package-archive", opened.getType());
    // The opened URI is the download's all_downloads content URI, and its type comes from the
    // shadow above.
    assertEquals("content://downloads/all_downloads/" + id, opened.getData().toString());

    // Destroying the activity must unregister its receiver.
    controller.destroy();
    assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
  }

  @Test
  public void startsFullScreenWithATransparentStatusBar() {
    // Setup leaves a transparent status bar and a layout that extends under it.
    assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
    assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
        & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
  }
}
