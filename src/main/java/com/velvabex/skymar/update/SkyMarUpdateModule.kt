/*
 * Lets JavaScript check for, download, verify and hand an update APK to the system installer
 * through the native module SkyMarUpdate. All network and file work runs on one single-thread
 * executor, so check, download and install calls queue behind each other instead of overlapping.
 * download validates the release JSON, streams the APK into the cache updates folder while
 * emitting throttled progress events, verifies it and only then writes release.json beside it.
 * install needs both files and re-runs the same verification before launching the installer, while
 * the busy and cancelled flags are shared by the JavaScript thread, the worker and invalidate.
 */
package com.velvabex.skymar.update

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * When connectionFactory is given it opens every connection, so the timeouts and headers in
 * connect apply only when it is null.
 */
class SkyMarUpdateModule(
    private val context: ReactApplicationContext,
    private val connectionFactory: ((String) -> HttpURLConnection)? = null
) : ReactContextBaseJavaModule(context) {
    /**
     * Being single-threaded, it serialises all module work; shutdownNow in invalidate interrupts
     * the running task and drops queued ones.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Claimed by download with compareAndSet, so a second call while one is pending is rejected at
     * once instead of being queued.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Set by cancelDownload and invalidate, reset by each accepted download, and polled before
     * every read and once after verification.
     */
    private val cancelled = AtomicBoolean(false)

    override fun getName(): String = "SkyMarUpdate"

    /**
     * The version code 6 exported here is the same value that download and verify require a
     * release to exceed.
     */
    override fun getConstants(): MutableMap<String, Any> = mutableMapOf(
        "versionCode" to 6,
        "sdkVersion" to Build.VERSION.SDK_INT
    )

    /**
     * Recomputed on each access, so mkdirs recreates the folder if the cache was cleared.
     */
    private val directory: File
        get() = File(context.cacheDir, "updates").also { it.mkdirs() }

    /**
     * Skipped when no React instance is active, so a worker finishing after teardown emits
     * nothing; counts go out as doubles, which JavaScript numbers hold exactly.
     */
    private fun progress(received: Long, total: Long) {
        if (!context.hasActiveReactInstance()) return
        val payload = Arguments.createMap().apply {
            putDouble("received", received.toDouble()); putDouble("total", total.toDouble())
        }
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("SkyMarUpdateProgress", payload)
    }

    /**
     * Redirects are not followed, so a 3xx answer fails the callers' HTTP_OK checks; identity
     * encoding keeps the byte count comparable with sizeBytes.
     */
    private fun connect(url: String): HttpURLConnection = connectionFactory?.invoke(url)
        ?: (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000; readTimeout = 30_000; instanceFollowRedirects = false
        setRequestProperty("Accept-Encoding", "identity")
        setRequestProperty("User-Agent", "SkyMar/1.1.0")
    }

    /**
     * Resolves with the raw manifest body as a string and leaves parsing to JavaScript; a non-200
     * status, oversized body or I/O error rejects with UPDATE_CHECK.
     */
    @ReactMethod fun check(promise: Promise) {
        executor.execute {
            try {
                val connection = connect("https://updates.example/skymar/latest.json")
                try {
                    check(connection.responseCode == HttpURLConnection.HTTP_OK) { "Le serveur de mises à jour est indisponible." }
                    promise.resolve(String(connection.inputStream.use { it.readBytesLimited(32 * 1024) }))
                } finally { connection.disconnect() }
            } catch (error: Exception) { promise.reject("UPDATE_CHECK", "Vérification impossible. Vérifiez votre connexion et réessayez.", error) }
        }
    }

    /**
     * Bytes are counted before being written, so with the 32 KiB limit a read taking the total
     * from 32,000 to 36,096 fails without buffering the excess.
     */
    private fun InputStream.readBytesLimited(limit: Int): ByteArray {
        val output = ByteArrayOutputStream(); val buffer = ByteArray(4096); var total = 0
        while (true) { val count = read(buffer); if (count < 0) break; total += count
            check(total <= limit) { "Réponse trop volumineuse." }; output.write(buffer, 0, count) }
        return output.toByteArray()
    }

    /**
     * Reduces signing certificates to a set of SHA-256 hex digests so two packages compare by
     * equality; a null array yields an empty set.
     */
    @Suppress("DEPRECATION") private fun signers(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners
            else info.signatures
        return signatures.orEmpty().map { hashBytes(it.toByteArray()) }.toSet()
    }

    /**
     * Each of the 32 digest bytes becomes two lowercase hex digits, giving the 64 characters that
     * download's sha256 pattern expects.
     */
    private fun hashBytes(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Streams in 64 KiB chunks, so an APK up to the 256 MiB download cap is hashed without loading
     * it whole.
     */
    private fun hashFile(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256"); file.inputStream().use { input ->
            val buffer = ByteArray(65536); while (true) { val count = input.read(buffer); if (count < 0) break; digest.update(buffer, 0, count) }
        }; return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // Checks size, hash, package name, version and signing certificates of the downloaded APK against the release.
    private fun verify(file: File, release: JSONObject) {
        // The cheapest check runs first, so a size mismatch fails before the file is hashed or
        // parsed.
        check(file.length() == release.getLong("sizeBytes")) { "Téléchargement incomplet." }
        // ignoreCase is needed because hashFile yields lowercase while the release pattern also
        // accepts uppercase hex.
        check(hashFile(file).equals(release.getString("sha256"), ignoreCase = true)) { "Le fichier téléchargé ne correspond pas à la version publiée." }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // A file the package manager cannot parse returns null and fails here.
        val archive = context.packageManager.getPackageArchiveInfo(file.path, flags) ?: error("APK invalide.")
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        val archiveVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.longVersionCode else @Suppress("DEPRECATION") archive.versionCode.toLong()
        check(archive.packageName == context.packageName) { "L’APK ne correspond pas à SkyMar." }
        // The archive must carry exactly the advertised code and exceed 6, so an equal or older
        // build fails even when correctly signed.
        check(archiveVersion == release.getLong("versionCode") && archiveVersion > 6L) { "Version de mise à jour invalide." }
        check(archive.versionName == release.getString("versionName")) { "Nom de version invalide." }
        // An empty installed set is refused, since two empty sets would otherwise compare equal.
        val installedSigners = signers(installed); check(installedSigners.isNotEmpty() && signers(archive) == installedSigners) { "La signature de la mise à jour ne correspond pas à SkyMar." }
    }

    /**
     * Cancellation is reset before queuing so a cancel left from an earlier download does not
     * abort this one.
     */
    @ReactMethod fun download(json: String, promise: Promise) {
        if (!busy.compareAndSet(false, true)) return promise.reject("UPDATE_BUSY", "Téléchargement déjà en cours.")
        cancelled.set(false)
        executor.execute {
            // Fixed names make each download replace the previous one and let install find them
            // without arguments.
            val file = File(directory, "skymar-update.apk"); val metadata = File(directory, "release.json")
            try {
                val release = JSONObject(json)
                val code = release.getInt("versionCode"); val name = release.getString("versionName")
                val url = release.getString("url"); val size = release.getLong("sizeBytes")
                // For example code 7 with name 1.2.0 passes, while code 6 or name 1.2 fails.
                check(code > 6 && name.matches(Regex("""\d+\.\d+\.\d+"""))) { "Version invalide." }
                check(url == "https://updates.example/skymar/skymar-$name-$code.apk") { "Adresse de téléchargement invalide." }
                check(release.getString("sha256").matches(Regex("""[a-fA-F0-9]{64}"""))) { "Empreinte invalide." }
                // Size must lie between 1 and 268,435,456 bytes (256 MiB), and minSdkVersion must
                // not exceed the device level.
                check(size in 1L..268_435_456L && release.getInt("minSdkVersion") <= Build.VERSION.SDK_INT) { "Mise à jour incompatible." }
                // Both files are deleted before connecting, so release.json never describes an APK
                // from an earlier attempt.
                metadata.delete(); file.delete(); val connection = connect(url)
                try {
                    check(connection.responseCode == HttpURLConnection.HTTP_OK) { "Téléchargement indisponible." }
                    connection.inputStream.use { input -> file.outputStream().use { output ->
                        val buffer = ByteArray(65536); var total = 0L; var last = 0L
                        // Cancellation takes effect once the current blocking read returns, and a
                        // body longer than sizeBytes fails as soon as the total passes it.
                        while (true) { check(!cancelled.get()) { "Téléchargement annulé." }; val count = input.read(buffer)
                            if (count < 0) break; total += count; check(total <= size) { "Taille de téléchargement invalide." }
                            output.write(buffer, 0, count); val now = System.currentTimeMillis()
                            // last starts at 0, so the first chunk always reports; later events
                            // are at least 250 ms apart and the final total may not be emitted.
                            if (now - last > 250) { progress(total, size); last = now } } } }
                } finally { connection.disconnect() }
                // Cancellation is checked again because hashing and parsing a large file takes
                // time.
                verify(file, release); check(!cancelled.get()) { "Téléchargement annulé." }
                // Metadata is written only after verification, and install needs both files. busy is
                // cleared before the promise settles, so JavaScript can start another download at once.
                metadata.writeText(json); busy.set(false); promise.resolve(true)
            } catch (error: Exception) { file.delete(); metadata.delete(); busy.set(false); promise.reject("UPDATE_DOWNLOAD", error.message ?: "Échec du téléchargement.", error) }
            finally { busy.set(false) }
        }
    }

    /**
     * Only raises the flag; a running download notices it at its next loop turn or after
     * verification and rejects.
     */
    @ReactMethod fun cancelDownload() { cancelled.set(true) }

    /**
     * Resolves with permission after opening the unknown-sources settings screen, or with
     * installer once the installer activity is started.
     */
    @ReactMethod fun install(promise: Promise) {
        executor.execute { try {
            val file = File(directory, "skymar-update.apk"); val metadata = File(directory, "release.json")
            check(file.exists() && metadata.exists()) { "Téléchargez à nouveau la mise à jour." }
            // Verification reruns against the saved release.json because the cached APK could have
            // changed since download.
            verify(file, JSONObject(metadata.readText()))
            // Before API 26 there is no per-app install permission to query, so installing is
            // allowed outright.
            val canInstall = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()
            if (!canInstall) {
                context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); promise.resolve("permission"); return@execute
            }
            // The authority is the package name plus .updates; the read grant lets the installer
            // open the private cache file through the content URI.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)); promise.resolve("installer")
        } catch (error: Exception) { promise.reject("UPDATE_INSTALL", error.message ?: "Installation impossible.", error) } }
    }

    /**
     * No-op methods called by the JavaScript event emitter when progress listeners are added or
     * removed.
     */
    @ReactMethod fun addListener(name: String) = Unit
    @ReactMethod fun removeListeners(count: Double) = Unit
    /**
     * Cancellation is flagged first so a running download stops at its next check even if the
     * interrupt from shutdownNow is not noticed.
     */
    override fun invalidate() { cancelled.set(true); executor.shutdownNow(); super.invalidate() }
}
