// Stand-in for Firebase Crashlytics, a crash-reporting service that needs a Firebase project and
// Google's servers: it keeps the two members the app calls and writes the messages to the log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun log(message: String) {
        Log.i("Crashlytics", message)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
