/*
 * Looks up the record's lead by leadId through the lead DAO, possibly null.
 */
package com.obletor.callertracker.ui

import com.obletor.callertracker.data.local.LeadEntity

internal suspend fun DispositionActivity.loadLeadNameLookup(record: DispositionActivity.CallRecord): LeadEntity? =
    db.leadDao().getById(record.leadId)
