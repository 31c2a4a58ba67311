/*
 * Callbacks CDAppUpdateManager sends during a Play in-app update: whether an update exists, how
 * the update flow ended, download and install states, and fetch errors.
 */
package com.tormelin.ereader.appupdate.google

interface CDAppUpdateListener {
    /**
     * 最终更新失败
     */
    fun onUpdateFailed()

    /**
     * 最终更新取消
     */
    fun onUpdateCancelled()

    /**
     * 用户选择操作的回调
     */
    fun onUserSelect(select: CDAppUpdateUserSelectType)

    /**
     * 更新检查遇到异常
     */
    fun onUpdateError(exception: Exception)

    /**
     * 是否有更新的安装包可用
     */
    fun onUpdateAvailabilityChecked(updateAvailable: Boolean)

    /**
     * 最终下载完成
     */
    fun onUpdateDownloaded()
}
