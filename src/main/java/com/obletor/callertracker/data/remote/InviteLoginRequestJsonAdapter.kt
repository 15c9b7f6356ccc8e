/*
 * Converts InviteLoginRequest to and from a JSON object. fromJson reads keys in any order into
 * local variables and skips unknown keys. Required keys fail when they are null or absent. mask0
 * tracks which optional keys appeared, and it decides between the plain constructor and a defaults
 * constructor that is looked up by reflection and cached in constructorRef after first use. toJson
 * writes all five keys in a fixed order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class InviteLoginRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<InviteLoginRequest>() {
    /**
     * selectName returns a position in this list, so the when branches below must keep the same
     * order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("invite_token", "device_id",
        "device_model", "app_version", "fcm_token")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "inviteToken")

    /**
     * Covers the three optional fields, so an explicit JSON null is accepted there instead of
     * rejected.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "deviceModel")

    @Volatile
    private var constructorRef: Constructor<InviteLoginRequest>? = null

    override fun toString(): String = buildString(40) {
            append("GeneratedJsonAdapter(").append("InviteLoginRequest").append(')') }

    override fun fromJson(reader: JsonReader): InviteLoginRequest {
        var inviteToken: String? = null
        var deviceId: String? = null
        var deviceModel: String? = null
        var appVersion: String? = null
        var fcmToken: String? = null
        // All bits start set, and each optional key read clears its own bit (0x04, 0x08 or 0x10).
        // A bit still set afterwards tells the synthetic constructor to use that parameter's
        // default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit null for a required key throws here; a key that never appears is
                    // caught after the loop by missingProperty.
                    inviteToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("inviteToken",
                         "invite_token", reader)
                }
                1 -> {
                    deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId",
                         "device_id", reader)
                }
                2 -> {
                    deviceModel = nullableStringAdapter.fromJson(reader)
                    // $mask 0x04 = 4
                    mask0 = mask0 and 0x04.inv()
                }
                3 -> {
                    appVersion = nullableStringAdapter.fromJson(reader)
                    // $mask 0x08 = 8
                    mask0 = mask0 and 0x08.inv()
                }
                4 -> {
                    fcmToken = nullableStringAdapter.fromJson(reader)
                    // $mask 0x10 = 16
                    mask0 = mask0 and 0x10.inv()
                }
            }
        }
        reader.endObject()
        // 0xffffffe3 is -1 with 0x1C cleared, reached only when device_model, app_version and
        // fcm_token were all present, even if their values were null.
        @Suppress("UNCHECKED_CAST")
        return if (mask0 == 0xffffffe3.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            InviteLoginRequest(
                inviteToken = inviteToken ?: throw Util.missingProperty("inviteToken", "invite_token", reader),
                deviceId = deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
                deviceModel = deviceModel,
                appVersion = appVersion,
                fcmToken = fcmToken
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructorRef = this.constructorRef ?:
            InviteLoginRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also<Constructor<InviteLoginRequest>> { this.constructorRef = it }
            // Example: a body with only invite_token, device_id and fcm_token leaves mask0 at
            // 0xffffffef, so this branch runs and deviceModel and appVersion take their null
            // defaults.
            val inviteToken0 = inviteToken ?: throw Util.missingProperty("inviteToken", "invite_token", reader)
            val deviceId0 = deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader)
            localConstructorRef.newInstance(inviteToken0, deviceId0, deviceModel, appVersion, fcmToken,
                mask0, /*DefaultConstructorMarker*/ null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: InviteLoginRequest?) {
        // A null request is rejected instead of written as JSON null; wrapping this adapter with
        // nullSafe handles that case.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("invite_token")
        stringAdapter.toJson(writer, value_.inviteToken)
        writer.name("device_id")
        stringAdapter.toJson(writer, value_.deviceId)
        writer.name("device_model")
        nullableStringAdapter.toJson(writer, value_.deviceModel)
        writer.name("app_version")
        nullableStringAdapter.toJson(writer, value_.appVersion)
        writer.name("fcm_token")
        nullableStringAdapter.toJson(writer, value_.fcmToken)
        writer.endObject()
    }
}
