/*
 * Turns a list of typed field descriptions (text, number, date, choice) into input widgets and
 * keeps what is entered as raw strings per field key, then returns them coerced, as JSON or as a
 * Bundle. bind rebuilds every widget from the list and reads the current raw values into them, so
 * values set by prefill or restoreState before bind appear once bind runs. User edits reach raw
 * through text watchers and chip listeners. Programmatic writes are wrapped in withoutCallbacks so
 * those listeners ignore them. Dates are stored as ISO strings, picked outside this class through
 * onPickDate and returned through setDate, and a city entry can fill the state field.
 */
package com.obletor.callertracker.ui.disposition

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.color.MaterialColors
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.obletor.callertracker.R
import com.obletor.callertracker.data.remote.TypedFieldDto
import com.obletor.callertracker.data.remote.V2Mappers
import com.squareup.moshi.Moshi
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date
import java.util.LinkedHashMap
import java.util.TimeZone

class TypedFieldsForm(
    private val section: View,
    private val container: ViewGroup,
    private val inflater: LayoutInflater,
    private val styleChip: (Chip) -> Unit,
    private val onPickDate: (key: String, currentEpochDay: Long?) -> Unit,
    private val promotedKey: String? = null,
    private val promotedContainer: ViewGroup? = null,
    private val decorateChoice: ((key: String, chip: Chip, value: String) -> Unit)? = null,
) {

    private var fields: List<TypedFieldDto> = emptyList()

    /**
     * Field key to entered text, untrimmed from typing; it outlives rebinds, so values survive
     * bind being called again with new fields.
     */
    private val raw = LinkedHashMap<String, String>()

    private val slots = LinkedHashMap<String, Slot>()

    /**
     * True only while the state value came from autoState, which lets a later city change replace
     * it but never a state the user typed or prefilled.
     */
    private var stateAutoFilled = false

    private var enabled = true

    val rendered: List<TypedFieldDto>
        get() = fields

    val isShown: Boolean get() = fields.isNotEmpty()

    fun bind(next: List<TypedFieldDto>) {
        val usable = next.filter { it.hasKey }
        fields = usable
        container.removeAllViews()
        promotedContainer?.removeAllViews()
        slots.clear()

        if (usable.isNotEmpty()) {
            // Drops values for keys no longer present, but only when the new list is non-empty, so
            // binding an empty list keeps earlier values.
            raw.keys.retainAll(usable.mapNotNull { it.key?.trim() }.toSet())
        }

        var visibleInContainer = 0
        var visiblePromoted = false
        for (field in usable) {
            val key = field.key!!.trim()
            val type = TypedFieldValues.typeOf(field)
            val promote = promotedContainer != null && key == promotedKey
            val slot = if (type == "choice") {
                // A promoted choice is inflated against promotedContainer so buildChoice's bold
                // header applies; a promoted text field is built normally and only added there.
                buildChoice(field, key, if (promote) promotedContainer!! else container)
            } else {
                buildText(field, key, type)
            }
            slots[key] = slot
            if (promote) {
                promotedContainer!!.addView(slot.root)
                visiblePromoted = true
            } else {
                container.addView(slot.root)
                visibleInContainer++
            }
        }

        // Only fields in the main container count here, so a form whose only field is promoted
        // hides the section while the promoted container stays visible.
        section.visibility = if (visibleInContainer > 0) View.VISIBLE else View.GONE
        container.visibility = if (visibleInContainer > 0) View.VISIBLE else View.GONE
        promotedContainer?.visibility = if (visiblePromoted) View.VISIBLE else View.GONE
        applyEnabled()
    }

    fun prefill(key: String, value: String?) {
        val clean = value?.trim().orEmpty()
        if (clean.isEmpty()) return
        // Never overwrites a non-blank value, so typed or restored input beats a prefill.
        if (raw[key].isNullOrBlank()) {
            raw[key] = clean
            // A prefilled state counts as the caller's choice, so a later city will not replace
            // it.
            if (key == KEY_STATE) stateAutoFilled = false
            val slot = slots[key]
            val shown = if (slot?.type == "date") displayDate(clean) else clean
            slot?.edit?.withoutCallbacks { setText(shown) }
            // Chip children were added in chipValues order, so the list index is the child index;
            // a value outside the choices stays in raw but leaves no chip checked.
            val index = slot?.chipValues?.indexOf(clean) ?: -1
            slot?.chips?.withoutCallbacks { if (index >= 0) check(getChildAt(index).id) else clearCheck() }
            if (key == KEY_CITY) autoState(clean)
        }
    }

    private fun autoState(city: String) {
        val state = IndianStates.stateFor(city) ?: return
        val current = raw[KEY_STATE]
        // Only fill when the state is empty, or already one we filled ourselves
        if (!current.isNullOrBlank() && !stateAutoFilled) return
        raw[KEY_STATE] = state
        stateAutoFilled = true
        slots[KEY_STATE]?.edit?.withoutCallbacks { setText(state) }
    }

    fun setDate(key: String, epochDay: Long) {
        // Epoch day 0 becomes "1970-01-01"; raw is updated even when no slot exists for the key.
        val iso = LocalDate.ofEpochDay(epochDay).toString()
        raw[key] = iso
        val slot = slots[key] ?: return
        // Date slots have no text watcher, so this setText needs no suppression.
        slot.edit?.setText(displayDate(iso))
        slot.input?.error = null
    }

    fun dateEpochDay(key: String): Long? {
        val iso = raw[key] ?: return null
        // Null when the key is absent or its value is not an ISO date.
        return runCatching { LocalDate.parse(iso).toEpochDay() }.getOrNull()
    }

    fun values(): Map<String, Any> =
        TypedFieldValues.coerce(fields, snapshotRaw())

    fun toJson(moshi: Moshi): String? {
        val out = values()
        // Null rather than an empty object when nothing coerced to a value.
        return if (out.isEmpty()) null else V2Mappers.encodeJson(moshi, out)
    }

    fun validate(requiredMessage: String, numberMessage: String): View? {
        clearErrors()
        val raws = snapshotRaw()
        var firstBad: View? = null
        for (key in TypedFieldValues.missing(fields, raws)) {
            val slot = slots[key] ?: continue
            // A number field listed as missing while holding text is taken to have failed to
            // parse, so it gets numberMessage instead of requiredMessage.
            val filledBadly = slot.type == "number" &&
                !raws[key].isNullOrBlank()
            val message = if (filledBadly) numberMessage else requiredMessage
            when {
                slot.input != null -> slot.input.error = message
                slot.errorText != null -> {
                    slot.errorText.text = message
                    slot.errorText.visibility = View.VISIBLE
                }
            }
            // The first offending root follows the order that missing returns the keys in.
            if (firstBad == null) firstBad = slot.root
        }
        return firstBad
    }

    fun clearErrors() {
        for (slot in slots.values) {
            slot.input?.error = null
            slot.errorText?.visibility = View.GONE
        }
    }

    fun clear() {
        raw.clear()
        stateAutoFilled = false
        for (slot in slots.values) {
            // This setText is not wrapped, so each text watcher runs and writes an empty string
            // back into raw for its key.
            slot.edit?.setText("")
            slot.chips?.withoutCallbacks { clearCheck() }
        }
        clearErrors()
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        applyEnabled()
    }

    /**
     * Only raw strings are saved; stateAutoFilled is not.
     */
    fun saveState(): Bundle = Bundle().apply {
        for ((k, v) in snapshotRaw()) putString(k, v)
    }

    fun restoreState(state: Bundle?) {
        if (state == null) return
        // Replaces all values but leaves widgets untouched; they show the restored values on the
        // next bind.
        raw.clear()
        for (k in state.keySet()) state.getString(k)?.let { raw[k] = it }
    }

    private fun buildText(field: TypedFieldDto, key: String, type: String): Slot {
        // Not attached here because bind adds the root to whichever container it chooses.
        val root = inflater.inflate(R.layout.item_typed_field_text, container, false)
        val layout = root.findViewById<TextInputLayout>(R.id.typedFieldLayout)!!
        val input = root.findViewById<TextInputEditText>(R.id.typedFieldInput)!!

        layout.hint = label(field, key)

        when (type) {
            "number" -> {
                input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                input.setText(raw[key].orEmpty())
            }
            "date" -> {
                // No keyboard and no focus, so a tap only opens the picker, which also checks
                // enabled at click time.
                input.inputType = InputType.TYPE_NULL
                input.isFocusable = false
                input.isClickable = true
                input.isCursorVisible = false
                input.setText(raw[key]?.let { displayDate(it) }.orEmpty())
                layout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM)
                layout.setEndIconDrawable(R.drawable.ic_clock)
                layout.setEndIconContentDescription(
                    container.context.getString(R.string.disp_typed_field_pick_date),
                )
                val open = View.OnClickListener {
                    if (enabled) onPickDate(key, dateEpochDay(key))
                }
                input.setOnClickListener(open)
                layout.setEndIconOnClickListener(open)
            }
            else -> {
                input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                input.setText(raw[key].orEmpty())
            }
        }

        if (type != "date") {
            input.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (suppressCallbacks) return
                    raw[key] = s?.toString().orEmpty()
                    layout.error = null
                    // Typing in the city field may fill the state; typing in the state field marks
                    // it as the user's own.
                    if (key == KEY_CITY) autoState(raw[key].orEmpty())
                    else if (key == KEY_STATE) stateAutoFilled = false
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            })
        }

        return Slot(field, key, type, root, layout, input, null, emptyList(), null)
    }

    private fun buildChoice(field: TypedFieldDto, key: String, parent: ViewGroup): Slot {
        val root = inflater.inflate(R.layout.item_typed_field_choice, parent, false)
        val headerLabel = root.findViewById<TextView>(R.id.typedFieldLabel)!!
        val chips = root.findViewById<ChipGroup>(R.id.typedFieldChips)!!
        val error = root.findViewById<TextView>(R.id.typedFieldError)!!

        headerLabel.text = label(field, key)
        if (parent == promotedContainer) {
            headerLabel.setTypeface(headerLabel.typeface, Typeface.BOLD)
            headerLabel.setTextColor(
                MaterialColors.getColor(headerLabel, com.google.android.material.R.attr.colorOnSurface),
            )
        }

        // Choices are trimmed, blanks dropped and duplicates removed; chipIds runs parallel to
        // this list.
        val values = (field.choices ?: emptyList())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        val chipIds = ArrayList<Int>(values.size)

        for (value in values) {
            val chip = inflater.inflate(R.layout.item_chip_choice, chips, false) as Chip
            chip.id = View.generateViewId()
            chip.text = value
            chip.isCheckedIconVisible = true
            styleChip(chip)
            decorateChoice?.invoke(key, chip, value)
            chips.addView(chip)
            chipIds.add(chip.id)
        }

        val selectedValue = raw[key].orEmpty()
        val index = values.indexOf(selectedValue)
        chips.withoutCallbacks {
            if (index >= 0) check(chipIds[index]) else clearCheck()
        }

        chips.setOnCheckedStateChangeListener { _, checkedIds ->
            if (suppressCallbacks) return@setOnCheckedStateChangeListener
            // Only the first checked id is used; unchecking everything removes the key, so the
            // field counts as empty.
            val chosen = checkedIds.firstOrNull()
            val i = if (chosen != null) chipIds.indexOf(chosen) else -1
            if (i >= 0) raw[key] = values[i] else raw.remove(key)
            error.visibility = View.GONE
        }

        return Slot(field, key, "choice", root, null, null, chips, values, error)
    }

    /**
     * Falls back to the key when the label is null or blank.
     */
    private fun label(field: TypedFieldDto, key: String): String =
        field.label?.trim().takeUnless { it.isNullOrEmpty() } ?: key

    private fun displayDate(iso: String): String {
        val date = runCatching { LocalDate.parse(iso) }.getOrElse { return iso }
        // Midnight UTC with a UTC formatter keeps the shown day from shifting with the device time
        // zone.
        val millis = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val locale = container.context.resources.configuration.locales.get(0)
        // The skeleton is reordered to suit the locale; any parse or format failure shows the ISO
        // text unchanged.
        val pattern = DateFormat.getBestDateTimePattern(locale, "EEE d MMM yyyy")
        return runCatching {
            SimpleDateFormat(pattern, locale).apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(millis))
        }.getOrDefault(iso)
    }

    private fun snapshotRaw(): Map<String, String> = LinkedHashMap(raw)

    private fun applyEnabled() {
        for (slot in slots.values) {
            slot.input?.isEnabled = enabled
            slot.edit?.isEnabled = enabled
            slot.chips?.let { group ->
                for (i in 0 until group.childCount) group.getChildAt(i).isEnabled = enabled
            }
        }
    }

    private inline fun ChipGroup.withoutCallbacks(block: ChipGroup.() -> Unit) {
        suppressCallbacks = true
        // The finally block resets the flag even if the block throws, so listeners are not left
        // muted.
        try { block() } finally { suppressCallbacks = false }
    }

    private inline fun TextInputEditText.withoutCallbacks(block: TextInputEditText.() -> Unit) {
        suppressCallbacks = true
        try { block() } finally { suppressCallbacks = false }
    }

    /**
     * Shared by both withoutCallbacks helpers and read by every watcher and chip listener in this
     * form.
     */
    private var suppressCallbacks = false

    /**
     * Text slots fill input and edit; choice slots fill chips, chipValues and errorText; the other
     * kind's fields are null or empty.
     */
    private class Slot(
        val field: TypedFieldDto,
        val key: String,
        val type: String,
        val root: View,
        val input: TextInputLayout?,
        val edit: TextInputEditText?,
        val chips: ChipGroup?,
        val chipValues: List<String>,
        val errorText: TextView?,
    )

    private companion object {
        /**
         * Compared with trimmed field keys, so these names must match the server keys exactly.
         */
        const val KEY_CITY = "city"
        const val KEY_STATE = "state"
    }
}
