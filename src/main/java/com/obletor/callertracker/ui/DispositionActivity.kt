package com.obletor.callertracker.ui

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

// SHELL(issue 10): only the surface other parts use; the screen is written with its issue.
class DispositionActivity : AppCompatActivity() {
    companion object {
        fun newIntent(
            context: Context,
            leadId: Long,
            phone: String,
            startedAt: Long,
            durationSec: Int,
            callType: String,
            pendingCallId: Long,
            isPractice: Boolean,
        ): Intent = Intent(context, DispositionActivity::class.java)
    }
}
