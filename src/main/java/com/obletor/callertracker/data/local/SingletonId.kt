package com.obletor.callertracker.data.local

/** Fixed row id — singleton semantics. */
const val SINGLETON_ID = 1
