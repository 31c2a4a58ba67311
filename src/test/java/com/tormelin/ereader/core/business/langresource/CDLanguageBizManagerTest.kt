/*
 * Checks how CDLanguageBizManager picks its language: the built-in id stored at first start, the
 * stored id read back by initCachedCurrentLangId, and tryChangeLanguageResource. That call either
 * loads the server's strings or keeps the old language when the server has none. The manager and
 * SettingsPreferencesHelper each hold a current id, and the assertions check that the two stay in
 * step.
 */
package com.tormelin.ereader.core.business.langresource

import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.business.CDApplication
import com.tormelin.ereader.core.business.prefs.SettingsPreferencesHelper
import com.tormelin.ereader.useStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CDLanguageBizManagerTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = useStubServer()
    }

    @Test
    fun firstStartStoresTheBuiltInLanguageAndLaterStartsKeepTheStoredOne() {
        // The app started with its package name, which has no language of its own: English.
        assertEquals(CDLanguageBizManager.LANG_ID_ENGLISH, CDLanguageBizManager.builtInLangId)
        // The stored id is already set by app start-up, before the test body runs.
        assertEquals(CDLanguageBizManager.LANG_ID_ENGLISH, SettingsPreferencesHelper.currentLangId)

        SettingsPreferencesHelper.currentLangId = CDLanguageBizManager.LANG_ID_FRENCH
        // Setting the preference alone does not change the manager; initCachedCurrentLangId must
        // be called to copy the value in.
        CDLanguageBizManager.initCachedCurrentLangId()
        assertEquals(CDLanguageBizManager.LANG_ID_FRENCH, CDLanguageBizManager.currentLangId)
    }

    @Test
    fun changingLanguageLoadsItsStringsAgainWhenCurrentOrRollsBackWhenTheServerHasNone() = runBlocking {
        assertTrue(CDLanguageBizManager.tryChangeLanguageResource(CDLanguageBizManager.LANG_ID_SPANISH))
        assertEquals(CDLanguageBizManager.LANG_ID_SPANISH, SettingsPreferencesHelper.currentLangId)
        // The loaded strings replace the app's resources, so app_name reads the Spanish file's
        // value.
        assertEquals("Lector", CDApplication.getAppContext().getString(R.string.app_name))
        // The strings file is now current: switching to it again still succeeds.
        assertTrue(CDLanguageBizManager.tryChangeLanguageResource(CDLanguageBizManager.LANG_ID_SPANISH))

        // German has no strings file on the server, so the change returns false and both ids stay
        // Spanish.
        assertFalse(CDLanguageBizManager.tryChangeLanguageResource(CDLanguageBizManager.LANG_ID_GERMAN))
        assertEquals(CDLanguageBizManager.LANG_ID_SPANISH, CDLanguageBizManager.currentLangId)
        assertEquals(CDLanguageBizManager.LANG_ID_SPANISH, SettingsPreferencesHelper.currentLangId)
    }
}
