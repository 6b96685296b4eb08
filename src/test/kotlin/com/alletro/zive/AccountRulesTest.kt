/*
 * Robolectric tests of the account rules kept by the credential and local storage singletons. The
 * stored username is exposed as a 128-bit hash, the unique app id stays the same across calls and
 * across a second start, and an empty access token leaves no local user storage. Each test starts
 * a Screen before touching the singletons.
 */
package com.alletro.zive

import com.alletro.zive.datastorage.CredentialsStorageManager
import com.alletro.zive.datastorage.LocalStorageManager
import com.alletro.zive.network.ZiveAPIManager
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Screen

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    private val credentials = CredentialsStorageManager.getInstance()

    @Test
    fun credentialsKeepTheUserAsA128BitHash() {
        Screen().start()
        assertNull(credentials.getUsernameAs128bitHash())
        credentials.setStoredCredentials(CredentialsStorageManager.Credentials("ann@example.com", ""))
        // This is the lowercase hex SHA-256 of the username. Each hex digit carries 4 bits, so 128
        // bits are the first 32 of its 64 characters.
        val sha256 = MessageDigest.getInstance("SHA-256").digest("ann@example.com".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(sha256.take(32), credentials.getUsernameAs128bitHash())
    }

    @Test
    fun theAppIdStaysTheSameAcrossCallsAndStarts() {
        Screen().start().close()
        val id = LocalStorageManager.getInstance().getUniqueAppId()
        assertEquals(id, LocalStorageManager.getInstance().getUniqueAppId())
        // A new start after close must read back the same id, so the id has to persist rather than
        // be regenerated per start.
        Screen().start()
        assertEquals(id, LocalStorageManager.getInstance().getUniqueAppId())
    }

    @Test
    fun anEmptyTokenSignsNobodyIn() {
        Screen().start()
        credentials.setStoredCredentials(CredentialsStorageManager.Credentials("ann@example.com", ""))
        ZiveAPIManager.getInstance().setAccessToken("")
        assertNull(LocalStorageManager.getInstance().localUserInfoStorage)
    }
}
