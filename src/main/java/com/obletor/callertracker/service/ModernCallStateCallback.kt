package com.obletor.callertracker.service

import android.os.Build
import android.telephony.TelephonyCallback
import androidx.annotation.RequiresApi

/**
 * Call-state listener for API 31+, kept in its own file so its `TelephonyCallback`
 * super-type is only loaded there. Forwards each call state to [onState].
 */
@RequiresApi(Build.VERSION_CODES.S)
internal class ModernCallStateCallback(
    private val onState: (Int) -> Unit
) : TelephonyCallback(), TelephonyCallback.CallStateListener {

    /**
     * Passes the raw call-state int through unchanged; interpreting the value is left to onState.
     */
    override fun onCallStateChanged(state: Int) = onState(state)
}
