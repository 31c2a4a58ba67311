/*
 * Runs a Google Play in-app update. startUpdate creates a new AppUpdateManager and fetches
 * AppUpdateInfo. If an update of the requested type is allowed, it registers an install-state
 * listener and launches the update flow. All progress goes to a single CDAppUpdateListener:
 * availability, how the flow ended, install status and fetch errors. Each startUpdate replaces the
 * stored manager and listener. installUpdate completes a downloaded update. release unregisters
 * and clears everything, so callbacks that arrive later find no listener and do nothing.
 */
package com.tormelin.ereader.appupdate.google

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

class CDAppUpdateManager {
    /**
     * Replaced on each startUpdate. installUpdate and release act only on the latest one.
     */
    private var appUpdateManager: AppUpdateManager? = null
    private var updateListener: CDAppUpdateListener? = null
    /**
     * At most one is registered at a time. It is kept so it can be unregistered from the manager
     * it was added to.
     */
    private var installStateListener: InstallStateUpdatedListener? = null

    fun startUpdate(
        activity: Activity,
        cdAppUpdateType: CDAppUpdateType,
        appUpdateListener: CDAppUpdateListener,
    ) {
        // Replaced before the info task runs, so callbacks from an earlier task that is still
        // pending also report to this listener.
        updateListener = appUpdateListener

        val updateManager = AppUpdateManagerFactory.create(activity)
        // An earlier listener leaves the manager it was registered on.
        installStateListener?.let { appUpdateManager?.unregisterListener(it) }
        appUpdateManager = updateManager

        // Runs in the background. Success goes to handleAppUpdateInfo, and failure goes to
        // onUpdateError.
        val appUpdateInfoTask = updateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { info ->
            handleAppUpdateInfo(cdAppUpdateType, activity, info)
        }.addOnFailureListener { exception ->
            dispatchUpdateError(exception)
        }
    }

    fun installUpdate() {
        // Does nothing if startUpdate never ran or release has cleared the manager.
        appUpdateManager?.completeUpdate()
    }

    /**
     * Pending task callbacks may still run after this, but they reach no listener, and
     * handleAppUpdateInfo stops at its null-manager check.
     */
    fun release() {
        installStateListener?.let {
            appUpdateManager?.unregisterListener(it)
        }
        appUpdateManager = null
        updateListener = null
        installStateListener = null
    }

    private fun handleAppUpdateInfo(
        type: CDAppUpdateType,
        activity: Activity,
        info: AppUpdateInfo,
    ) {
        // Stops here if release ran while the info request was pending.
        appUpdateManager ?: return
        // Sent for every fetched info. A developer-triggered update in progress reports false
        // here, yet can still start a flow below.
        updateListener?.onUpdateAvailabilityChecked(
            info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
        )

        // A download that has already finished is reported without starting a new flow; the caller
        // can then call installUpdate.
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            updateListener?.onUpdateDownloaded()
            return
        }

        val updateAvailable = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
        val developerTriggered = info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
        // For example, UPDATE_NOT_AVAILABLE ends here, after only the availability callback.
        if (!updateAvailable && !developerTriggered) return

        val updateTypeAllowed = when (type) {
            CDAppUpdateType.FLEXIBLE -> info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
            CDAppUpdateType.IMMEDIATE -> info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
        }
        // A disallowed type also ends silently, with no callback beyond the availability one.
        if (!updateTypeAllowed) return

        // Drops any earlier listener so that install states are not reported twice.
        installStateListener?.let { listener ->
            appUpdateManager?.unregisterListener(listener)
        }
        val listener = InstallStateUpdatedListener { state ->
            handleInstallState(state)
        }
        installStateListener = listener
        appUpdateManager?.registerListener(listener)

        // type.value is passed as the Play Core update type. The task's success maps the result
        // code, while its failure and cancellation report FAILED and CANCEL.
        appUpdateManager?.startUpdateFlow(
            info,
            activity,
            AppUpdateOptions.defaultOptions(type.value)
        )?.also { task ->
            task.addOnSuccessListener { result ->
                handleFlowResult(result)
            }.addOnFailureListener { exception ->
                notifyInfoFailed(exception)
            }.addOnCanceledListener {
                notifyInfoCanceled()
            }
        }
    }

    private fun handleInstallState(state: InstallState) {
        // Other statuses, such as downloading or installing, are ignored.
        when (state.installStatus()) {
            InstallStatus.DOWNLOADED -> updateListener?.onUpdateDownloaded()
            InstallStatus.CANCELED -> updateListener?.onUpdateCancelled()
            InstallStatus.FAILED -> updateListener?.onUpdateFailed()
        }
    }

    private fun handleFlowResult(resultCode: Int?) {
        // Any other code, null included, counts as FAILED.
        when (resultCode) {
            Activity.RESULT_OK -> updateListener?.onUserSelect(CDAppUpdateUserSelectType.CONFIRM)
            Activity.RESULT_CANCELED -> updateListener?.onUserSelect(CDAppUpdateUserSelectType.CANCEL)
            else -> updateListener?.onUserSelect(CDAppUpdateUserSelectType.FAILED)
        }
    }

    /**
     * A cancelled flow task reaches the listener as a user choice, not through onUpdateCancelled.
     */
    private fun notifyInfoCanceled() {
        updateListener?.onUserSelect(CDAppUpdateUserSelectType.CANCEL)
    }

    private fun notifyInfoFailed(exception: Exception) {
        // A failed flow task reports only onUserSelect(FAILED), not onUpdateError.
        updateListener?.onUserSelect(CDAppUpdateUserSelectType.FAILED)
    }

    private fun dispatchUpdateError(exception: Exception) {
        // Used only when fetching the AppUpdateInfo fails.
        updateListener?.onUpdateError(exception)
    }
}
