package com.obletor.callertracker.ui

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

// SHELL(issue 5): only the surface other parts use; the screen is written with its issue.
class PermissionOnboardingActivity : AppCompatActivity() {
    companion object {
        fun intent(context: Context, step: String): Intent = Intent(context, PermissionOnboardingActivity::class.java)

        fun isSetupComplete(context: Context): Boolean = false
    }
}
