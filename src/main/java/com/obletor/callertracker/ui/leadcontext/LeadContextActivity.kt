package com.obletor.callertracker.ui.leadcontext

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

// SHELL(issue 8): only the surface other parts use; the screen is written with its issue.
class LeadContextActivity : AppCompatActivity() {
    companion object {
        fun intent(context: Context, leadId: Long): Intent =
            Intent(context, LeadContextActivity::class.java).putExtra("lead_id", leadId)
    }
}
