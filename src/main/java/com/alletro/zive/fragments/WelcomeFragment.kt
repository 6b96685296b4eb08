/*
 * Drives the welcome screen, where two buttons run a hosted Auth0 web login and a third opens a
 * help page in the browser. On a successful login the code makes a second request for the user
 * profile with the new access token. Only when that also succeeds does it store the email, persist
 * the tokens, give the API manager a bearer header, navigate on and start the upload service. No
 * state is kept between clicks: each click builds its own Auth0 account and credentials manager,
 * and the nested callbacks capture them. The fragment's arguments come only from newInstance.
 */
package com.alletro.zive.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.authentication.storage.CredentialsManager
import com.auth0.android.authentication.storage.SharedPreferencesStorage
import com.auth0.android.callback.Callback
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.result.Credentials
import com.auth0.android.result.UserProfile
import com.alletro.zive.R
import com.alletro.zive.datastorage.CredentialsStorageManager
import com.alletro.zive.network.ZiveAPIManager
import com.alletro.zive.services.ECGFileUploadService

/**
 * Bundle keys under which newInstance stores its two strings.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class WelcomeFragment : Fragment() {
    /**
     * Expects to be hosted by an AppCompatActivity that has a support action bar, since both are
     * asserted non-null before the bar is hidden.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hide action bar
        (activity as AppCompatActivity?)!!.supportActionBar!!.hide()
    }

    /**
     * Only wires the three buttons; no network or storage work starts until a button is clicked.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_welcome, container, false)

        val createAccountButton: Button = v.findViewById(R.id.createAccountButton)
        createAccountButton.setOnClickListener() {

            // Auth0(context) reads the client settings from the app's string resources, and
            // repeated taps each create a fresh instance.
            val account = Auth0(requireContext())
            val apiClient = AuthenticationAPIClient(account)
            // The manager writes the tokens to shared preferences so they outlive the process; its
            // API client is what it would use to renew them.
            val credentialsManager = CredentialsManager(apiClient,
                    SharedPreferencesStorage(requireContext())
            )

            // The offline_access scope asks for a refresh token, and screen_hint=signup asks the
            // hosted page to open on its sign-up form rather than the login form.
            WebAuthProvider.login(account)
                    .withAudience("http://localhost:4000/graphql") // matches API Identifier
                    .withScheme(getString(R.string.com_auth0_scheme))
                    .withScope("openid profile email offline_access")
                    .withParameters(mapOf("screen_hint" to "signup"))
                    .start(requireContext(), object : Callback<Credentials, AuthenticationException> {

                        // Runs when the user cancels or the login fails. The isAdded check matters
                        // because the callback can arrive after the fragment is detached, when
                        // requireContext would throw.
                        override fun onFailure(exception: AuthenticationException) {
                            print("WebAuthProvider.login onFailure " + exception)
                            if (isAdded) Toast.makeText(requireContext(), exception.getDescription(), Toast.LENGTH_LONG).show()
                        }

                        // The returned credentials hold no profile fields, so the email needs a
                        // second request.
                        override fun onSuccess(credentials: Credentials) {
                            // Fetch the user profile with the received access token
                            val authenticationAPIClient = AuthenticationAPIClient(account)
                            // A new client is built here instead of reusing apiClient; both wrap
                            // the same account.
                            authenticationAPIClient
                                    .userInfo(credentials.accessToken)
                                    .start(object : Callback<UserProfile, AuthenticationException> {
                                        // The email is stored with an empty second field. The
                                        // non-null assertion on the email runs before any token is
                                        // saved.
                                        override fun onSuccess(profile: UserProfile) {
                                            // Store the email for later use
                                            CredentialsStorageManager.getInstance().setStoredCredentials(CredentialsStorageManager.Credentials(profile.email!!, ""))
                                            // Credentials are saved only after the profile fetch
                                            // succeeds. If userInfo fails, nothing is stored, the
                                            // user stays on this screen and is told why.
                                            credentialsManager.saveCredentials(credentials);
                                            // Forms the Authorization header value; an access
                                            // token abc becomes "Bearer abc".
                                            ZiveAPIManager.getInstance().setAccessToken("Bearer " + credentials.accessToken)

                                            // Navigation runs before the upload service is
                                            // started. Both happen only on a successful login and
                                            // profile fetch, navigation only while this screen is
                                            // still there.
                                            if (isAdded) findNavController().navigate(R.id.action_welcomeFragment_to_updateUserInformationFragment)

                                            // The service is started with the hosting activity as
                                            // context, and only while fragment and activity are
                                            // still attached; unlike the navigation, it is not
                                            // gated on isAdded.
                                            activity?.apply {
                                                startService(Intent(this, ECGFileUploadService::class.java))
                                            }
                                        }

                                        // Tokens and email are left unstored here, so a later
                                        // click starts the whole login again.
                                        override fun onFailure(exception: AuthenticationException) {
                                            if (isAdded) Toast.makeText(requireContext(), exception.getDescription(), Toast.LENGTH_LONG).show()
                                        }
                                    })

                        }


                    })
        }

        // Runs the same flow as the sign-up button, with three differences: no screen_hint, an
        // extra read:current_user scope, and a pair-device destination.
        val logInButton: Button = v.findViewById(R.id.logInButton)
        logInButton.setOnClickListener() {

            val account = Auth0(requireContext())
            val apiClient = AuthenticationAPIClient(account)
            val credentialsManager = CredentialsManager(apiClient,
                    SharedPreferencesStorage(requireContext())
            )
            // Configure the login request
            WebAuthProvider.login(account)
                    .withAudience("http://localhost:4000/graphql") // matches API Identifier
                    .withScope("openid profile email offline_access read:current_user")
                    .withScheme(getString(R.string.com_auth0_scheme))
                    .start(requireContext(), object : Callback<Credentials, AuthenticationException> {

                        // Same failure handling as in the sign-up flow.
                        override fun onFailure(exception: AuthenticationException) {
                            print("WebAuthProvider.login onFailure " + exception)
                            if (isAdded) Toast.makeText(requireContext(), exception.getDescription(), Toast.LENGTH_LONG).show()
                        }

                        override fun onSuccess(credentials: Credentials) {
                            // Fetch the user profile with the received access token
                            val authenticationAPIClient = AuthenticationAPIClient(account)
                            authenticationAPIClient
                                    .userInfo(credentials.accessToken)
                                    .start(object : Callback<UserProfile, AuthenticationException> {
                                        // Same ordering as the sign-up flow: store the email, save
                                        // the tokens, set the header, then navigate and start the
                                        // service.
                                        override fun onSuccess(profile: UserProfile) {
                                            // Store the email for later use
                                            CredentialsStorageManager.getInstance().setStoredCredentials(CredentialsStorageManager.Credentials(profile.email!!,""))
                                            credentialsManager.saveCredentials(credentials);
                                            ZiveAPIManager.getInstance().setAccessToken("Bearer " + credentials.accessToken)

                                            // Returning users go straight to device pairing and
                                            // skip the user-information screen.
                                            if (isAdded) findNavController().navigate(R.id.action_welcomeFragment_to_pairDeviceFragment)

                                            activity?.apply {
                                                startService(Intent(this, ECGFileUploadService::class.java))
                                            }

                                        }

                                        override fun onFailure(exception: AuthenticationException) {
                                            if (isAdded) Toast.makeText(requireContext(), exception.getDescription(), Toast.LENGTH_LONG).show()
                                        }
                                    })

                        }


                    })
        }

        // Opens the help page in whatever app handles ACTION_VIEW for that URI.
        val helpButton: Button = v.findViewById(R.id.helpButton)
        helpButton.setOnClickListener() {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-help.example"))
            startActivity(browserIntent)
        }

        // The view is returned with all listeners attached.
        return v

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment WelcomeFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            WelcomeFragment().apply {
                // The bundle is attached before the fragment is added, so the system can restore
                // it when the fragment is recreated.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
