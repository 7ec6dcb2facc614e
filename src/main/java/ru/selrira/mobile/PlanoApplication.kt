/*
 * Creates the shared PlanoRepository at startup, loads it on an IO coroutine scope, and sets up
 * background sync. A unique periodic SyncWorker runs every 15 minutes on a connected network, and
 * KEEP leaves an already enqueued schedule in place on later launches. A default-network callback
 * calls scheduleSync when a network becomes available and reloads the repository when one is lost.
 */
package ru.selrira.mobile

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network

import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PlanoApplication : Application(), Configuration.Provider {
  // WorkManager starts on demand from this configuration (no startup ContentProvider needed).
  override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
  /**
   * SupervisorJob keeps one failed coroutine from cancelling the others in this scope.
   */
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
   */
  lateinit var repository: PlanoRepository
  override fun onCreate() {
    super.onCreate()
    repository = PlanoRepository(this)
    scope.launch { repository.load() }
    val work = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
    WorkManager.getInstance(this).enqueueUniquePeriodicWork("plano-periodic", ExistingPeriodicWorkPolicy.KEEP, work)
    getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) { scheduleSync(this@PlanoApplication) }
      override fun onLost(network: Network) { scope.launch { repository.load() } }
    })
  }
}
