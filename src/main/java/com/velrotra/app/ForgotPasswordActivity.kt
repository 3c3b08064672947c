package com.velrotra.app

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.velrotra.app.databinding.ActivityForgotBinding
import kotlinx.coroutines.launch

/**
 * Password reset in two steps: the email gets a one-time code, then the code and a new password
 * change it. Returns RESULT_OK with the "email" extra; no session is kept.
 */
class ForgotPasswordActivity : AppCompatActivity() {

    private lateinit var binding: ActivityForgotBinding
    private var step = 1
    /**
     * The session a code was verified into, keyed by email and code, so a refused password can be
     * retried with the same code.
     */
    private var verified: Pair<String, SupabaseClient.AuthSession>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityForgotBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.fpEmail.setText(intent.getStringExtra("email").orEmpty())
        showStep(1)
        binding.fpBack.setOnClickListener { back() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = back()
        })
        binding.fpButtonRoot.setOnClickListener { if (step == 1) sendCode() else reset() }
        binding.fpResend.setOnClickListener { sendCode() }
    }

    private fun back() {
        if (step == 2) showStep(1) else finish()
    }

    private fun showStep(s: Int) {
        step = s
        binding.fpStepEmail.visibility = if (s == 1) View.VISIBLE else View.GONE
        binding.fpStepCode.visibility = if (s == 2) View.VISIBLE else View.GONE
        binding.fpSubtitle.text = if (s == 1) "Enter your account email and we'll send you a reset code."
            else "Enter the code we sent to ${email()} and choose a new password."
        binding.fpStatusBox.visibility = View.GONE
        setBusy(false)
    }

    private fun email() = binding.fpEmail.text?.toString()?.trim().orEmpty()

    private fun sendCode() {
        val email = email()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showStatus(false, "Please enter a valid email address"); return
        }
        setBusy(true)
        lifecycleScope.launch {
            try {
                SupabaseClient.sendRecoveryCode(email)
                showStep(2)
                showStatus(true, "We sent a code to $email")
            } catch (e: Exception) {
                setBusy(false)
                showStatus(false, Net.message(e, "Couldn't send the code. Please try again."))
            }
        }
    }

    private fun reset() {
        val code = binding.fpCode.text?.toString()?.trim().orEmpty()
        val password = binding.fpNewPassword.text?.toString().orEmpty()
        val confirm = binding.fpConfirmPassword.text?.toString().orEmpty()
        when {
            code.isEmpty() -> { showStatus(false, "Please enter the code from the email"); return }
            password.length < 6 -> { showStatus(false, "Password must be at least 6 characters"); return }
            password != confirm -> { showStatus(false, "Passwords don't match"); return }
        }
        setBusy(true)
        lifecycleScope.launch {
            try {
                val key = email() + "\n" + code
                val session = verified?.takeIf { it.first == key }?.second
                    ?: SupabaseClient.verifyRecoveryCode(email(), code).also { verified = key to it }
                SupabaseClient.updatePassword(session.accessToken, password)
                setResult(RESULT_OK, Intent().putExtra("email", email()))
                finish()
            } catch (e: Exception) {
                setBusy(false)
                showStatus(false, Net.message(e, "Couldn't reset the password. Please try again."))
            }
        }
    }

    private fun setBusy(busy: Boolean) {
        binding.fpButtonRoot.isEnabled = !busy
        binding.fpButtonRoot.alpha = if (busy) 0.6f else 1.0f
        binding.fpButtonProgress.visibility = if (busy) View.VISIBLE else View.GONE
        binding.fpButtonText.text = if (busy) "Please wait…" else if (step == 1) "Send code" else "Reset password"
    }

    private fun showStatus(success: Boolean, message: String) {
        binding.fpStatusBox.setBackgroundResource(
            if (success) R.drawable.status_success_background else R.drawable.status_error_background
        )
        binding.fpStatusIcon.setImageResource(if (success) R.drawable.ic_check_circle else R.drawable.ic_error)
        binding.fpStatusIcon.setColorFilter(
            ContextCompat.getColor(this, if (success) R.color.status_success else R.color.status_error)
        )
        binding.fpStatusText.text = message
        binding.fpStatusBox.visibility = View.VISIBLE
    }
}
