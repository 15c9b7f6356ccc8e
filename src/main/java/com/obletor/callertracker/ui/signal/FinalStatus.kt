/*
 * Turns a free-text final status into a display label and a colour tone, then paints that tone
 * onto a read-only TextView badge or a selectable Chip. Both bind and tint go through styleOf, and
 * backgroundRes and textColorRes turn its tone into colour resources. Null or blank input gives no
 * style: bind then hides the view, and tint leaves the chip unchanged.
 */
package com.obletor.callertracker.ui.signal

import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.chip.Chip
import com.obletor.callertracker.R
import java.util.Locale

object FinalStatus {

    const val FIELD_KEY = "final_status"

    /**
     * Each choice matches a known word in styleOf, so every chip built from this list gets its own
     * tone instead of OTHER.
     */
    val CHOICES: List<String> = listOf("Hot", "Warm", "Cold", "Pending", "Closed")

    private const val MAX_LABEL = 24

    enum class Tone { HOT, WARM, COLD, PENDING, CLOSED, OTHER }

    data class Style(val label: String, val tone: Tone)

    /**
     * Known words match regardless of case and map to a fixed capitalised label, so " hOT "
     * becomes Style("Hot", HOT). Any other text keeps its trimmed form, cut to MAX_LABEL
     * characters, with tone OTHER.
     */
    fun styleOf(raw: String?): Style? {
        val label = raw?.trim().orEmpty()
        if (label.isEmpty()) return null
        /**
         * Locale.ROOT keeps the lowercasing independent of the device language, so matching gives
         * the same result on every locale.
         */
        return when (label.lowercase(Locale.ROOT)) {
            "closed" -> Style("Closed", Tone.CLOSED)
            "pending" -> Style("Pending", Tone.PENDING)
            "hot" -> Style("Hot", Tone.HOT)
            "cold" -> Style("Cold", Tone.COLD)
            "warm" -> Style("Warm", Tone.WARM)
            else -> Style(label.take(MAX_LABEL), Tone.OTHER)
        }
    }

    fun chipText(style: Style): String = "Final: ${style.label}"

    fun backgroundRes(tone: Tone): Int = when (tone) {
        Tone.HOT -> R.color.final_status_hot
        Tone.WARM -> R.color.final_status_warm
        Tone.COLD -> R.color.final_status_cold
        Tone.PENDING -> R.color.final_status_pending
        Tone.CLOSED -> R.color.final_status_closed
        // OTHER has no colour of its own and reuses the pending background.
        Tone.OTHER -> R.color.final_status_pending
    }

    /**
     * Only WARM gets a separate text colour; every other tone uses the on_dark colour.
     */
    fun textColorRes(tone: Tone): Int = when (tone) {
        Tone.WARM -> R.color.final_status_on_warm
        else -> R.color.final_status_on_dark
    }

    fun bind(view: TextView, raw: String?) {
        val style = styleOf(raw)
        if (style == null) {
            view.visibility = View.GONE
            return
        }
        val ctx = view.context
        view.text = chipText(style)
        view.contentDescription = ctx.getString(R.string.final_status_cd, style.label)
        view.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(ctx, backgroundRes(style.tone))
        )
        view.setTextColor(ContextCompat.getColor(ctx, textColorRes(style.tone)))
        view.visibility = View.VISIBLE
    }

    fun tint(chip: Chip, choice: String) {
        val style = styleOf(choice) ?: return
        val ctx = chip.context
        val bg = ContextCompat.getColor(ctx, backgroundRes(style.tone))
        val fg = ContextCompat.getColor(ctx, textColorRes(style.tone))
        // ColorStateList uses the first state set that matches, so the checked entry must come
        // before the empty set, which matches every state. Checked chips are filled with the tone
        // colour, and unchecked ones are transparent with tone-coloured text and stroke.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        chip.chipBackgroundColor = ColorStateList(
            states,
            intArrayOf(bg, ContextCompat.getColor(ctx, android.R.color.transparent)),
        )
        chip.chipStrokeColor = ColorStateList.valueOf(bg)
        // Multiplying by density turns a 2 dp stroke into pixels.
        chip.chipStrokeWidth = ctx.resources.displayMetrics.density * 2f
        chip.setTextColor(ColorStateList(states, intArrayOf(fg, bg)))
        chip.checkedIconTint = ColorStateList.valueOf(fg)
    }
}
