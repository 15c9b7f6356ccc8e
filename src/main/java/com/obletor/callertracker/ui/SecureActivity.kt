package com.obletor.callertracker.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/** Base activity that applies [SecureWindow] when it is created. */
abstract class SecureActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation, including recreation after a configuration change.
        SecureWindow.apply(this)
    }

}
