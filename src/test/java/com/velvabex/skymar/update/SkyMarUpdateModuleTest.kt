/*
 * Drives SkyMarUpdateModule against an UpdateServer serving a temporary folder, so check and
 * download make real HTTP requests on loopback. Each connection first runs the swappable onConnect
 * hook, which lets a test cancel, invalidate or start a second download while one is under way.
 * Signers for the installed app and the downloaded archive come from Robolectric's package manager
 * shadow, and call turns each promise into a pair the assertions compare.
 */
package com.velvabex.skymar.update

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings

import com.facebook.react.bridge.Promise
import com.velvabex.skymar.MainApplication

import example.updates.UpdateServer

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class SkyMarUpdateModuleTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val context = app.reactNativeHost.reactContext
    private val packageManager = shadowOf(app.packageManager)
    /**
     * Byte i is i truncated to eight bits, so the content and its hash are the same on every run.
     */
    private val apk = ByteArray(200_000) { it.toByte() }
    private val updates = File(app.cacheDir, "updates")
    private lateinit var server: UpdateServer
    private lateinit var module: SkyMarUpdateModule
    /**
     * Runs inside the connection factory before each request, so whatever it does happens after a
     * download has started.
     */
    private var onConnect = {}

    @Before fun setUp() {
        File(folder.root, "skymar").mkdirs()
        // Served at /skymar/skymar-1.2.0-7.apk, the path the default release URL maps to once
        // connect swaps the host.
        File(folder.root, "skymar/skymar-1.2.0-7.apk").writeBytes(apk)
        server = UpdateServer(folder.root)
        module = SkyMarUpdateModule(context) { url -> onConnect(); server.connect(url) }
        // Both the installed package and the archive are signed by 5a, so the signature check
        // passes unless a test re-signs the archive.
        packageManager.getInternalMutablePackageInfo(app.packageName).signingInfo = signers("5a")
        archiveSignedBy("5a")
    }

    @After fun tearDown() { module.invalidate(); server.close() }

    private fun signers(hex: String) = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature(hex))) }

    /**
     * Registers archive info for the path the module is expected to parse, not for the bytes on
     * disk, so the signer can change without rewriting the file.
     */
    private fun archiveSignedBy(hex: String) = packageManager.setPackageArchiveInfo(File(updates, "skymar-update.apk").path,
        PackageInfo().apply { packageName = app.packageName; longVersionCode = 7; versionName = "1.2.0"; signingInfo = signers(hex) })

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Defaults describe the served file: versionName 1.2.0 and versionCode 7 match the name
     * skymar-1.2.0-7.apk, and sha256 and sizeBytes are those of apk.
     */
    private fun release(url: String = "https://updates.example/skymar/skymar-1.2.0-7.apk", sha256: String = sha256(apk)) = JSONObject(mapOf(
        "versionCode" to 7, "versionName" to "1.2.0", "url" to url, "sha256" to sha256, "sizeBytes" to apk.size, "minSdkVersion" to 24)).toString()

    /** Calls the module as JavaScript would; gives (null, value) when resolved and (code, message) when rejected. */
    private fun call(method: (Promise) -> Unit): Pair<String?, Any?> {
        // The future lets the module settle the promise from any thread; get waits at most 10
        // seconds and fails the test if neither resolve nor reject arrives.
        val result = CompletableFuture<Pair<String?, Any?>>()
        method(object : Promise {
            override fun resolve(value: Any?) { result.complete(null to value) }
            override fun reject(code: String, message: String?) { result.complete(code to message) }
            override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
        })
        return result.get(10, TimeUnit.SECONDS)
    }

    private fun assertNoFiles() = assertEquals(emptyList<String>(), updates.list().orEmpty().toList())

    @Test fun checkResolvesTheLatestRelease() {
        File(folder.root, "skymar/latest.json").writeText(release())
        assertEquals(null to release(), call(module::check))
    }

    @Test fun checkRejectsAMissingOrOversizedAnswer() {
        val rejected = "UPDATE_CHECK" to "Vérification impossible. Vérifiez votre connexion et réessayez."
        assertEquals(rejected, call(module::check))
        // 32 * 1024 + 1 = 32,769 spaces, one byte over 32 KiB, gets the same rejection as the
        // missing file.
        File(folder.root, "skymar/latest.json").writeText(" ".repeat(32 * 1024 + 1))
        assertEquals(rejected, call(module::check))
    }

    @Test fun downloadVerifiesAndKeepsTheRelease() {
        assertEquals(null to true, call { module.download(release(), it) })
        assertTrue(File(updates, "skymar-update.apk").readBytes().contentEquals(apk))
        assertEquals(release(), File(updates, "release.json").readText())
        val (event, progress) = context.events.first()
        assertEquals("SkyMarUpdateProgress", event)
        // Progress values are Doubles: total is 200000.0 and received lies between 1 and that.
        assertEquals(apk.size.toDouble(), (progress as Map<*, *>)["total"])
        assertTrue(progress["received"] as Double in 1.0..apk.size.toDouble())
    }

    @Test fun downloadRejectsAReleaseThatDoesNotMatch() {
        val url = "https://updates.example/skymar/skymar-1.2.0-8.apk"
        // Only the -8 in the URL disagrees with versionCode 7, and the rejection leaves no file
        // behind.
        assertEquals("UPDATE_DOWNLOAD" to "Adresse de téléchargement invalide.", call { module.download(release(url), it) })
        assertNoFiles()
        // Same 200,000-byte length with the last byte 1 instead of 63 (199,999 mod 256), so only
        // the hash tells the files apart.
        val otherHash = sha256(apk.copyOf(apk.size - 1) + 1)
        assertEquals("UPDATE_DOWNLOAD" to "Le fichier téléchargé ne correspond pas à la version publiée.",
            call { module.download(release(sha256 = otherHash), it) })
        assertNoFiles()
        archiveSignedBy("6b")
        assertEquals("UPDATE_DOWNLOAD" to "La signature de la mise à jour ne correspond pas à SkyMar.", call { module.download(release(), it) })
        assertNoFiles()
    }

    @Test fun downloadWhileOneRunsIsBusy() {
        var second: Pair<String?, Any?>? = null
        // The second download starts inside the first one's connection, so it meets a download
        // already running.
        onConnect = { second = call { module.download(release(), it) } }
        assertEquals(null to true, call { module.download(release(), it) })
        assertEquals("UPDATE_BUSY" to "Téléchargement déjà en cours.", second)
    }

    @Test fun cancelAndInvalidateStopARunningDownload() {
        val cancelled = "UPDATE_DOWNLOAD" to "Téléchargement annulé."
        // Cancelling and then invalidating as the connection opens both reject the same way and
        // leave no files.
        onConnect = module::cancelDownload
        assertEquals(cancelled, call { module.download(release(), it) })
        assertNoFiles()
        onConnect = module::invalidate
        assertEquals(cancelled, call { module.download(release(), it) })
        assertNoFiles()
    }

    @Test fun installNeedsTheDownloadedFiles() {
        assertEquals("UPDATE_INSTALL" to "Téléchargez à nouveau la mise à jour.", call(module::install))
    }

    @Test fun installAsksForTheGrantThenStartsTheInstaller() {
        assertEquals(null to true, call { module.download(release(), it) })
        // Without the install grant, install opens the unknown-sources settings for this package
        // and resolves with permission.
        assertEquals(null to "permission", call(module::install))
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.velvabex.skymar", settings.dataString)

        packageManager.setCanRequestPackageInstalls(true)
        assertEquals(null to "installer", call(module::install))
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The archive is offered through a content URI under the package's .updates authority, not
        // as a file path.
        assertEquals("content://com.velvabex.skymar.updates/updates/skymar-update.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        assertEquals(flags, installer.flags and flags)
    }
}
