package com.obletor.callertracker.quickactions

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import com.obletor.callertracker.data.local.ActivityEntity
import com.obletor.callertracker.data.local.AppDatabase
import com.obletor.callertracker.data.local.LeadEntity
import com.obletor.callertracker.data.remote.ApiClientV2
import com.obletor.callertracker.data.remote.V2Mappers
import com.obletor.callertracker.sync.SyncScheduler
import com.obletor.callertracker.util.Phone
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The card's two quick actions, WhatsApp and SMS, and the timeline entries
 * they leave behind.
 *
 * This object turns a local mobile number into an MSISDN, encodes a message
 * into a `wa.me` URL, checks that WhatsApp is installed before offering it,
 * and writes the activity row that records the contact.
 *
 * It never sends anything itself: it opens a compose screen in another app
 * and stops there.
 */
object QuickActions {

    /** The two WhatsApp package ids checked, consumer first. */
    const val PKG_WHATSAPP = "com.whatsapp"
    const val PKG_WHATSAPP_BUSINESS = "com.whatsapp.w4b"

    /** Every channel an activity can be logged against. */
    enum class Channel(
        /** The activity type the timeline row is recorded with. */
        val activityType: String,
        /** The channel name written into the activity metadata. */
        val wire: String,
    ) {
        /**
         * Both strings end up in stored activity rows, so renaming one changes what new rows
         * record.
         */
        WHATSAPP("whatsapp_opened", "whatsapp"),
        SMS("sms_opened", "sms"),
    }

    /**
     * What a launch came to.
     *
     * Only [Sent] means the other app was started; [NoHandler] covers a null
     * intent and any failure to start one.
     */
    sealed class Launch {
        data object Sent : Launch()
        data object NoHandler : Launch()
    }

    /**
     * The `wa.me` click-to-chat URL for one number.
     *
     * [message] is trimmed and goes into the `text=` parameter; when it is
     * blank the bare link is returned.
     */
    fun waLink(rawPhone: String?, message: String? = null): String {
        val number = msisdn(rawPhone)
        val text = message?.trim().orEmpty()
        return if (text.isEmpty()) {
            "https://wa.me/$number"
        } else {
            "https://wa.me/$number?text=${encode(text)}"
        }
    }

    /**
     * The MSISDN WhatsApp keys a chat on: digits only, country code and all.
     *
     * A ten digit number, or an eleven digit one with a leading zero, gets
     * [DEFAULT_COUNTRY_CODE] in front. Anything else is returned as its
     * digits unchanged.
     */
    fun msisdn(raw: String?): String {
        var digits = Phone.digitsOnly(raw)

        // Returning early keeps a lone country code from being built out of no digits.
        if (digits.isEmpty()) {
            return ""
        }

        // For example "98765 43210" becomes "919876543210", and "098765 43210" drops its zero to
        // give the same. A twelve digit "919876543210" passes through unchanged.
        if (digits.length == 10) {
            digits = DEFAULT_COUNTRY_CODE + digits
        } else if (digits.length == 11 && digits.startsWith("0")) {
            digits = DEFAULT_COUNTRY_CODE + digits.substring(1)
        }
        return digits
    }

    /**
     * Which WhatsApp is present, consumer first, checked without launching anything.
     *
     * Returns null when neither package can be found, or when the check
     * itself fails.
     */
    fun whatsappPackage(context: Context): String? {
        val pm = context.packageManager

        // List order is the preference, so when both are installed the consumer app is always
        // chosen.
        return listOf(PKG_WHATSAPP, PKG_WHATSAPP_BUSINESS).firstOrNull { pkg ->
            isInstalled(pm, pkg)
        }
    }

    /** True when at least one WhatsApp is present to receive the link. */
    fun isWhatsAppInstalled(context: Context): Boolean = whatsappPackage(context) != null

    private fun isInstalled(pm: PackageManager, pkg: String): Boolean = try {
        // From TIRAMISU on, the flags go in as PackageInfoFlags; earlier releases only have the
        // deprecated int overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(pkg, 0)
        }
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    } catch (t: Throwable) {
        // Any other failure of the probe is answered "not installed"
        // rather than a crash.
        Log.w(TAG, "package check failed for $pkg: ${t.javaClass.simpleName}")
        false
    }

    /**
     * The intent that opens one WhatsApp on [rawPhone], or null when no
     * WhatsApp is installed or the number has no digits.
     *
     * Aimed at the detected package so no app picker is shown. The message
     * travels in the link itself.
     */
    fun whatsappIntent(
        context: Context,
        rawPhone: String?,
        message: String? = null,
    ): Intent? {
        val pkg = whatsappPackage(context) ?: return null
        if (msisdn(rawPhone).isEmpty()) {
            return null
        }

        return Intent(Intent.ACTION_VIEW, Uri.parse(waLink(rawPhone, message))).apply {
            setPackage(pkg)
            // Starting an activity from a context that is not an Activity, such as the application
            // context, needs this flag.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * The intent that opens the default messaging app on [rawPhone], or null
     * when the number has no digits.
     *
     * Unaimed, so the phone's default messaging app handles it. A non-blank
     * message is passed as `sms_body`; an app that ignores it shows an empty
     * composer.
     */
    fun smsIntent(rawPhone: String?, message: String? = null): Intent? {
        val digits = Phone.digitsOnly(rawPhone)
        if (digits.isEmpty()) {
            return null
        }

        // The SMS address is the raw digits, with no country code added, unlike the WhatsApp link.
        // SENDTO with "smsto:" narrows the handlers to messaging apps.
        return Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$digits")).apply {
            message?.trim().orEmpty().let { text ->
                if (text.isNotEmpty()) {
                    putExtra("sms_body", text)
                }
            }

            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * True when the device has something to take an SMS, probed with a
     * placeholder number.
     */
    fun canSendSms(context: Context): Boolean {
        // The placeholder has digits, so smsIntent never returns null here; only resolveActivity
        // decides.
        val probe = smsIntent(rawPhone = "0000000000") ?: return false
        return probe.resolveActivity(context.packageManager) != null
    }

    /**
     * Fill a body template and tidy what is left once the blanks go.
     *
     * Placeholders are matched case-insensitively, so a body written
     * `{Name}` still fills. A value missing from the lead leaves a double
     * space behind, which is collapsed, and spaces before punctuation are
     * removed.
     */
    fun render(
        template: String,
        lead: LeadEntity?,
        agentName: String? = null,
    ): String {
        val name = lead?.name?.trim().orEmpty()

        val values = mapOf(
            "name" to name,
            "first_name" to name.substringBefore(' ').trim(),
            "phone" to Phone.pretty(lead?.phone),
            "campaign" to lead?.campaign?.trim().orEmpty(),
            "city" to lead?.city?.trim().orEmpty(),
            "agent" to agentName?.trim().orEmpty(),
        )

        var body = template

        // The keys are replaced one after another, so a lead value that itself contains a
        // placeholder can be filled by a later key.
        values.forEach { (key, value) ->
            body = body.replace("{$key}", value, ignoreCase = true)
        }

        // For example "Hi {name} {city}!" with an empty city gives "Hi Asha !" and then "Hi
        // Asha!". Only spaces and tabs are collapsed, so line breaks in the template survive.
        return body
            .replace(Regex("[ \\t]{2,}"), " ")
            .replace(Regex(" +([,.!?])"), "$1")
            .trim()
    }

    /**
     * Write the activity row and ask for a sync.
     *
     * A failed insert is logged and no sync is requested.
     */
    suspend fun log(
        context: Context,
        channel: Channel,
        leadId: Long,
        phone: String?,
        message: String? = null,
        templateId: Long? = null,
        templateLabel: String? = null,
    ) {
        // Holding only the application context keeps a queued logAsync from retaining the calling
        // Activity.
        val app = context.applicationContext

        // A linked map keeps the JSON keys in insertion order.
        val meta = linkedMapOf<String, Any>(
            "channel" to channel.wire,
            "phone" to Phone.last10(phone),
        )

        message?.trim()?.takeIf { it.isNotEmpty() }?.let { meta["message"] = it }
        templateId?.let { meta["template_id"] = it }
        // The label is kept untrimmed; only a blank one is dropped.
        templateLabel?.takeIf { it.isNotBlank() }?.let { meta["template_label"] = it }

        val row = ActivityEntity(
            uuid = UUID.randomUUID().toString(),
            type = channel.activityType,
            leadId = leadId,
            occurredAt = System.currentTimeMillis(),
            metaJson = V2Mappers.encodeJson(ApiClientV2.moshi, meta),
        )

        // The row has to be stored before the sync runs, or the sync would find nothing new.
        try {
            AppDatabase.get(app).activityDao().insert(row)
        } catch (t: Throwable) {
            // Failing to record the activity is logged, not thrown.
            Log.w(TAG, "activity not recorded: ${t.javaClass.simpleName}: ${t.message}")

            // Without a queued row there is nothing to sync.
            return
        }

        SyncScheduler.syncNow(app)
    }

    /**
     * A fire-and-forget [log] for callers that are not suspending.
     *
     * The work runs on [recorder], so it is not tied to the calling screen,
     * and its [SupervisorJob] keeps one failure from cancelling the others.
     */
    @JvmStatic
    fun logAsync(
        context: Context,
        channel: Channel,
        leadId: Long,
        phone: String?,
        message: String? = null,
        templateId: Long? = null,
        templateLabel: String? = null,
    ) {
        val app = context.applicationContext

        recorder.launch {
            log(app, channel, leadId, phone, message, templateId, templateLabel)
        }
    }

    /**
     * Launch [intent] and report whether it started.
     *
     * A null intent, an [ActivityNotFoundException] or any other failure all
     * answer [Launch.NoHandler], so the caller can keep the agent on the card.
     */
    fun start(context: Context, intent: Intent?): Launch {
        if (intent == null) {
            return Launch.NoHandler
        }

        // Sent means only that startActivity returned; it says nothing about whether a message was
        // later sent.
        return try {
            context.startActivity(intent)
            Launch.Sent
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "nothing handles ${intent.action} for ${intent.`package`}")
            Launch.NoHandler
        } catch (t: Throwable) {
            // Any other launch failure is one broken button, not a crash.
            Log.w(TAG, "launch failed: ${t.javaClass.simpleName}: ${t.message}")
            Launch.NoHandler
        }
    }

    /** Percent-encodes like `encodeURIComponent`: spaces as `%20`, `*` escaped, `~` kept. */
    private fun encode(value: String): String {
        // URLEncoder writes a space as "+", which is swapped for "%20"; a literal "+" is already
        // "%2B" by then, so only spaces change. For example "Hi *Ravi* ~" becomes "Hi+*Ravi*+%7E"
        // and then "Hi%20%2ARavi%2A%20~".
        return URLEncoder.encode(value, "UTF-8")
            .replace("+", "%20")
            .replace("*", "%2A")
            .replace("%7E", "~")
    }

    private const val TAG = "QuickActions"

    /** The country code put in front of a local ten digit number. */
    private const val DEFAULT_COUNTRY_CODE = "91"

    /**
     * This scope is never cancelled, so queued log calls outlive the screen that started them. IO
     * suits the database insert.
     */
    private val recorder = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
