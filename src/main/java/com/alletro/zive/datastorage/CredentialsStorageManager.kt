/*
 * Singleton that keeps one username and password in the private preferences of the activity given
 * to initialize, under keys read from string resources. initialize must run first; until then,
 * saving and clearing do nothing and every getter returns null. The hash getter reads the stored
 * username and returns part of its SHA-256 digest as hex.
 */
package com.alletro.zive.datastorage

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.alletro.zive.R
import java.security.MessageDigest

//for saving login credentials for logging in again later
class CredentialsStorageManager
{
    companion object
    {
        // Created eagerly; getInstance returns this same object for Java callers.
        @JvmField val instance = CredentialsStorageManager()
        fun getInstance() = instance
    }

    private var savedApplicationActivity: Activity? = null //set by initialize(); without it the functions do nothing or return null

    fun initialize(activity: Activity)
    {
        savedApplicationActivity = activity
    }

    data class Credentials(val username: String, val password: String)

    fun setStoredCredentials(credentials: Credentials)
    {
        /**
         * Activity.getPreferences uses a file named after the activity class, so passing a
         * different activity to initialize sees a different store.
         */
        val sharedPref: SharedPreferences = savedApplicationActivity?.getPreferences(Context.MODE_PRIVATE) ?: return
        with (sharedPref.edit())
        {
            putString(savedApplicationActivity?.getString(R.string.logged_in_username), credentials.username)
            putString(savedApplicationActivity?.getString(R.string.logged_in_password), credentials.password)
            // apply updates memory at once and writes to disk in the background.
            apply()
        }
    }

    fun getStoredCredentials(): Credentials?
    {
        val sharedPref: SharedPreferences = savedApplicationActivity?.getPreferences(Context.MODE_PRIVATE) ?: return null
        // A missing username or password yields null; a partial pair is never returned.
        val username = sharedPref.getString(savedApplicationActivity?.getString(R.string.logged_in_username), null) ?: return null
        val password = sharedPref.getString(savedApplicationActivity?.getString(R.string.logged_in_password), null) ?: return null
        return Credentials(username, password)
    }

    //logged in user's username hashed to 128bit value
    fun getUsernameAs128bitHash(): String?
    {
        val sharedPref: SharedPreferences = savedApplicationActivity?.getPreferences(Context.MODE_PRIVATE) ?: return null
        val username = sharedPref.getString(savedApplicationActivity?.getString(R.string.logged_in_username), null) ?: return null

        val usernameAsBytes = username.toByteArray()
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(usernameAsBytes)
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters.
        val output = digest.fold("", { str, it -> str + "%02x".format(it) })
        // 32 hex characters are 16 bytes, the leading half of the digest.
        return output.substring(0, 32) //take the first half of the hashed string (128 bits)
    }

    fun clear()
    {
        val sharedPref: SharedPreferences = savedApplicationActivity?.getPreferences(Context.MODE_PRIVATE) ?: return
        with (sharedPref.edit())
        {
            // This empties the activity's whole preference file, not only the two credential keys.
            clear()
            apply()
        }
    }
}
