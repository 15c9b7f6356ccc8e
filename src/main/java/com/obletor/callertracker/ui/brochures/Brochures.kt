package com.obletor.callertracker.ui.brochures

import com.obletor.callertracker.data.local.NoteTemplateEntity

/**
 * Brochure templates are ordinary [NoteTemplateEntity] rows whose body
 * references the brochure folder. This object is the single place that
 * distinguishes them and gives their display title.
 */
internal object Brochures {
    /** Bodies referencing the brochure folder are brochure templates. */
    const val PATH = "/files/brochures/"

    /** Label prefix; stripped for display. */
    private const val TITLE_PREFIX = "WhatsApp · "

    /**
     * Case-sensitive substring match anywhere in the body. The label is not consulted, so a
     * template with the brochure prefix but no path is not a brochure.
     */
    fun isBrochure(t: NoteTemplateEntity): Boolean = t.body.contains(PATH)

    /** The label without the prefix, or the full label if nothing else remains. */
    fun title(t: NoteTemplateEntity): String =
        t.label.removePrefix(TITLE_PREFIX).trim().ifEmpty { t.label }
}
