package au.com.melmeren.point.net.engine

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import au.com.melmeren.model.RemoteConfig
import au.com.melmeren.point.PointUtils
import au.com.melmeren.point.background.RemoteConfigWorker
import java.io.File
import java.util.concurrent.TimeUnit

internal object RemoteConfigManager {
    private var currentConfig: RemoteConfig? = null
    private var configFile: File? = null

    /**
     * Stores the given [RemoteConfig] and schedules the [RemoteConfigWorker] to run once its delay has passed.
     */
    @JvmStatic
    fun scheduleUpdate(remoteConfig: RemoteConfig, context: Context) {
        // persistConfig writes currentConfig, not its argument, so the in-memory value must be set
        // first.
        currentConfig = remoteConfig
        persistConfig(context)

        val updateConfigRequest = OneTimeWorkRequest.Builder(RemoteConfigWorker::class.java)
            .setConstraints(PointUtils.createNetworkConstraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .setInitialDelay(remoteConfig.nextUpdateDelaySeconds(), TimeUnit.SECONDS)
            .build()

        // REPLACE cancels any pending "remote_config" request, so at most one update is queued,
        // timed by the newest config's delay.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("remote_config", ExistingWorkPolicy.REPLACE, updateConfigRequest)
    }

    /**
     * Returns the file in the app's external files directory where the serialized [RemoteConfig] is stored.
     */
    private fun getConfigFile(context: Context): File {
        var file = File("${context.getExternalFilesDir(null)}/")
        file = File(file, "RemoteConfig")
        return file
    }

    /**
     * Returns the [RemoteConfig] held in memory, loading it from the config file if it isn't loaded yet.
     */
    @JvmStatic
    fun getRemoteConfig(context: Context): RemoteConfig? {
        currentConfig?.let { return it }
        val storedFile = configFile
        // The cached path is tried first; if that file is gone, the default location is checked
        // next.
        if (storedFile != null && storedFile.exists()) {
            val config = JsonStore.readJson<RemoteConfig>(storedFile, RemoteConfig::class.java)
            currentConfig = config
            return config
        }
        val file = getConfigFile(context)
        if (!file.exists()) {
            return null
        }
        configFile = file
        val config = JsonStore.readJson<RemoteConfig>(file, RemoteConfig::class.java)
        currentConfig = config
        return config
    }

    private fun persistConfig(context: Context) {
        configFile = getConfigFile(context)
        JsonStore.writeJson(currentConfig, RemoteConfig::class.java, configFile!!)
    }

    @JvmStatic
    fun clearConfig(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork("remote_config")
        currentConfig = null
        val storedFile = configFile
        // When a path is cached, only that file is deleted and the default location is not
        // checked.
        if (storedFile != null) {
            storedFile.delete()
            return
        }
        val file = getConfigFile(context)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * It gets the current [RemoteConfig] in use. If it didn't retrieve a value, a default object is returned.
     */
    @JvmStatic
    fun getConfigOrDefault(): RemoteConfig {
        // Never reads from disk, so this gives a fresh default until a config has been loaded or
        // scheduled.
        return currentConfig ?: RemoteConfig()
    }
}
