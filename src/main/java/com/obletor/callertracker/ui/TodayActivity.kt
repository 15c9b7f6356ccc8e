package com.obletor.callertracker.ui

import androidx.appcompat.app.AppCompatActivity

// SHELL(issue 6): only the surface other parts use; the screen is written with its issue.
class TodayActivity : AppCompatActivity()
