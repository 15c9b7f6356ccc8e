package com.obletor.callertracker.ui

import androidx.appcompat.app.AppCompatActivity

// SHELL(issue 7): only the surface other parts use; the screen is written with its issue.
class LeadsActivity : AppCompatActivity()
