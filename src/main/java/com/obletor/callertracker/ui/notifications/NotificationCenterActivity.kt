package com.obletor.callertracker.ui.notifications

import androidx.appcompat.app.AppCompatActivity

// SHELL(issue 13): only the surface other parts use; the screen is written with its issue.
class NotificationCenterActivity : AppCompatActivity()
