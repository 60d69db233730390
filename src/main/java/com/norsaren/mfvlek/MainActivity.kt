/*
 * Hosts the Flutter engine and answers calls on one method channel with Android services:
 * all-files storage access, setting a ringtone, installing an APK, reading the clipboard and
 * distribution channel, listing installed apps, a device id file on external storage, a download
 * progress notification and the keep-screen-on flag. Calls that must pass through a system
 * settings screen store their Flutter result in pendingResult, and for installs the call in
 * pendingCall. They then reply later from onActivityResult, with request code 0 for storage and
 * 890 for unknown sources. The notification calls share notificationTitle, the notification field
 * and notification id 1, so createNotification is expected before updateNotification. A broadcast
 * receiver registered in onCreate and removed in onDestroy tries to open each finished
 * DownloadManager download.
 */
package com.norsaren.mfvlek

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.WindowManager

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import app.installed.InstalledAppsFinder

import com.tencent.vasdolly.helper.ChannelReaderUtil

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class MainActivity : FlutterActivity() {

    // 定义变量存储当前的Result对象，用于处理存储权限请求结果
    private var pendingResult: MethodChannel.Result? = null
// 定义变量存储当前的Call对象，用于获取用户输入的路径
    private var pendingCall:MethodCall? = null

    // 声明一个Notification对象，用于显示通知
    private var notification: Notification? = null

    // 声明一个NotificationManager对象，用于发送通知
    private lateinit var notificationManager: NotificationManager
    /**
     * Built by createNotification from the app label and version, then reused by
     * updateDownloadProgress so that every progress update keeps the same title; when null, the
     * callers pass an empty title instead.
     */
    private var notificationTitle: String? = null

    // MethodChannel 名称
    private val channelName = "com.vodapp1"

    /**
     * Request code for the POST_NOTIFICATIONS prompt, matched in onRequestPermissionsResult; it is
     * kept apart from the codes 0 and 890 used with startActivityForResult.
     */
    private val permissionRequestCode = 1001

    /**
     * One instance is kept in a field because onDestroy must unregister the same object that
     * onCreate registered.
     */
    private val downloadReceiver = DownloadCompleteReceiver()
    /**
     * The device id path is the external storage root, then appDirName, then this name, e.g.
     * <root>/videoApp/id_new; readOldDeviceId reads a sibling file named "id".
     */
    private val deviceIdFileName = "id_new"
    private val appDirName = "videoApp"

    // 下载完成广播接收者
    class DownloadCompleteReceiver : BroadcastReceiver() {
        /**
         * Runs for every ACTION_DOWNLOAD_COMPLETE broadcast, not only for downloads this app
         * started, and hands the finished file to whatever app views its type.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action) {
                // -1 is the fallback when the broadcast carries no download id; the lookups below
                // then find nothing.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                val downloadManager =
                    context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                var mimeType = downloadManager.getMimeTypeForDownloadedFile(downloadId)
                // When DownloadManager reports no type, the wildcard lets the view intent still
                // carry a type, so some viewer can match it.
                if (TextUtils.isEmpty(mimeType)) {
                    mimeType = "*/*"
                }
                // This is null when the download did not succeed or the id is unknown; in that
                // case nothing is opened.
                val apkUri = downloadManager.getUriForDownloadedFile(downloadId)
                if (apkUri != null) {
                    val openIntent = Intent(Intent.ACTION_VIEW)
                    openIntent.setDataAndType(apkUri, mimeType)
                    // 启动打开界面失败时忽略
                    try {
                        context.startActivity(openIntent)
                    } catch (e: Exception) {
                        // 处理启动界面失败的情况
                    }
                }
            }
        }
    }

    /**
     * Dispatches each channel method by name; the branches catch their own exceptions and report
     * them as result.error or as an empty or null success value, depending on the method.
     */
    @SuppressLint("ResourceType")
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // 注册Flutter插件
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // 设置方法调用处理器
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName).setMethodCallHandler { call, result ->
            when (call.method) {
                "storagePermissionR" -> {
                    // 请求存储权限
                    // 保存当前的Result对象
                    pendingResult = result
                    //判断系统版本是否为Android 11 或以上
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // The reply is deferred: requestAllFilesAccess answers at once if access
                        // is already granted, otherwise onActivityResult answers under request
                        // code 0.
                        requestAllFilesAccess()
                    }
                }

                "storagePermissionGrantedR" -> {
                    // 判断系统版本是否为Android 11 或以上
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // 判断是否有管理所有文件的权限
                        result.success(Environment.isExternalStorageManager())
                        // Only leaves the handler lambda after the reply; it does not return from
                        // configureFlutterEngine.
                        return@setMethodCallHandler
                    }
                }

                "setRingtone" -> {
                    // 设置铃声
                    try {
                        // A missing argument makes the !! below throw; the catch turns that into
                        // result.error.
                        val name = call.argument<String>("ringtoneName")
                        val filePath = call.argument<String>("filePath")
                        // The Boolean is wrapped in a one-item list, e.g. [false] when the
                        // write-settings screen was opened instead of setting the ringtone.
                        result.success(listOf(setRingtone(name!!, filePath!!)))
                    } catch (ex: java.lang.Exception) {
                        ex.printStackTrace()
                        result.error("err",ex.message,ex.localizedMessage)
                        return@setMethodCallHandler
                    }
                }
                "installApp" -> {
                    try {
                        // installApp may reply now, after a one second delay, or after the
                        // unknown-sources settings screen returns.
                        installApp(call, result)
                    } catch (ex: java.lang.Exception) {
                        ex.printStackTrace()
                        result.error("err",ex.message,ex.localizedMessage)
                    }
                }
                "getClipBoardData" ->{
                    try {
                        // Only the first item of the primary clip is read; an empty clipboard
                        // yields null text sent as a success, and an exception yields "".
                        var clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val primaryClip = clipboard.primaryClip
                        val text = primaryClip?.getItemAt(0)?.text
                        result.success(text)
                    }catch (e:Exception){
                        result.success("")
                    }
                }
                "getChannel"->{
                    try{
                        // The channel value is read by ChannelReaderUtil from the installed
                        // package; any failure is reported as an empty string rather than an
                        // error.
                        val channel = ChannelReaderUtil.getChannel(applicationContext)
                        result.success(channel)
                    }catch (e:Exception){
                        result.success("")
                    }
                }
                // 获取屏幕方向锁定状态
                "screenOrientationLocked" -> {
                    try{
                        // True means the system auto-rotate setting is off.
                        result.success(isScreenOrientationLocked())
                    }catch (e:Exception){
                        result.error("1", e.message, "")
                    }
                }
                // 获取已安装的应用程序列表
                "getInstalledApps" -> {
                    // Returns only non-system apps, each as a map of name, package, versions,
                    // install times and uid.
                    var list=getInstalledApps()
                    result.success(list)
                }
                // 获取高版本已安装的应用程序列表
                "getInstalled40Apps" -> {
                    // Delegates to InstalledAppsFinder with this activity and returns its list
                    // unchanged.
                    var list=InstalledAppsFinder.getInstalledApps(this)
                    result.success(list)
                }

                "getDeviceId" -> {
                    try {
                        // A missing or empty id file throws, which is reported as a null success
                        // so the Dart side can treat it as no id.
                        result.success(readDeviceId())
                    } catch (e: java.lang.Exception) {

                        result.success(null)
                    }
                }
                "writeDeviceId" -> {
                    try {
                        // Overwrites the id file; a missing "id" argument throws and is reported
                        // with code "0".
                        writeDeviceId(call.argument<String>("id")!!)
                        result.success(null)
                    } catch (e: java.lang.Exception) {
                        result.error("0",e.message,"")
                    }
                }
                "getOldDeviceId" -> {
                    try {
                        // Reads the older file named "id" in the same directory, with the same
                        // null-on-failure reply.
                        result.success(readOldDeviceId())
                    } catch (e: java.lang.Exception) {

                        result.success(null)
                    }
                }
                // 创建通知
                "createNotification" -> {
                    try {
                        val versionName = call.argument<String>("versionName")
                        // The title joins the app label with "V" and the version, e.g. label
                        // "Player" and versionName "1.2.0" give "Player V1.2.0"; a missing
                        // versionName gives "Player Vnull".
                        val appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(this.packageName,0)).toString()
                        notificationTitle = appName +" "+"V"+ versionName.toString()
                        // 检查通知权限
                        checkNotificationPermission()
                        result.success(listOf(true))
                    }catch (e:Exception){
                        result.error("1", e.message, "")
                    }
                }
                "updateNotification" -> {
                    try{
                        val progress = call.argument<Int>("progress")
                        // 更新下载进度
                        progress?.let { updateDownloadProgress(it) }
                        result.success(listOf(true))
                    }catch (e:Exception){
                        result.error("1", e.message, "")
                    }
                }
                "clearNotification" -> {
                    try{
                        //通知
                        cancelNotification()
                        result.success(listOf(true))
                    }catch (e:Exception){
                        result.error("1",e.message,"")
                    }
                }
                "screenKeepLight" -> {
                    try {
                        //保持屏幕常亮
                        keepScreenOn()
                        result.success(listOf(true))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        result.error("",e.message,null)
                    }
                }
                "screenNotKeepLight" -> {
                    try {
                        //关闭保持屏幕常亮
                        allowScreenOff()
                        result.success(listOf(true))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        result.error("",e.message,null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }
    // 请求所有文件访问权限
    @RequiresApi(Build.VERSION_CODES.R)
    fun requestAllFilesAccess(){
        // Replies 0 at once when access is already granted; otherwise it opens this package's
        // all-files settings page and leaves the reply to onActivityResult.
        if (Environment.isExternalStorageManager()) {
            // 如果已经授予所有文件访问权限，请确保立即回调，防止应用程序一直卡着
            pendingResult?.success(0)
        } else {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            // The package URI scopes the settings page to this app instead of the list of all
            // apps.
            val uri: Uri = Uri.parse("package:" + context.packageName)
            intent.data = uri
            this.startActivityForResult(intent, 0)
        }
    }
    /**
     * Completes the replies that were deferred while a settings screen was open, using the request
     * code to tell storage (0) from install (890).
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // 处理存储权限请求结果
            0 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // 判断是否有管理所有文件的权限
                    try{
                        // Replies 0 if all-files access is now granted and 1 if not; exceptions,
                        // e.g. from a null pendingResult, are dropped.
                        pendingResult!!.success(if (Environment.isExternalStorageManager()) 0 else 1)
                    }catch (e:Exception){
                    }
                }
            }
            // 处理应用安装请求结果
            890 -> {
                try {
                    // On RESULT_OK the install resumes with the filePath saved in pendingCall,
                    // after the same one second delay as a direct install.
                    if(resultCode==RESULT_OK){
                        pendingResult?.let {
                            installApkDelayed(
                                this,
                                File(pendingCall?.argument<String>("filePath")!!), it
                            )
                        }
                    }else{
                        // Any other result code fails the pending install call.
                        pendingResult?.error("1 RESULT_NOT_OK", "installFailed RESULT_NOT_OK","RESULT_NOT_OK")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The exception message is appended to the code, the message and the details
                    // alike.
                    pendingResult?.error("1 RESULT_NOT_OK"+e.message, "installFailed RESULT_NOT_OK"+e.message,"RESULT_NOT_OK"+e.message)
                }
            }
        }
    }

    // 设置全屏窗口
    private fun setFullscreenWindow() {
        // Clears any earlier visibility flags first, then lays content out behind a transparent
        // status bar while keeping the layout stable.
        window.decorView.systemUiVisibility = 0
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    /**
     * notificationManager is lateinit, so it must be set here before any notification channel
     * method runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 获取通知管理器
        notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // 设置全屏窗口
        setFullscreenWindow()

        // 注册下载完成广播
        ContextCompat.registerReceiver(this, downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED)
    }

    override fun onDestroy() {
        // Unregisters before calling super so the receiver does not outlive the activity.
        unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }

    /**
     * Whether notification permission is granted or denied, the download notification is posted
     * with the stored title.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == permissionRequestCode) {
            // 检查是否授予了权限
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，可以发送通知
                showDownloadNotification(notificationTitle?:"")
            } else {
                // 权限被拒绝，仍然显示通知
                showDownloadNotification(notificationTitle?:"")
            }
        }
    }

    // 添加检查通知权限的方法
    private fun checkNotificationPermission() {
        // Only Android 13 and later need the runtime POST_NOTIFICATIONS permission; older versions
        // fall through and show the notification at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                // 请求通知权限
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), permissionRequestCode)
                // Showing is deferred to onRequestPermissionsResult, which runs after the user
                // answers the prompt.
                return
            }
        }
        // 权限已授予，可以发送通知
        showDownloadNotification(notificationTitle?:"")
    }

    // 显示下载通知函数
    private fun showDownloadNotification(title: String) {
        // Keeps the title so that later progress updates reuse it.
        this.notificationTitle = title

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel id is the package name plus ".notification", and the same id is used by
            // both builders; creating the channel again with the same values has no effect.
            val notificationChannel = NotificationChannel(this.packageName+".notification",
                    "update",
                    NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        val builder = NotificationCompat.Builder(this,this.packageName+".notification")
        // Starts a determinate bar at 0 of 100; setOnlyAlertOnce stops later updates to the same
        // id from alerting again.
        notification = builder.setAutoCancel(true)
                .setContentTitle(title)
                .setProgress(100, 0, false).setContentText("下载中...")
                .setWhen(System.currentTimeMillis())
                .setDefaults(8)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOnlyAlertOnce(true)
                .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
                .build()
        // Id 1 is fixed, so updateDownloadProgress and cancelNotification address this same
        // notification.
        notificationManager.notify(1, notification)
    }

    // 更新下载进度
    private fun updateDownloadProgress(progress: Int) {
        // Rebuilds the whole notification on each update instead of keeping the builder; posting
        // under id 1 replaces the one already shown.
        val builder = NotificationCompat.Builder(this,this.packageName+".notification")
        notification = builder.setAutoCancel(true)
                .setContentTitle(this.notificationTitle)
                .setProgress(100, progress, false).setContentText("下载中...")
                .setDefaults(8)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOnlyAlertOnce(true)
                .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
                .build()
        notificationManager.notify(1, notification)
        // At 100 the notification that was just posted is removed at once, e.g. progress 100 posts
        // a full bar and then cancels it.
        if (progress == 100){
            notificationManager.cancel(1)
        }
    }

    // 取消通知
    private fun cancelNotification() {
        notificationManager.cancel(1)
    }

    //保持屏幕常亮
    private fun keepScreenOn() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    //关闭保持屏幕常亮
    private fun allowScreenOff() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // 设置铃声
    private fun setRingtone(title: String, filePath: String):Boolean {
        // Android 6.0 及以上检查权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have write permission
            val writePermissionMissing: Boolean =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            // The storage permission prompt is not awaited; the code goes straight on to the
            // settings check.
            if (writePermissionMissing) {
                requestPermissions(arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
            }
            val settingsCanWrite: Boolean = Settings.System.canWrite(this)
            // Without the system-settings write grant, the grant screen is opened and false is
            // returned, so the caller must retry after the user allows it.
            if (!settingsCanWrite) {
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + getPackageName()))
                startActivity(intent)
                return false
            }
        }

        var file = File(filePath)
        // This path always sets the phone ringtone type, never a notification sound.
        return setRingtoneFromFile(file, RingtoneManager.TYPE_RINGTONE, title)
    }

    /**
     * Adds the audio file to MediaStore with ringtone or notification flags and makes it the
     * default sound for the given type; it returns false when no row could be created or the copy
     * failed.
     */
    private fun setRingtoneFromFile(
        sourceFile: File, type: Int,
        title: String?): Boolean {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.TITLE, title)
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*")
        if (RingtoneManager.TYPE_RINGTONE == type) {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true)
        } else if (RingtoneManager.TYPE_NOTIFICATION == type) {
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
        }
        // From Android 10 on, a new MediaStore row is inserted and the file bytes are copied into
        // it through the resolver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver: ContentResolver = getContentResolver()
            val newUri: Uri? = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
            try {
                if (newUri != null) {
                    resolver.openOutputStream(newUri).use { stream ->
                        try {
                            // The whole file is read into a single array sized from its length and
                            // written in one call.
                            val fileBytes: ByteArray = ByteArray(sourceFile.length().toInt())
                            val bufferedInputStream =
                                BufferedInputStream(FileInputStream(sourceFile))
                            bufferedInputStream.use { it.read(fileBytes, 0, fileBytes.size) }
                            stream?.write(fileBytes)
                            stream?.close()
                            stream?.flush()
                        } catch (e: IOException) {
                            // On a copy error the row that was just inserted is deleted, so no
                            // empty ringtone entry is left behind.
                            resolver.delete(newUri, null, null)
                            return false
                        }
                    }
                } else {
                    return false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
            // newUri is non-null here, since every null or failure path above has already returned
            // false.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri)
        } else {
            // Before Android 10 the row points at the file itself through the DATA column instead
            // of copying its bytes.
            values.put(MediaStore.MediaColumns.DATA, sourceFile.absolutePath)
            val newUri: Uri? = MediaStore.Audio.Media.getContentUriForPath(sourceFile.absolutePath)
            // Grants the media provider package write access to the content URI for this path.
            grantUriPermission("com.android.providers.media.MediaProvider",
                newUri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            if (newUri != null) {
                // Deletes any existing rows with the same file path before inserting, so that
                // repeated calls for one file do not add duplicate entries.
                this.getContentResolver()
                    .delete(newUri,
                        MediaStore.MediaColumns.DATA + "=?",
                        arrayOf(sourceFile.absolutePath))
            }
            // A null URI or a failed insert both end the method with false.
            val newRingUri: Uri = (if (newUri != null) this.getContentResolver().insert(newUri,
                values) else null) ?: return false
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newRingUri)
            val ringtoneUri = MediaStore.Audio.Media.getContentUriForPath(sourceFile.absolutePath)
            if (ringtoneUri != null) {
                this.getContentResolver().insert(ringtoneUri, values)
            }
        }
        return true
    }

    // 处理安装apk文件
    private fun installApkDelayed(context: Context, file: File, result: MethodChannel.Result) {
        // Handler() binds to the calling thread's looper, here the main thread, and waits 1000 ms
        // before launching the installer.
        Handler().postDelayed({
            launchApkInstall(context, file, this, result)
        }, 1000L)
    }

    companion object {
        // 启动应用程序安装
        private fun launchApkInstall(context: Context, file: File, activity: MainActivity, result: MethodChannel.Result) {
            // NEW_TASK is set because the intent is started through the passed context rather than
            // directly as an activity launch.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android 7 on, a content URI from FileProvider is used with the authority
                // "<package>.fileprovider"; getUriForFile throws IllegalArgumentException when the
                // file lies outside the provider's configured paths.
                val apkUri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file
                )

                // 首先授予自己的权限
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive")

                try {
                    activity.grantUriPermission(
                        activity.packageName,  // 授予自己访问权限
                        apkUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                } catch (e: Exception) {
                    // ignore
                }

                // 授予安装器读取URI的权限
                val packageManager = context.packageManager
                // Each activity that can handle the install intent is granted read and write
                // access to the URI, and a failed grant is ignored.
                val resInfoList = packageManager.queryIntentActivities(
                    intent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )

                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    try {
                        activity.grantUriPermission(
                            packageName,
                            apkUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    } catch (e: Exception) {
                        // 忽略授权失败
                    }
                }
            } else {
                // Older versions take a plain file URI, which needs no grants.
                intent.setDataAndType(
                    Uri.fromFile(file),
                    "application/vnd.android.package-archive"
                )
            }

            try {
                context.startActivity(intent)
                // [true] only means the installer screen was started, not that the install
                // finished.
                result.success(listOf(true))
            } catch (e: Exception) {
                result.error(e.message.toString(),e.message,e.message)
            }
        }
    }

    /**
     * On Android 8 and later without the install-unknown-apps grant, the call and result are
     * saved, the settings page is opened and the method returns; onActivityResult(890) then
     * resumes. A null filePath makes the !! throw, and the caller reports it as an error.
     */
    private fun installApp(call: MethodCall, result: MethodChannel.Result) {
        val filePath = call.argument<String>("filePath")
        // 没有安装未知应用权限时，先打开设置页面，返回后在onActivityResult(890)中继续安装
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            pendingCall = call
            pendingResult = result
            startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")), 890)
            return
        }
        installApkDelayed(this, File(filePath!!), result)
    }

    // 获取已安装应用程序列表
    private fun getInstalledApps(): List<Map<String, Any?>> {
        val pm = packageManager
        // Lists every installed application, then looks up version and time data for each package
        // separately.
        val installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        val appList = mutableListOf<Map<String, Any?>>()
        for (appInfo in installedApps) {
            // 获取应用程序名称
            val appName = pm.getApplicationLabel(appInfo).toString()

            // 获取应用程序包名
            val packageName = appInfo.packageName

            try {
                // 获取应用程序版本信息
                val packageInfo = pm.getPackageInfo(packageName, 0)
                val versionName = packageInfo.versionName
                val versionCode = packageInfo.versionCode
                val firstInstallTime = packageInfo.firstInstallTime
                val lastUpdateTime = packageInfo.lastUpdateTime
                val requestedPermissions: Array<out String?>? =
                    pm.getPackageInfo(appInfo.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
                if(requestedPermissions!=null){
                    requestedPermissions.toList()
                }

                // 判断应用程序是否为系统应用
                val isSystemApp = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0

                // 获取应用程序的UID
                val uid = appInfo.uid

                // 将应用程序信息添加到列表中
                if(!isSystemApp){
                    appList.add(
                        mapOf(
                            "appName" to appName,
                            "packageName" to packageName,
                            "versionName" to versionName,
                            "versionCode" to versionCode,
                            "firstInstallTime" to firstInstallTime,
                            "lastUpdateTime" to lastUpdateTime,
                            "isSystemApp" to isSystemApp,
                            "uid" to uid,
                        )
                    )
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return appList
    }

    @Throws(IOException::class)
    private fun writeDeviceId(text: String) {
        try {
            // Tries to remove the file named "id" first; a failure there must not stop the new id
            // from being written.
            deleteDeviceIdFile()
        } catch (e: Exception) {
            // 忽略删除旧文件时的异常
        }
        // Creates the videoApp directory when it is missing, because FileOutputStream does not
        // create parent directories.
        val file = File(Environment.getExternalStorageDirectory().path + File.separator + appDirName)
        if (!file.exists()) {
            file.mkdirs()
        }
        // append = false replaces any earlier content, and the id is written as UTF-8 bytes.
        FileOutputStream(Environment.getExternalStorageDirectory().path + File.separator + appDirName + File.separator + deviceIdFileName, false).use { fileOutputStream ->
            val bytes = text.toByteArray(Charsets.UTF_8)
            fileOutputStream.write(bytes)
            fileOutputStream.flush()
        }
    }
    @Throws(java.lang.Exception::class)
    private fun deleteDeviceIdFile() {
        // File.delete returns false without throwing when the file is absent.
        File(Environment.getExternalStorageDirectory().path + File.separator + appDirName + File.separator +"id")
            .delete()
    }

    @Throws(java.lang.Exception::class)
    private fun readDeviceId(): String? {
        // Returns only the first line; a missing file throws FileNotFoundException and an empty
        // file throws IndexOutOfBoundsException, which the channel handler turns into a null
        // reply.
        return File(Environment.getExternalStorageDirectory().path + File.separator + appDirName + File.separator + deviceIdFileName)
            .readLines()[0]
    }

    @Throws(java.lang.Exception::class)
    private fun readOldDeviceId(): String? {
        // Same read as readDeviceId, applied to the file named "id".
        return File(Environment.getExternalStorageDirectory().path + File.separator + appDirName + File.separator + "id")
            .readLines()[0]
    }

    private fun isScreenOrientationLocked(): Boolean {
        return try {
            // ACCELEROMETER_ROTATION is 0 when auto-rotate is off, so 0 maps to locked; a missing
            // setting maps to not locked.
            val systemRotation = Settings.System.getInt(this.contentResolver, Settings.System.ACCELEROMETER_ROTATION)
            systemRotation == 0
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
            false
        }
    }
}
