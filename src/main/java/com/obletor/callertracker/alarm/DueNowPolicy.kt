package com.obletor.callertracker.alarm

import com.obletor.callertracker.data.local.FollowupEntity

// SHELL(issue 13): only the surface other parts use; the policy is written with its issue.
object DueNowPolicy {
    fun toRearm(reminded: List<FollowupEntity>, unreminded: List<FollowupEntity>, now: Long): List<FollowupEntity> = emptyList()

    fun owesPrompt(followup: FollowupEntity, now: Long): Boolean = false
}
