/*
 * Runs the sign-in and two-step sign-up forms on one screen and swaps between them by toggling
 * their visibility. Sign-in calls the backend and then loads the member's profile row. It stops if
 * the row is missing or marked disabled; otherwise it stamps last-seen, saves the session and
 * opens the main screen. Sign-up checks step one before showing step two, then checks again and
 * sends metadata. A null result means the member must confirm by email; otherwise a profile row is
 * inserted and the session saved. The validators, the class picker and the button labels all read
 * three mutable fields (current step, school type and date-of-birth millis), and only the date
 * survives instance-state restoration.
 */
package com.velrotra.app

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.velrotra.app.databinding.ActivityAuthBinding
import java.util.Calendar
import kotlinx.coroutines.launch
import org.json.JSONObject

class AuthActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAuthBinding

    /**
     * Order matters: spinner positions index this list directly. performSignUp turns the chosen
     * name into a lowercase underscore key such as "united_kingdom", which is what currencyFor
     * matches on.
     */
    private val countries = listOf("Nigeria", "Ghana", "United Kingdom", "United States", "Other")
    /**
     * The school-type buttons only ever pass "secondary" or "university". classOptions compares
     * against "university", so any other value would get the secondary lists.
     */
    private var selectedSchoolType = "secondary"  // secondary or university


    // Stored as epoch millis when the member picks a date from the picker.
    private var selectedDobMillis: Long? = null

    /**
     * Expects the key built in performSignUp, not the display name. "United Kingdom" becomes
     * "united_kingdom" and yields "GBP", while "united_states" and "other" fall through to "USD".
     */
    private fun currencyFor(country: String): String = when (country) {
        "nigeria"        -> "NGN"
        "ghana"          -> "GHS"
        "united_kingdom" -> "GBP"
        else             -> "USD"   // United States and Other
    }

    /** When the password reset succeeds, switches to Sign In with the email
     *  pre-filled and a green message, so the member can log in with their
     *  new password. */
    private val forgotLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // The form is switched before the fields are filled so the message appears on the
            // visible sign-in form. The email comes from the reset screen's result intent and is
            // empty if absent.
            showSignIn()
            binding.siEmail.setText(result.data?.getStringExtra("email") ?: "")
            // Clears any earlier password so the member has to type the new one.
            binding.siPassword.setText("")
            showStatus(binding.siStatusBox, binding.siStatusIcon, binding.siStatusText, true,
                "Password updated. Sign in with your new password.")
        }
    }

    /**
     * Either 1 or 2. The submit button, the back callback and suButtonLabel all read it, and only
     * showSuStep writes it.
     */
    private var suStep = 1
    /**
     * Each flag is flipped before its togglePassword call and starts false, matching a field that
     * starts hidden.
     */
    private var siPasswordVisible = false
    private var suPasswordVisible = false

    // ── Lifecycle ─────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)   // required — sets up AppCompat internals before we touch anything else
        binding = ActivityAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Restores the date only when the key was saved. A bare getLong would return 0 for a
        // missing key, and 0 is a real epoch date rather than "not picked".
        selectedDobMillis = savedInstanceState?.takeIf { it.containsKey("selected_dob_millis") }
            ?.getLong("selected_dob_millis")

        // Country spinner adapter
        binding.suCountry.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, countries)

        // ── Tab switching ─────────────────────────────────────────────────────
        binding.tabIn.setOnClickListener { showSignIn() }
        binding.tabUp.setOnClickListener { showSignUp() }

        // ── Buttons ───────────────────────────────────────────────────────────
        binding.siSwitchToSignUp.setOnClickListener { showSignUp() }
        binding.suSwitchToSignIn.setOnClickListener { showSignIn() }
        // Going back to step one keeps every entered value, because only visibility changes.
        binding.suBack.setOnClickListener { showSuStep(1) }

        // System back button — mirrors the "Back" button when on step 2,
        // otherwise exits as normal.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Intercepts the press only while sign-up step 2 is showing; every other state
                // falls through to the else branch.
                if (binding.signUpForm.visibility == View.VISIBLE && suStep == 2) {
                    showSuStep(1)
                } else {
                    // The callback disables itself before re-dispatching so the same press is not
                    // caught again and the dispatcher's default handling runs.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // ── Password show/hide toggles ───────────────────────────────────────
        binding.siPasswordToggle.setOnClickListener {
            siPasswordVisible = !siPasswordVisible
            togglePassword(binding.siPassword, binding.siPasswordToggle, siPasswordVisible)
        }
        binding.suPasswordToggle.setOnClickListener {
            suPasswordVisible = !suPasswordVisible
            togglePassword(binding.suPassword, binding.suPasswordToggle, suPasswordVisible)
        }

        // ── Date of birth: opens the date-of-birth picker ────────────────────
        binding.suDob.isFocusable = false
        // Because the field cannot take focus, a tap opens the picker instead of the keyboard.
        // Only pickDate fills it, which keeps the text in step with selectedDobMillis.
        binding.suDob.setOnClickListener { pickDate() }

        // ── Legal text (tappable Terms / Privacy links) ──────────────────
        setupLegalText()

        // ── School type toggle + class picker ────────────────────────────────
        binding.suTypeSecondary.setOnClickListener { selectSchoolType("secondary") }
        binding.suTypeTertiary.setOnClickListener  { selectSchoolType("university") }
        // Sets the selected state on both buttons at start. The type equals the field's default,
        // so the class field is not cleared.
        selectSchoolType("secondary")  // initial state

        // The class field opens a picker instead of free text
        binding.suClass.setOnClickListener { showClassPicker() }

        // Changing country resets the class so a stale value from the previous
        // grading system (e.g. "JSS 3" → "Year 9") can't survive
        binding.suCountry.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) {
                binding.suClass.setText("")
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }

        // ── Forgot password ──────────────────────────────────────────────────
        binding.siForgot.setOnClickListener {
            // Passes the trimmed sign-in email so the reset screen can use it; the outcome returns
            // through forgotLauncher.
            val intent = Intent(this, ForgotPasswordActivity::class.java)
                .putExtra("email", binding.siEmail.text?.toString()?.trim() ?: "")
            forgotLauncher.launch(intent)
        }

        // ── Submit ────────────────────────────────────────────────────────────
        binding.siButtonRoot.setOnClickListener { performSignIn() }
        binding.suButtonRoot.setOnClickListener {
            // One button serves both steps: on step 1 it only validates and advances, and on step
            // 2 it submits.
            if (suStep == 1) goToStep2() else performSignUp()
        }
        // Every creation, including after a configuration change, starts on the sign-in form.
        showSignIn()
    }

    // ── Tab switching ─────────────────────────────────────────────────────────

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written only when a date was picked, so onCreate can tell "not picked" apart from a real
        // value.
        selectedDobMillis?.let { outState.putLong("selected_dob_millis", it) }
    }

    /**
     * Shows the sign-in form and restyles both tabs together so exactly one looks active. It
     * leaves suStep untouched, so returning to sign-up shows whichever step was last visible.
     */
    private fun showSignIn() {
        binding.tabIn.isSelected = true
        binding.tabUp.isSelected = false
        binding.tabIn.setBackgroundResource(R.drawable.tab_active_background)
        binding.tabIn.setTextColor(ContextCompat.getColor(this, R.color.text_primary))
        binding.tabUp.background = null
        binding.tabUp.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
        binding.signInForm.visibility = View.VISIBLE
        binding.signUpForm.visibility = View.GONE
    }

    /**
     * Mirror image of showSignIn. Switching tabs neither clears form fields nor changes suStep.
     */
    private fun showSignUp() {
        binding.tabUp.isSelected = true
        binding.tabIn.isSelected = false
        binding.tabUp.setBackgroundResource(R.drawable.tab_active_background)
        binding.tabUp.setTextColor(ContextCompat.getColor(this, R.color.text_primary))
        binding.tabIn.background = null
        binding.tabIn.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
        binding.signUpForm.visibility = View.VISIBLE
        binding.signInForm.visibility = View.GONE
    }

    // ── Password visibility toggle ───────────────────────────────────────────

    private fun togglePassword(editText: EditText, toggle: ImageButton, visible: Boolean) {
        // Saves the caret before the input type changes so it can be put back. A value of -1 means
        // there is no selection, and it is then not restored.
        val pos = editText.selectionStart
        editText.inputType = if (visible) {
            // The visible-password variation shows plain characters and keeps the password
            // keyboard behaviour. The password variation masks them.
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        toggle.setImageResource(if (visible) R.drawable.ic_visibility else R.drawable.ic_visibility_off)
        // Clamps the saved caret to the current text length so setSelection never gets an index
        // past the end.
        if (pos >= 0) editText.setSelection(pos.coerceAtMost(editText.text?.length ?: 0))
    }

    // ── Class picker ─────────────────────────────────────────────────────────

    /** Builds the class/level list for the member's country and current
     *  school type. "Other" falls back to a generic year list. */
    private fun classOptions(): List<String> =
        when (countries[binding.suCountry.selectedItemPosition]) {
            "Nigeria" -> if (selectedSchoolType == "university")
                listOf("100 Level", "200 Level", "300 Level", "400 Level", "500 Level", "600 Level")
            else
                listOf("JSS 1", "JSS 2", "JSS 3", "SS 1", "SS 2", "SS 3")
            "Ghana" -> if (selectedSchoolType == "university")
                listOf("Level 100", "Level 200", "Level 300", "Level 400", "Postgraduate")
            else
                listOf("JHS 1", "JHS 2", "JHS 3", "SHS 1", "SHS 2", "SHS 3")
            "United States" -> if (selectedSchoolType == "university")
                // Numeric ranges are mapped to labels. 6..12 gives seven entries, "Grade 6" to
                // "Grade 12"; the UK and fallback secondary lists use 7..13 for "Year 7" to "Year
                // 13".
                listOf("Freshman", "Sophomore", "Junior", "Senior", "Graduate")
            else
                (6..12).map { "Grade $it" }
            "United Kingdom" -> if (selectedSchoolType == "university")
                listOf("1st Year", "2nd Year", "3rd Year", "4th Year", "Postgraduate")
            else
                (7..13).map { "Year $it" }
            else -> if (selectedSchoolType == "university")
                listOf("Year 1", "Year 2", "Year 3", "Year 4", "Year 5", "Year 6", "Postgraduate")
            else
                (7..13).map { "Year $it" }
        }

    private fun showClassPicker() {
        // The list is rebuilt on every open so it follows the current country and school type. The
        // array is kept so the click handler indexes the same entries that were shown.
        val options = classOptions().toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Select your class / level")
            .setItems(options) { _, i -> binding.suClass.setText(options[i]) }
            .show()
    }

    // ── School type toggle ────────────────────────────────────────────────────

    private fun selectSchoolType(type: String) {
        // Switching between secondary and university changes what the class/level
        // list contains entirely (e.g. "JSS 1" vs "100 Level"), so don't let a
        // selection from the previous list carry over.
        if (type != selectedSchoolType) binding.suClass.setText("")
        // Assigned only after the comparison above; assigning first would make the clear check
        // compare the new value with itself.
        selectedSchoolType = type
        // Both flags come from the same string, so for the two known types exactly one button is
        // selected.
        binding.suTypeSecondary.isSelected = type == "secondary"
        binding.suTypeTertiary.isSelected  = type == "university"
    }

    // ── Button label (changes between steps) ──────────────────────────────────

    private fun suButtonLabel() = if (suStep == 1) "Continue" else "Create Account"

    // ── Sign-up Step Navigation ───────────────────────────────────────────────

    private fun showSuStep(step: Int) {
        // Set first because suButtonLabel, called below, reads the new step.
        suStep = step
        binding.suStep1.visibility  = if (step == 1) View.VISIBLE else View.GONE
        binding.suStep2.visibility  = if (step == 2) View.VISIBLE else View.GONE
        binding.suStepLabel.text    = "STEP $step OF 2"
        binding.suButtonText.text   = suButtonLabel()
        // Hides any message left over from the other step.
        binding.suStatusBox.visibility = View.GONE
        val sv = binding.root
        // Scrolls to the top only when the root view is a ScrollView; with any other root this
        // does nothing.
        if (sv is ScrollView) sv.scrollTo(0, 0)
    }

    // Validates the step 1 fields before moving on to step 2
    private fun goToStep2() {
        val firstName = binding.suFirstName.text?.toString()?.trim() ?: ""
        val surname   = binding.suSurname.text?.toString()?.trim() ?: ""
        val email     = binding.suEmail.text?.toString()?.trim() ?: ""
        // The password is not trimmed, so leading and trailing spaces count toward the six
        // characters.
        val password  = binding.suPassword.text?.toString() ?: ""

        binding.suStatusBox.visibility = View.GONE

        // Local helper; each call shows an error in the sign-up status box.
        fun fail(message: String) =
            showStatus(binding.suStatusBox, binding.suStatusIcon, binding.suStatusText, false, message)

        if (firstName.isEmpty() || surname.isEmpty()) {
            fail("Please enter your first name and surname"); return
        }
        val dobMillis = selectedDobMillis
        if (dobMillis == null) {
            fail("Please enter your date of birth"); return
        }
        if (ageFromDob(dobMillis) < 13) {
            fail("You must be at least 13 years old to use Velrotra"); return
        }
        // Step one checks the email pattern, while performSignUp only checks that the email is
        // non-empty.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            fail("Please enter a valid email address"); return
        }
        if (password.length < 6) {
            fail("Password must be at least 6 characters"); return
        }
        // Reached only when every check above passes.
        showSuStep(2)
    }

    // ── Loading state for the submit buttons ─────────────────────────────────

    private fun setSiBusy(busy: Boolean) {
        // Disabling the button stops a second tap from starting another request while one is in
        // flight.
        binding.siButtonRoot.isEnabled = !busy
        binding.siButtonRoot.alpha     = if (busy) 0.6f else 1.0f
        binding.siButtonProgress.visibility = if (busy) View.VISIBLE else View.GONE
        binding.siButtonText.text      = if (busy) "Please wait…" else "Sign In"
    }

    private fun setSuBusy(busy: Boolean) {
        binding.suButtonRoot.isEnabled = !busy
        binding.suButtonRoot.alpha     = if (busy) 0.6f else 1.0f
        binding.suButtonProgress.visibility = if (busy) View.VISIBLE else View.GONE
        // Restores the label for whichever step is current, rather than a fixed text.
        binding.suButtonText.text      = if (busy) "Please wait…" else suButtonLabel()
    }

    // ── Sign In ───────────────────────────────────────────────────────────────

    private fun performSignIn() {
        val email    = binding.siEmail.text?.toString()?.trim() ?: ""
        val password = binding.siPassword.text?.toString() ?: ""

        // Hides the previous message before validating so only the newest result shows.
        binding.siStatusBox.visibility = View.GONE

        if (email.isEmpty() || password.isEmpty()) {
            showStatus(binding.siStatusBox, binding.siStatusIcon, binding.siStatusText, false, "Please fill in all fields")
            return
        }

        setSiBusy(true)
        // The coroutine is tied to the activity's lifecycle, so it is cancelled on destroy, and
        // its UI updates run on the main thread.
        lifecycleScope.launch {
            try {
                // A throw from either call lands in the catch below, which shows the exception
                // message or a generic one.
                val result = SupabaseClient.signIn(email, password)
                val userData = SupabaseClient.fetchUserRow(result.userId, result.accessToken)

                // The profile row is gone — never proceed half-signed-in
                if (userData == null) {
                    showStatus(binding.siStatusBox, binding.siStatusIcon, binding.siStatusText, false,
                        "Your account no longer exists."
                    )
                    setSiBusy(false)
                    return@launch
                }

                // Disabled accounts may not sign in
                if (userData.optBoolean("disabled", false)) {
                    showStatus(binding.siStatusBox, binding.siStatusIcon, binding.siStatusText, false,
                        "Your account has been disabled. Please contact support."
                    )
                    setSiBusy(false)
                    return@launch
                }

                // Every successful sign-in stamps the member's last-seen time
                SupabaseClient.updateLastSeen(result.userId, result.accessToken)

                // If the profile row has no "name", the email is used as the display name.
                SessionStore.save(this@AuthActivity, result, userData.optString("name", email))
                // Busy state is not reset here because goToMain finishes this activity.
                goToMain()
            } catch (e: Exception) {
                showStatus(
                    binding.siStatusBox, binding.siStatusIcon, binding.siStatusText, false, e.message ?: "Something went wrong. Please try again."
                )
                setSiBusy(false)
            }
        }
    }

    // ── Sign Up ───────────────────────────────────────────────────────────────

    private fun performSignUp() {
        val firstName = binding.suFirstName.text?.toString()?.trim() ?: ""
        val surname   = binding.suSurname.text?.toString()?.trim() ?: ""
        val email     = binding.suEmail.text?.toString()?.trim() ?: ""
        val password  = binding.suPassword.text?.toString() ?: ""
        val className = binding.suClass.text?.toString()?.trim() ?: ""
        val school    = binding.suSchool.text?.toString()?.trim() ?: ""
        val referral  = binding.suReferral.text?.toString()?.trim() ?: ""
        // Builds the key sent to the backend, for example "United States" becomes "united_states".
        // The same value feeds currencyFor.
        val country   = countries[binding.suCountry.selectedItemPosition].lowercase().replace(" ", "_")

        binding.suStatusBox.visibility = View.GONE

        // Repeats step one's name, date and age checks. It replaces the email pattern check with a
        // non-empty check and adds the agreement check.
        if (firstName.isEmpty() || surname.isEmpty()) {
            showStatus(binding.suStatusBox, binding.suStatusIcon, binding.suStatusText, false, "Please enter your surname and first name"); return
        }
        val dobMillis = selectedDobMillis
        if (dobMillis == null) {
            showStatus(binding.suStatusBox, binding.suStatusIcon, binding.suStatusText, false, "Please enter your date of birth"); return
        }
        if (ageFromDob(dobMillis) < 13) {
            showStatus(binding.suStatusBox, binding.suStatusIcon, binding.suStatusText, false, "You must be at least 13 years old to use Velrotra"); return
        }
        if (email.isEmpty() || password.isEmpty()) {
            showStatus(binding.suStatusBox, binding.suStatusIcon, binding.suStatusText, false, "Please fill in all required fields"); return
        }
        if (password.length < 6) {
            showStatus(binding.suStatusBox, binding.suStatusIcon, binding.suStatusText, false, "Password must be at least 6 characters"); return
        }
        if (!binding.suAgree.isChecked) {
            showStatus(binding.suStatusBox, binding.suStatusIcon, binding.suStatusText, false, "Please accept the Terms of Use and Privacy Policy to continue"); return
        }

        val name     = "$firstName $surname"
        // Takes the first letter of each name, e.g. "ada" and "lovelace" give "AL". Both names are
        // non-empty by this point.
        val initials = (firstName.take(1) + surname.take(1)).uppercase()
        // The converted date goes only into the profile row below.
        val dobIso   = DobWheel.iso(dobMillis)

        // Sign-up metadata sent with the auth request
        val metadata = JSONObject().apply {
            // Empty school and class are sent as "Not set". A referral key is added only when one
            // was typed.
            put("name",               name)
            put("school",             school.ifEmpty { "Not set" })
            put("class",              className.ifEmpty { "Not set" })
            put("school_type",        selectedSchoolType)
            put("country",            country)
            put("preferred_currency", currencyFor(country))
            if (referral.isNotEmpty()) put("referred_by", referral)
        }

        setSuBusy(true)
        lifecycleScope.launch {
            try {
                val result = SupabaseClient.signUp(email, password, metadata)

                // The message goes into the sign-in status box, and showSignIn then reveals that
                // form with the message already showing.
                if (result == null) {
                    // No session yet: the account must be confirmed by email first
                    showStatus(
                        binding.siStatusBox, binding.siStatusIcon, binding.siStatusText, true, "Account created! Check your email to confirm it, then sign in."
                    )
                    setSuBusy(false)
                    showSignIn()
                    return@launch
                }

                // Insert the profile row. date_of_birth goes only on this row,
                // not in the sign-up metadata.
                val profileRow = JSONObject().apply {
                    // Keyed by the new account's user id so the profile row belongs to that
                    // account.
                    put("id",                 result.userId)
                    put("email",              email)
                    put("name",               name)
                    put("school",             school.ifEmpty { "Not set" })
                    put("class",              className.ifEmpty { "Not set" })
                    put("department",         "Not set")
                    put("school_type",        selectedSchoolType)
                    put("country",            country)
                    put("preferred_currency", currencyFor(country))
                    put("initials",           initials)
                    put("date_of_birth",      dobIso)
                    if (referral.isNotEmpty()) put("referred_by", referral)
                }

                // The display name comes from the row the backend returns, falling back to the
                // locally built name.
                val userData = SupabaseClient.insertUserRow(profileRow, result.accessToken)
                SessionStore.save(this@AuthActivity, result, userData.optString("name", name))
                goToMain()
            } catch (e: Exception) {
                showStatus(
                    binding.suStatusBox, binding.suStatusIcon, binding.suStatusText, false, e.message ?: "Something went wrong. Please try again."
                )
                setSuBusy(false)
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun pickDate() {
        // Passes the current value so the picker can start from it; it is null until a date has
        // been picked.
        DobWheel.show(this, selectedDobMillis) { millis ->
            selectedDobMillis = millis
            // Updating both the millis and the text here keeps validation and display in
            // agreement.
            binding.suDob.setText(DobWheel.format(millis))
        }
    }

    /** Makes "Terms of Use" and "Privacy Policy" inside the agree sentence
     *  tappable links, one span per phrase. */
    private fun setupLegalText() {
        // Each phrase passed to link must appear in this text exactly as written, because its span
        // position comes from indexOf.
        val full = "I agree to Velrotra's Terms of Use and Privacy Policy"
        val ss = SpannableString(full)

        fun link(text: String, doc: String) {
            val start = full.indexOf(text)
            // Exclusive-exclusive bounds cover exactly the phrase and do not grow when text is
            // inserted at its edges.
            ss.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = LegalActivity.open(this@AuthActivity, doc)
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = ContextCompat.getColor(this@AuthActivity, R.color.accent_light)
                    ds.isUnderlineText = false
                    ds.isFakeBoldText = true
                }
            }, start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        link("Terms of Use", "terms")
        link("Privacy Policy", "privacy")

        binding.suLegalText.text = ss
        // LinkMovementMethod is what delivers taps to the ClickableSpans. The transparent
        // highlight removes the tint shown while a link is pressed.
        binding.suLegalText.movementMethod = LinkMovementMethod.getInstance()
        binding.suLegalText.highlightColor = android.graphics.Color.TRANSPARENT
    }

    /** Returns the member's age today given only their date of birth — the
     *  year difference, less one if this year's birthday
     *  hasn't come yet. */
    private fun ageFromDob(dobMillis: Long): Int {
        // Both calendars use the device's default time zone, so the birthday date is read in local
        // time.
        val dob = Calendar.getInstance().apply { timeInMillis = dobMillis }
        val today = Calendar.getInstance()
        // Encoding a date as month times 100 plus day orders dates correctly because the day never
        // exceeds 31. With zero-based months, 1 March is 201 and 28 February is 127.
        var age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR)
        // Age is the year difference, minus one while today's month and day are still before the
        // birthday's. Example: born 1 March 2012, checked 28 February 2025 → 13 − 1 = 12.
        if (today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH) <
            dob.get(Calendar.MONTH) * 100 + dob.get(Calendar.DAY_OF_MONTH)) age--
        return age
    }

    private fun showStatus(box: View, icon: ImageView, text: TextView, success: Boolean, message: String) {
        // Every visual part is reset on each call, so a box that last showed an error can show a
        // success message.
        box.setBackgroundResource(
            if (success) R.drawable.status_success_background else R.drawable.status_error_background
        )
        icon.setImageResource(if (success) R.drawable.ic_check_circle else R.drawable.ic_error)
        icon.setColorFilter(
            ContextCompat.getColor(this, if (success) R.color.status_success else R.color.status_error)
        )
        text.text      = message
        box.visibility = View.VISIBLE
    }

    private fun goToMain() {
        // finish() removes this screen from the back stack, so the main screen is the only one
        // left.
        startActivity(Intent(this, MainActivity::class.java))
        finish()  // destroy AuthActivity so back button doesn't return to login
    }
}
