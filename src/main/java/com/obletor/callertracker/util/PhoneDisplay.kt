package com.obletor.callertracker.util

import com.obletor.callertracker.data.NumberPolicy
import kotlin.jvm.JvmStatic

/**
 * Display-layer number masking (privacy mode). Pure, stateless logic.
 *
 * Masking is applied at the screen edge only; the raw number passed in is
 * never modified.
 */
object PhoneDisplay {

    /** Trailing digits that stay visible when a number is masked. */
    const val VISIBLE_TAIL = 4

    private const val MASK_CHAR = 'X'

    /** True when [policy] asks to mask. */
    @JvmStatic
    fun isMasked(policy: String?): Boolean = NumberPolicy.isMasked(policy)

    /**
     * Number as it should APPEAR in listings for the given [policy].
     * Unmasked policy → the real number ([Phone.pretty]).
     * Masked policy → the pre-computed [phoneMasked]. If [phoneMasked] is absent
     * or blank, fall back to computing the mask locally so the screen
     * degrades safely rather than showing raw digits.
     */
    @JvmStatic
    fun forList(phone: String?, phoneMasked: String?, policy: String?): String {
        return if (!isMasked(policy)) {
            Phone.pretty(phone)
        } else {
            // A blank pre-computed mask also falls back, so the display never shows an empty
            // string while a real number exists.
            phoneMasked?.trim()?.takeIf { it.isNotEmpty() } ?: mask(phone)
        }
    }

    /**
     * Number to use when PLACING a call. Always the real number — privacy mode
     * masks the display only; the dial action must still reach the number.
     */
    @JvmStatic
    fun forDial(phone: String?): String = phone?.trim().orEmpty()

    /**
     * Local mask of a phone for display: keep the trailing [VISIBLE_TAIL] digits,
     * replace the rest with [MASK_CHAR]. NOT reversible. Masks the last-10
     * comparison key.
     */
    @JvmStatic
    fun mask(phone: String?): String {
        // The key drops any country code, so a masked number shows at most 10 characters.
        val d = Phone.last10(phone)
        if (d.isEmpty()) return ""
        // Up to four digits are fully hidden, so "123" becomes "XXX" and nothing stays readable.
        if (d.length <= VISIBLE_TAIL) return MASK_CHAR.toString().repeat(d.length)
        // For example "9876543210" gives "XXXXXX3210".
        return MASK_CHAR.toString().repeat(d.length - VISIBLE_TAIL) + d.substring(d.length - VISIBLE_TAIL)
    }
}
