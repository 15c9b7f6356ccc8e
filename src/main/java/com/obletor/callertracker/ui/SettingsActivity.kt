/*
 * Shows who is signed in and to which server, and hands "Sync now" and "Sign out" to a
 * LeadsViewModel scoped to this activity. While the screen is started, three collectors run side
 * by side. The first keeps pendingCount subscribed. The second turns Message events into toasts.
 * The third watches signedOut and, once it turns true, sends the user back to sign-in and closes
 * this screen.
 */
package com.obletor.callertracker.ui

import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.obletor.callertracker.R
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.databinding.ActivitySettingsBinding
import com.obletor.callertracker.ui.leads.LeadsEvent
import com.obletor.callertracker.ui.leads.LeadsViewModel
import kotlinx.coroutines.launch

/**
 * Settings: who is signed in and to which server, with "Sync now" and "Sign out" done by the lead
 * list's [LeadsViewModel], so both screens sync and sign out alike.
 */
class SettingsActivity : AppCompatActivity() {

    private val viewModel: LeadsViewModel by viewModels()
    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        val tokens = TokenStore.get(this)
        // The username is used only when name is null; a blank but non-null name is shown as it
        // is.
        binding.signedInAsText.text = getString(R.string.label_signed_in_as, tokens.name ?: tokens.username)
        binding.serverText.text = getString(R.string.label_server_value, ApiClientV2.baseUrl)
        binding.syncNowButton.setOnClickListener { viewModel.syncNow() }
        binding.logoutButton.setOnClickListener { viewModel.logout() }

        lifecycleScope.launch {
            // The collectors below are cancelled on each stop and relaunched on each start.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Kept subscribed so syncNow counts what is waiting.
                launch { viewModel.pendingCount.collect {} }
                launch {
                    // Only Message events reach the user here; any other LeadsEvent is dropped.
                    viewModel.events.collect { if (it is LeadsEvent.Message) Toast.makeText(this@SettingsActivity, it.text, Toast.LENGTH_LONG).show() }
                }
                // This collect is the block's last call, so it runs until the block is cancelled,
                // beside the two launched collectors.
                viewModel.signedOut.collect { signedOut ->
                    if (signedOut) {
                        LoginActivity.restart(this@SettingsActivity, R.string.leads_msg_signed_out)
                        // Finishing keeps Back from returning to settings after sign-out.
                        finish()
                    }
                }
            }
        }
    }
}
