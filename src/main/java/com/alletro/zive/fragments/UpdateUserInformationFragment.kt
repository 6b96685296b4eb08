/*
 * Shows a form for the signed-in user's name, surname, sex, date of birth, weight and height,
 * fills it from the stored credentials and sends edits to the server. onCreateView wires the back
 * button, the sex dropdown, a date picker, the prefill request, and the skip and continue buttons.
 * Prefill reads the stored credentials, renews them with the refresh token, saves the renewed set
 * and copies its profile claims into the fields. Submit checks the fields with _isInputValid,
 * takes the email from the stored credentials and calls ZiveAPIManager.updateUser, with failures
 * shown through _displayError. isPushedFromSettings is set while the view is built and decides
 * where a successful update goes.
 */
package com.alletro.zive.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.authentication.storage.CredentialsManager
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.authentication.storage.SharedPreferencesStorage
import com.auth0.android.callback.Callback
import com.auth0.android.result.Credentials
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.alletro.zive.R
import com.alletro.zive.fragments.utils.NotCancelableDialogFragment
import com.alletro.zive.network.ZiveAPIManager
import com.alletro.ziveserver.type.Sex
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle
import java.util.Locale

class UpdateUserInformationFragment : Fragment() {
    /**
     * Becomes true in onCreateView when the settings destination is on the back stack; a
     * successful update then pops back instead of moving on to device pairing.
     */
    var isPushedFromSettings = false
    /**
     * Long localized date style in the device locale. It is used both to show dates and to parse
     * the date field back, so the field text must keep exactly this shape to parse.
     */
    private val dateFormatterDisplay = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_update_user_information, container, false)

        // Back button press.
        val back = view.findViewById<ImageButton>(R.id.backButton)
        back.setOnClickListener {
            findNavController().popBackStack()
        }

        // Initialize sex dropdown menu.
        val sexValues = Sex.values().toMutableList()
        // The last enum constant is dropped, so the dropdown never offers it; the rest keep their
        // declaration order.
        sexValues.removeLast()

        val adapter = ArrayAdapter(
            requireContext(),
            R.layout.dropdown_list_item,
            sexValues
        )
        val sex = view.findViewById<TextInputLayout>(R.id.textInputLayoutDropdownSex).editText as? AutoCompleteTextView
        sex?.setAdapter(adapter)

        // Initialize date of birth picker.
        val dateOfBirth = view.findViewById<TextInputLayout>(R.id.textInputLayoutDateOfBirth).editText
        dateOfBirth?.setOnClickListener {
            // The picker opens on today unless the field already holds a date in the display
            // format. In that case that date at midnight UTC is preselected, matching the UTC
            // milliseconds the picker works in. An empty or unparsable field leaves today and only
            // prints the error.
            var selection = MaterialDatePicker.todayInUtcMilliseconds()
            try {
                val localDate = LocalDate.parse(requireView().findViewById<TextInputEditText>(R.id.textViewDateOfBirth).text.toString(), dateFormatterDisplay)
                selection = localDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            } catch (e: DateTimeParseException) {
                println(e)
            }

            val datePicker = MaterialDatePicker.Builder.datePicker()
                .setTitleText(R.string.select_date_of_birth)
                .setSelection(selection)
                .build()
            datePicker.show(parentFragmentManager, null)
            datePicker.addOnPositiveButtonClickListener {
                val instant = Instant.ofEpochMilli(it)
                // Reading the picked milliseconds in UTC keeps the chosen calendar day. In a zone
                // west of UTC, midnight UTC falls on the previous local day, so converting with
                // the device zone would show the day before.
                val localDate = instant.atZone(ZoneOffset.UTC).toLocalDate()

                val dateOfBirth = view.findViewById<TextInputLayout>(R.id.textInputLayoutDateOfBirth).editText
                dateOfBirth?.setText(localDate.format(dateFormatterDisplay))
            }
        }

        // Fetch the current user details.
        val apiClient = AuthenticationAPIClient(Auth0(requireContext()))
        val credentialsManager = CredentialsManager(apiClient, SharedPreferencesStorage(requireContext()))

        // Prefill happens only when a refresh token is stored. The credentials are renewed first
        // and the renewed set is saved back before its claims fill the fields. With no refresh
        // token, or on any failure, the fields stay empty and the error is only printed.
        credentialsManager.getCredentials(object : Callback<Credentials, CredentialsManagerException> {
            override fun onSuccess(credentials: Credentials) {
                if (credentials.refreshToken !== null) {
                    apiClient.renewAuth(credentials.refreshToken!!)
                        .start(object : Callback<Credentials, AuthenticationException> {
                            override fun onSuccess(credentials: Credentials) {
                                credentialsManager.saveCredentials(credentials)

                                // The form may have been left before the answer came.
                                val view = this@UpdateUserInformationFragment.view ?: return

                                // Fill in user details.
                                view.findViewById<TextInputEditText>(R.id.textViewName).setText(credentials.user.givenName)
                                view.findViewById<TextInputEditText>(R.id.textViewSurname).setText(credentials.user.familyName)

                                (credentials.user.getExtraInfo()["https://zive.io/sex"] as? String)?.let {
                                    view.findViewById<AutoCompleteTextView>(R.id.textViewSex)?.setText(it, false)
                                }

                                (credentials.user.getExtraInfo()["https://zive.io/dateOfBirth"] as? String)?.let {
                                    // The stored date is year-month-day: for example 1990-04-15 is
                                    // parsed and shown in the long localized style. A value in any
                                    // other shape is printed and the field stays empty.
                                    val dateFormatterSrc = DateTimeFormatter.ofPattern("uuuu-MM-dd", Locale.ENGLISH)
                                    try {
                                        val localDate = LocalDate.parse(it, dateFormatterSrc)
                                        view.findViewById<TextInputEditText>(R.id.textViewDateOfBirth).setText(localDate.format(dateFormatterDisplay))
                                    } catch (e: DateTimeParseException) {
                                        println(e)
                                    }
                                }

                                (credentials.user.getExtraInfo()["https://zive.io/weight"] as? Double)?.let {
                                    // The claim arrives as a Double and toInt truncates rather
                                    // than rounds, so 72.9 shows as 72.
                                    view.findViewById<TextInputEditText>(R.id.textViewWeight).setText(it.toInt().toString())
                                }

                                (credentials.user.getExtraInfo()["https://zive.io/height"] as? Double)?.let {
                                    view.findViewById<TextInputEditText>(R.id.textViewHeight).setText(it.toInt().toString())
                                }
                            }

                            override fun onFailure(exception: AuthenticationException) {
                                println(exception)
                            }
                        })
                }
            }

            override fun onFailure(exception: CredentialsManagerException) {
                println(exception)
            }
        })

        // Skip if needed.
        val skip = view.findViewById<Button>(R.id.skipButton)
        skip.setOnClickListener {
            findNavController().navigate(
                R.id.action_updateUserInformationFragment_to_pairDeviceFragment
            )
        }

        try {
            // getBackStackEntry throws when the settings destination is not on the back stack.
            // Reaching the next line therefore means the form was opened from settings. The empty
            // catch keeps the first-run layout with both Skip and Continue.
            findNavController().getBackStackEntry(R.id.settingsFragment)

            // Pushed from settings.
            val btnContinue = view.findViewById<Button>(R.id.continueButton)
            btnContinue.text = "Update"

            val btnLayout = view.findViewById<LinearLayout>(R.id.buttonLayout)
            // With Skip gone, the settings flow can only leave by Update or Back, never jump ahead
            // to pairing.
            btnLayout.removeView(view.findViewById(R.id.skipButton))

            isPushedFromSettings = true
        } catch (e: Exception) {

        }

        // User initiates the update of their information.
        val continueButton = view.findViewById<Button>(R.id.continueButton)
        continueButton.setOnClickListener {
            if (_isInputValid()) {
                // A new client and manager are built on each click, reading the same
                // shared-preferences credential storage as the prefill path.
                val apiClient = AuthenticationAPIClient(Auth0(requireContext()))
                val credentialsManager = CredentialsManager(apiClient, SharedPreferencesStorage(requireContext()))

                // Get access token.
                credentialsManager.getCredentials(object : Callback<Credentials, CredentialsManagerException> {
                    override fun onSuccess(credentials: Credentials) {
                        // The dropdown text is matched against each constant's rawValue. If
                        // nothing matches, or the stored user has no email, the click does nothing
                        // at all.
                        val sex = Sex.values().firstOrNull { it.rawValue == requireView().findViewById<AutoCompleteTextView>(R.id.textViewSex).text.toString() }

                        if (credentials.user.email !== null && sex !== null) {
                            // Date, weight and height are parsed again here. _isInputValid has
                            // already accepted weight and height as integers, and the date text
                            // comes from the picker or the prefill in the display format.
                            ZiveAPIManager.instance.updateUser(credentials.user.email!!, requireView().findViewById<TextInputEditText>(
                                R.id.textViewName).text.toString(), requireView().findViewById<TextInputEditText>(
                                R.id.textViewSurname).text.toString(), sex, LocalDate.parse(requireView().findViewById<TextInputEditText>(
                                R.id.textViewDateOfBirth).text.toString(), dateFormatterDisplay), requireView().findViewById<TextInputEditText>(
                                R.id.textViewWeight).text.toString().toInt(), requireView().findViewById<TextInputEditText>(
                                R.id.textViewHeight).text.toString().toInt()) { error, result ->
                                // Nothing is left to show or leave once the user has left the form.
                                if (!isAdded) return@updateUser
                                // The dialog is posted with runOnUiThread, so it shows on the UI
                                // thread whichever thread delivers this callback.
                                if (error !== null) {
                                    println(error)
                                    requireActivity().runOnUiThread {
                                        _displayError(error)
                                    }
                                } else {
                                    // On success the flag picks the route: back to settings, or
                                    // forward to device pairing as in the first-run flow.
                                    if (isPushedFromSettings) {
                                        findNavController().popBackStack()
                                    } else {
                                        findNavController().navigate(
                                            R.id.action_updateUserInformationFragment_to_pairDeviceFragment
                                        )
                                    }
                                }
                            }
                        }
                    }

                    override fun onFailure(exception: CredentialsManagerException) {
                        // Like the update's own errors, shown on the UI thread while the form is there.
                        if (isAdded) requireActivity().runOnUiThread { _displayError(exception.message ?: exception.toString()) }
                    }
                })
            } else {
                // This general message is shown in addition to any inline weight or height error
                // set during validation.
                _displayError("All input fields must be properly filled in before submitting.")
            }
        }

        return view
    }

    /**
     * Checks fields in order and returns false at the first failure. Each text check with
     * isEmpty() != false fails on both null and empty text. Only weight and height put an inline
     * error on their layouts: 72.5, an empty field or a number beyond the Int range all fail
     * toInt.
     */
    private fun _isInputValid(): Boolean {
        /**
         * userDetails
         */
        if (requireView().findViewById<EditText>(R.id.textViewName).text?.isEmpty() != false) {
            return false
        }
        if (requireView().findViewById<EditText>(R.id.textViewSurname).text?.isEmpty() != false) {
            return false
        }
        if (requireView().findViewById<AutoCompleteTextView>(R.id.textViewSex).text?.isEmpty() != false) {
            return false
        }
        if (requireView().findViewById<EditText>(R.id.textViewDateOfBirth).text?.isEmpty() != false) {
            return false
        }

        try {
            val weight = requireView().findViewById<EditText>(R.id.textViewWeight).text.toString().toInt()
        } catch (e: Exception) {
            requireView().findViewById<TextInputLayout>(R.id.textViewWeightLeyout).error = "Weight must be an integer."
            return false
        }

        try {
            val height = requireView().findViewById<EditText>(R.id.textViewHeight).text.toString().toInt()
        } catch (e: Exception) {
            requireView().findViewById<TextInputLayout>(R.id.textViewHeightLeyout).error = "Height must be an integer."
            return false
        }

        return true
    }

    /**
     * Shows message in a NotCancelableDialogFragment with an OK button and an empty action. The
     * dialog is added to the parent fragment manager under the tag error, and every call shows a
     * new one.
     */
    fun _displayError(message: String) {
        val dialog = NotCancelableDialogFragment(
            message,
            "OK"
        ) {
            // Nothing.
        }
        dialog.show(parentFragmentManager, "error")
    }
}
