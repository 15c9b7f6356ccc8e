/*
 * Lists the brochure templates kept in the local note template table and lets the caller send each
 * one to a typed number by WhatsApp. While the screen is started, every list the template flow
 * emits is filtered to brochures, and the rows are rebuilt from scratch. Each row's text is the
 * message exactly as it will be sent. Its share button first checks the number, then builds and
 * starts the WhatsApp intent, and shows a toast when nothing can handle it.
 */
package com.obletor.callertracker.ui.brochures

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.obletor.callertracker.R
import com.obletor.callertracker.data.TokenStore
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.NoteTemplateEntity
import com.obletor.callertracker.databinding.ActivityBrochuresBinding
import com.obletor.callertracker.databinding.ItemBrochureBinding
import com.obletor.callertracker.quickactions.QuickActions
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The brochure templates ([Brochures]) of the caller's campaigns, each sent by WhatsApp to the
 * number typed in; the brochure's link travels in the message ([QuickActions.whatsappIntent]).
 */
class BrochuresActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBrochuresBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBrochuresBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        val templates = AppDatabase.get(applicationContext).noteTemplateDao()
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each emission goes through the filter and then render, so the list on screen
                // always matches the latest emission.
                templates.observeAll().map { it.filter(Brochures::isBrochure) }.collect(::render)
            }
        }
    }

    private fun render(brochures: List<NoteTemplateEntity>) {
        binding.emptyText.visibility = if (brochures.isEmpty()) View.VISIBLE else View.GONE
        // Clearing first stops rows from earlier emissions from piling up under the new ones.
        binding.brochureList.removeAllViews()
        for (brochure in brochures) {
            // With attachToParent set to true, the row is added straight into brochureList.
            val item = ItemBrochureBinding.inflate(layoutInflater, binding.brochureList, true)
            item.brochureTitle.text = Brochures.title(brochure)
            // The message as it is sent: no lead, so only the caller's name fills in.
            val message = QuickActions.render(brochure.body, null, TokenStore.get(this).name)
            item.brochureBody.text = message
            // The click captures the rendered text, so the message sent is the one the row shows.
            item.brochureShare.setOnClickListener { send(message) }
        }
    }

    private fun send(message: String) {
        val number = binding.numberInput.text?.toString()
        // The typed number only has to reduce to a non-empty msisdn; the raw text, not that
        // result, is passed to whatsappIntent.
        if (QuickActions.msisdn(number).isEmpty()) {
            binding.numberLayout.error = getString(R.string.brochures_need_number)
            return
        }
        // This clears an error left by an earlier refused attempt.
        binding.numberLayout.error = null
        val intent = QuickActions.whatsappIntent(this, number, message)
        if (QuickActions.start(this, intent) is QuickActions.Launch.NoHandler) {
            // The message depends on whether an intent was built at all. A null intent gets the
            // missing-app text; a built intent that still found no handler gets the failed text.
            val reason = if (intent == null) R.string.quick_actions_whatsapp_missing else R.string.quick_actions_whatsapp_failed
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show()
        }
    }
}
