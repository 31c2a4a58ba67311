/*
 * Deletes the read cache directory with all its contents, then shows a short toast on the main
 * thread.
 */
package com.tormelin.ereader.ui.activity

import android.widget.Toast
import com.tormelin.app.ereader.R
import com.tormelin.ereader.repository.biz.AppBizDataManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Deletes the reader's cached chapters, then tells the user.
 */
class ClearReadCacheTask(private val activity: AboutActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        File(AppBizDataManager.getReadCacheDir()).deleteRecursively()
        // The toast appears whatever deleteRecursively returns. Toast needs the main thread, hence
        // the switch.
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, R.string.clear_read_cache_done, Toast.LENGTH_SHORT).show()
        }
    }
}
