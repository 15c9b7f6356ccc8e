package com.obletor.callertracker.service

import com.obletor.callertracker.calllog.CallLogEntry

// Orders call-log entries by dateMillis, oldest first.
internal class DateMillisComparator<T : CallLogEntry>
    : Comparator<T> { override fun compare(a: T, b: T) = a.dateMillis.compareTo(b.dateMillis) }
