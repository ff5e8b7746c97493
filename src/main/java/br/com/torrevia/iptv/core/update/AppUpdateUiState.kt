package br.com.torrevia.iptv.core.update

/** Steps of an in-app update, from the offer to the Android installer. */
sealed interface AppUpdateUiState {
    data object Idle : AppUpdateUiState
    data class Available(val version: AppUpdateVersion) : AppUpdateUiState
    /** [progress] is 0..100; [totalBytes] is 0 when the size is unknown. */
    data class Downloading(
        val version: AppUpdateVersion,
        val progress: Int,
        val downloadedBytes: Long,
        val totalBytes: Long,
    ) : AppUpdateUiState
    data class PermissionRequired(val version: AppUpdateVersion) : AppUpdateUiState
    data class ReadyToInstall(val version: AppUpdateVersion) : AppUpdateUiState
    data class Installing(val version: AppUpdateVersion) : AppUpdateUiState
    data class Error(val version: AppUpdateVersion, val message: String) : AppUpdateUiState
}
