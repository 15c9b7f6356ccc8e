package com.obletor.callertracker.oem

import android.content.Context
import androidx.appcompat.app.AppCompatActivity

// SHELL(issue 15): only the surface other parts use; the screen is written with its issue.
class OemSetupActivity : AppCompatActivity() {
    companion object {
        fun open(context: Context) {}
    }
}
