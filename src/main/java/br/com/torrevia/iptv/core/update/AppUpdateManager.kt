/*
 * Runs the app's self-update flow: it asks the backend whether a newer build exists, downloads
 * that APK, checks it, and hands it to the Android package installer, with progress shown through
 * uiState. State moves from Idle to Available, then Downloading, then Installing, with Error,
 * PermissionRequired and ReadyToInstall along the way; UI code calls primaryAction and later, and
 * calls onActivityResumed when the user comes back from settings or the installer. Shared
 * preferences keep the snooze, the "available" report, and a pending-install marker across
 * restarts. onSessionReady turns that marker into an installed record before the next check.
 * Telemetry events are sent in the background, and their failures are ignored.
 */
package br.com.torrevia.iptv.core.update

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import br.com.torrevia.iptv.BuildConfig
import br.com.torrevia.iptv.core.network.AppUpdateVersionDto
import br.com.torrevia.iptv.core.network.TorreViaApi
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * bearerTokenProvider is read again on every check and every event; a null or blank token makes
 * checks and telemetry return silently without changing state.
 */
class AppUpdateManager(
    private val app: Application,
    private val api: TorreViaApi,
    private val http: OkHttpClient,
    private val bearerTokenProvider: () -> String?,
) {
    /**
     * Holds the snooze, available-event, pending-install and installed version codes, so these
     * rules still apply after the process restarts.
     */
    private val prefs: SharedPreferences =
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * SupervisorJob keeps one failed child, such as a telemetry call, from cancelling a running
     * download; Main.immediate starts launched work at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _uiState = MutableStateFlow<AppUpdateUiState>(AppUpdateUiState.Idle)
    val uiState: StateFlow<AppUpdateUiState> = _uiState.asStateFlow()

    /**
     * The last APK that passed the checks, or null after a failed check. Methods that read it fall
     * back to locateDownloadedApk, which rebuilds the same path from the versionCode, so a restart
     * does not lose the file.
     */
    private var downloadedFile: File? = null

    /**
     * The order matters: reporting first records the installed code and clears the snooze, so the
     * check that follows will not offer the build that was just installed.
     */
    suspend fun onSessionReady() {
        reportInstalledIfNeeded()
        checkForUpdate()
    }

    /**
     * Installing is kept so that onActivityResumed can still return to ReadyToInstall if the
     * installer was left without updating.
     */
    fun onSessionLost() {
        if (_uiState.value !is AppUpdateUiState.Installing) {
            _uiState.value = AppUpdateUiState.Idle
        }
    }

    /**
     * force skips only the snooze; mandatory versions skip it anyway.
     */
    fun checkForUpdateNow() {
        scope.launch { checkForUpdate(force = true) }
    }

    /**
     * Runs in the caller's coroutine context. A missing token or a failed request leaves the state
     * unchanged instead of showing an error.
     */
    suspend fun checkForUpdate(force: Boolean = false) {
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return
        val response = runCatching {
            api.appUpdateCheck(
                authorization = "Bearer $token",
                versionCode = BuildConfig.VERSION_CODE,
                versionName = BuildConfig.VERSION_NAME,
            )
        }.getOrNull() ?: return
        val version = response.version
        // When the server reports no update, only an Available banner is cleared; download and
        // install states stay as they are.
        if (!response.ok || !response.updateAvailable || version == null) {
            if (_uiState.value is AppUpdateUiState.Available) {
                _uiState.value = AppUpdateUiState.Idle
            }
            return
        }
        val domain = version.toDomain()
        // Ignores an offer that is not newer than the running build.
        if (domain.versionCode <= BuildConfig.VERSION_CODE) return
        val acknowledged = prefs.getInt(KEY_INSTALLED_CODE, -1)
        // Example: after 43 was installed and confirmed, acknowledged is 43, so a server still
        // offering 43 sets the state to Idle.
        if (acknowledged >= domain.versionCode) {
            _uiState.value = AppUpdateUiState.Idle
            return
        }
        // Example: the user pressed later on 43 two hours ago, so 43 stays hidden for four more
        // hours unless it is mandatory or the check is forced.
        if (!domain.mandatory && !force && isSnoozed(domain.versionCode)) return
        // The "available" event is reported only once per version.
        if (prefs.getInt(KEY_AVAILABLE_EVENT_CODE, -1) != domain.versionCode) {
            prefs.edit().putInt(KEY_AVAILABLE_EVENT_CODE, domain.versionCode).apply()
            recordEvent("available", domain)
        }
        // Progress states are not overwritten by a periodic check; only Idle, Available and Error
        // are replaced.
        if (
            _uiState.value !is AppUpdateUiState.Downloading &&
            _uiState.value !is AppUpdateUiState.PermissionRequired &&
            _uiState.value !is AppUpdateUiState.ReadyToInstall &&
            _uiState.value !is AppUpdateUiState.Installing
        ) {
            _uiState.value = AppUpdateUiState.Available(domain)
        }
    }

    /**
     * A single button drives each step; Error retries the whole download.
     */
    fun primaryAction(activity: Activity) {
        when (val state = _uiState.value) {
            is AppUpdateUiState.Available -> downloadAndInstall(activity, state.version)
            is AppUpdateUiState.Error -> downloadAndInstall(activity, state.version)
            is AppUpdateUiState.ReadyToInstall -> continueInstallation(activity, state.version)
            is AppUpdateUiState.PermissionRequired -> requestUnknownSourcesPermission(activity, state.version)
            else -> Unit
        }
    }

    /**
     * Snoozes the version on screen; states with no version attached are ignored.
     */
    fun later() {
        val state = _uiState.value
        val version = when (state) {
            is AppUpdateUiState.Available -> state.version
            is AppUpdateUiState.Error -> state.version
            is AppUpdateUiState.PermissionRequired -> state.version
            is AppUpdateUiState.ReadyToInstall -> state.version
            else -> null
        } ?: return
        // Mandatory updates cannot be postponed, so the state stays and no event is sent.
        if (version.mandatory) return
        prefs.edit()
            .putInt(KEY_SNOOZE_CODE, version.versionCode)
            .putLong(KEY_SNOOZE_AT, System.currentTimeMillis())
            .apply()
        recordEvent("dismissed", version)
        _uiState.value = AppUpdateUiState.Idle
    }

    /**
     * PermissionRequired: the user may have granted the permission in settings, so the installer
     * opens at once. Installing: if this process still runs an older code, the install did not
     * replace it, so the button offers to reopen the installer.
     */
    fun onActivityResumed(activity: Activity) {
        when (val state = _uiState.value) {
            is AppUpdateUiState.PermissionRequired -> {
                if (canInstallPackages()) openInstaller(activity, state.version)
            }
            is AppUpdateUiState.Installing -> {
                if (BuildConfig.VERSION_CODE < state.version.versionCode) {
                    _uiState.value = AppUpdateUiState.ReadyToInstall(state.version)
                }
            }
            else -> Unit
        }
    }

    private fun downloadAndInstall(activity: Activity, version: AppUpdateVersion) {
        // Ignores repeated taps while a download is running.
        if (_uiState.value is AppUpdateUiState.Downloading) return
        scope.launch {
            recordEvent("download_started", version)
            _uiState.value = AppUpdateUiState.Downloading(version, 0, 0, version.apkSizeBytes)
            val file = withContext(Dispatchers.IO) { downloadApk(version) }.getOrElse { error ->
                recordEvent("error", version, "Download: ${error.message ?: error.javaClass.simpleName}")
                _uiState.value = AppUpdateUiState.Error(
                    version,
                    error.message ?: "Falha ao baixar atualização.",
                )
                return@launch
            }
            downloadedFile = file
            recordEvent("downloaded", version)
            // The integrity check runs only when the announced hash has 64 characters, the length
            // of a hex SHA-256; any other value skips it.
            val expectedSha = version.sha256.trim().lowercase()
            if (expectedSha.length == 64) {
                val actualSha = withContext(Dispatchers.IO) { sha256(file) }
                if (!actualSha.equals(expectedSha, ignoreCase = true)) {
                    file.delete()
                    downloadedFile = null
                    recordEvent("error", version, "SHA-256 divergente")
                    _uiState.value = AppUpdateUiState.Error(
                        version,
                        "O APK baixado não passou na validação de integridade.",
                    )
                    return@launch
                }
                recordEvent("verified", version)
            }
            // Reads the package name and version code from the APK itself; an archive that cannot
            // be parsed yields null and fails the check below.
            val archiveInfo = app.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
            val archiveVersionCode = archiveInfo?.let {
                // longVersionCode exists only from API 28; older releases expose the int
                // versionCode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    it.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    it.versionCode.toLong()
                }
            }
            // The APK must be the published Mobile application at the announced version.
            if (
                archiveInfo?.packageName != "br.com.torrevia.mobile" ||
                archiveVersionCode != version.versionCode.toLong()
            ) {
                // The file is deleted so that locateDownloadedApk cannot hand a rejected APK to
                // the installer later.
                file.delete()
                downloadedFile = null
                recordEvent("error", version, "APK incompatível com o aplicativo ou código publicado")
                _uiState.value = AppUpdateUiState.Error(
                    version,
                    "Este APK não corresponde à versão Mobile publicada. Consulte o suporte.",
                )
                return@launch
            }
            continueInstallation(activity, version)
        }
    }

    /**
     * Used both right after a download and from ReadyToInstall, when downloadedFile may be null
     * after a restart.
     */
    private fun continueInstallation(activity: Activity, version: AppUpdateVersion) {
        val file = downloadedFile?.takeIf { it.isFile }
            ?: locateDownloadedApk(version).takeIf { it.isFile }
            ?: run {
                _uiState.value = AppUpdateUiState.Error(
                    version,
                    "APK da atualização não foi encontrado. Baixe novamente.",
                )
                return
            }
        downloadedFile = file
        // Without install permission, the state moves to PermissionRequired before the settings
        // page opens, so onActivityResumed can finish the step.
        if (!canInstallPackages()) {
            _uiState.value = AppUpdateUiState.PermissionRequired(version)
            recordEvent("install_permission_required", version)
            requestUnknownSourcesPermission(activity, version)
            return
        }
        openInstaller(activity, version)
    }

    private fun requestUnknownSourcesPermission(activity: Activity, version: AppUpdateVersion) {
        // Before API 26 there is no per-app install permission, so the installer opens directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            openInstaller(activity, version)
            return
        }
        if (canInstallPackages()) {
            openInstaller(activity, version)
            return
        }
        // Opens this app's "install unknown apps" page; the result arrives through
        // onActivityResumed, not through a callback.
        runCatching {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${app.packageName}"),
            )
            activity.startActivity(intent)
        }.onFailure { error ->
            recordEvent("error", version, "Permissão de instalação: ${error.message}")
            _uiState.value = AppUpdateUiState.Error(
                version,
                "Não foi possível abrir a permissão para instalar aplicativos.",
            )
        }
    }

    private fun openInstaller(activity: Activity, version: AppUpdateVersion) {
        // With no file on disk, this returns and leaves the state unchanged.
        val file = downloadedFile?.takeIf { it.isFile }
            ?: locateDownloadedApk(version).takeIf { it.isFile }
            ?: return
        runCatching {
            val uri = FileProvider.getUriForFile(
                activity,
                "${app.packageName}.fileprovider",
                file,
            )
            // The pending install is saved before the installer opens; when the new build starts,
            // reportInstalledIfNeeded compares it with the running version code.
            prefs.edit()
                .putInt(KEY_PENDING_INSTALL_CODE, version.versionCode)
                .putString(KEY_PENDING_INSTALL_NAME, version.versionName)
                .apply()
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME)
                // The installer gets temporary read access to the content URI, because the cache
                // file is not otherwise readable by other apps.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            recordEvent("install_opened", version)
            // Installing is set before startActivity; if the launch throws, onFailure replaces it
            // with Error.
            _uiState.value = AppUpdateUiState.Installing(version)
            activity.startActivity(intent)
        }.onFailure { error ->
            recordEvent("error", version, "Instalador: ${error.message}")
            _uiState.value = AppUpdateUiState.Error(
                version,
                "Não foi possível abrir o instalador do Android.",
            )
        }
    }

    private fun canInstallPackages(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            app.packageManager.canRequestPackageInstalls()
    }

    /**
     * Runs on the IO dispatcher; any exception, including the checks below, becomes a failed
     * Result that downloadAndInstall turns into Error.
     */
    private fun downloadApk(version: AppUpdateVersion): Result<File> = runCatching {
        val output = locateDownloadedApk(version)
        output.parentFile?.mkdirs()
        // Any partial file from an earlier try is removed, so bytes are never appended to old
        // data.
        if (output.exists()) output.delete()
        val request = Request.Builder().url(version.downloadUrl).get().build()
        http.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "Servidor respondeu HTTP ${response.code}." }
            val body = response.body ?: error("Resposta sem APK.")
            // Total comes from Content-Length when positive, otherwise from the announced size; if
            // both are 0 or less, progress stays at 0 percent and the completeness check is
            // skipped.
            val total = body.contentLength()
                .takeIf { it > 0 }
                ?: version.apkSizeBytes.coerceAtLeast(0)
            var downloaded = 0L
            var lastPercent = -1
            body.byteStream().use { input ->
                output.outputStream().use { out ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        out.write(buffer, 0, read)
                        downloaded += read
                        // Example: 5,242,880 of 20,971,520 bytes gives 25 percent; the value is
                        // clamped in case more bytes arrive than announced.
                        val percent = if (total > 0) {
                            ((downloaded * 100L) / total).toInt().coerceIn(0, 100)
                        } else {
                            0
                        }
                        // State is emitted only when the percent changes, which gives at most 101
                        // updates whatever the buffer count.
                        if (percent != lastPercent) {
                            lastPercent = percent
                            _uiState.value = AppUpdateUiState.Downloading(
                                version,
                                percent,
                                downloaded,
                                total,
                            )
                        }
                    }
                    out.flush()
                }
            }
            check(downloaded > 0) { "APK vazio." }
            // Catches a stream that ended early, for example 10,000,000 of 20,000,000 bytes.
            check(total <= 0 || downloaded >= total) {
                "Download incompleto ($downloaded de $total bytes)."
            }
        }
        output
    }

    private fun locateDownloadedApk(version: AppUpdateVersion): File {
        // The path depends only on the versionCode, so each version has one file; the internal
        // cache is used when external cache is unavailable.
        val root = app.externalCacheDir ?: app.cacheDir
        return File(File(root, "updates"), "TorreVia-${version.versionCode}.apk")
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Produces lowercase hex; the caller compares it without regard to case.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * A snooze applies only to the version it was set for, so a newer version shows at once; an
     * unset time of 0 never counts as snoozed.
     */
    private fun isSnoozed(versionCode: Int): Boolean {
        if (prefs.getInt(KEY_SNOOZE_CODE, -1) != versionCode) return false
        val snoozedAt = prefs.getLong(KEY_SNOOZE_AT, 0L)
        return snoozedAt > 0L && System.currentTimeMillis() - snoozedAt < SNOOZE_MS
    }

    /**
     * Example: pending code 43 with the running build at 43 marks 43 as installed; with the build
     * still at 42 the marker stays pending.
     */
    private suspend fun reportInstalledIfNeeded() {
        val installedCode = prefs.getInt(KEY_PENDING_INSTALL_CODE, -1)
        val installedName = prefs.getString(KEY_PENDING_INSTALL_NAME, "").orEmpty()
        if (installedCode <= 0 || BuildConfig.VERSION_CODE < installedCode) return
        // The local record is updated before the token check, so the version counts as
        // acknowledged even without a session.
        prefs.edit()
            .putInt(KEY_INSTALLED_CODE, installedCode)
            .remove(KEY_PENDING_INSTALL_CODE)
            .remove(KEY_PENDING_INSTALL_NAME)
            .remove(KEY_SNOOZE_CODE)
            .remove(KEY_SNOOZE_AT)
            .apply()
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return
        val message = if (installedName.isBlank()) {
            "Atualização confirmada após reinício."
        } else {
            "Atualizado de $installedName e confirmado após reinício."
        }
        // A failed report is dropped; the pending keys are already removed, so it is not sent
        // again.
        runCatching {
            api.appUpdateEvent(
                authorization = "Bearer $token",
                event = "installed",
                versionCode = BuildConfig.VERSION_CODE,
                versionName = BuildConfig.VERSION_NAME,
                message = message,
            )
        }
    }

    /**
     * The token is read at call time, and the request runs on IO without blocking the caller;
     * failures are ignored.
     */
    private fun recordEvent(
        event: String,
        version: AppUpdateVersion,
        message: String = "",
    ) {
        val token = bearerTokenProvider()?.takeIf { it.isNotBlank() } ?: return
        scope.launch(Dispatchers.IO) {
            runCatching {
                api.appUpdateEvent(
                    authorization = "Bearer $token",
                    event = event,
                    versionCode = version.versionCode,
                    versionName = version.versionName,
                    message = message,
                )
            }
        }
    }

    private fun AppUpdateVersionDto.toDomain(): AppUpdateVersion {
        return AppUpdateVersion(
            id = id,
            versionCode = versionCode,
            versionName = versionName,
            changelog = changelog,
            mandatory = mandatory,
            apkSizeBytes = apkSizeBytes,
            sha256 = sha256,
            downloadUrl = downloadUrl,
        )
    }

    companion object {
        private const val PREFS = "torrevia_app_update"
        private const val APK_MIME = "application/vnd.android.package-archive"
        /**
         * Six hours, which is 21,600,000 milliseconds.
         */
        private const val SNOOZE_MS = 6 * 60 * 60 * 1000L
        private const val KEY_SNOOZE_CODE = "snooze_code"
        private const val KEY_SNOOZE_AT = "snooze_at"
        private const val KEY_AVAILABLE_EVENT_CODE = "available_event_code"
        private const val KEY_PENDING_INSTALL_CODE = "pending_install_code"
        private const val KEY_PENDING_INSTALL_NAME = "pending_install_name"
        private const val KEY_INSTALLED_CODE = "installed_code"
    }
}
