package com.tormelin.ereader.appupdate.google

/**
 * What the user did with the Play update dialog.
 */
enum class CDAppUpdateUserSelectType {
    CONFIRM,
    CANCEL,
    FAILED,
}
