/*
 * Converts the login response between JSON and LoginV2Response with Moshi. fromJson reads each
 * known key through a per-type delegate adapter and records which optional keys appeared in a bit
 * mask. It then picks a construction path: the normal constructor if every optional key was
 * present, otherwise Kotlin's synthetic defaults constructor, found by reflection, cached, and
 * passed the mask. toJson writes all ten fields in a fixed order.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LoginV2ResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<LoginV2Response>() {
    /**
     * Index order here must match the branches in fromJson's when. selectName returns the position
     * of the matched key, or -1 for an unknown key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "token", "user",
        "config", "config_etag", "fcm", "wipe", "server_time", "config_version", "error")

    /**
     * The name passed to moshi.adapter is used only to label errors. The string adapter is shared
     * by token, config_etag, server_time and error.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "ok")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "token")

    private val nullableUserDtoAdapter: JsonAdapter<UserDto?> =
        moshi.adapter(UserDto::class.java, emptySet(), "user")

    private val nullableServerConfigDtoAdapter: JsonAdapter<ServerConfigDto?> =
        moshi.adapter(ServerConfigDto::class.java, emptySet(), "config")

    private val nullableFcmRegistrationDtoAdapter: JsonAdapter<FcmRegistrationDto?> =
        moshi.adapter(FcmRegistrationDto::class.java, emptySet(), "fcm")

    private val nullableWipeDtoAdapter: JsonAdapter<WipeDto?> =
        moshi.adapter(WipeDto::class.java, emptySet(), "wipe")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "configVersion")

    /**
     * Caches the reflective constructor after the first lookup. If two threads race, both do the
     * lookup and one result is kept, which is harmless.
     */
    @Volatile
    private var constructorRef: Constructor<LoginV2Response>? = null

    /**
     * A JSON null or a missing key for ok fails. Every other key may be absent or null. If a key
     * appears twice, the later value wins.
     */
    override fun fromJson(reader: JsonReader): LoginV2Response {
        var ok: Boolean? = null
        var token: String? = null
        var user: UserDto? = null
        var config: ServerConfigDto? = null
        var configEtag: String? = null
        var fcm: FcmRegistrationDto? = null
        var wipe: WipeDto? = null
        var serverTime: String? = null
        var configVersion: Int? = null
        var error: String? = null
        // Starts with all bits set. Bit n is cleared when optional parameter n is read, and bit 0
        // (ok) is never cleared. An explicit JSON null also clears the bit, so that parameter gets
        // null rather than its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    ok = booleanAdapter.fromJson(reader)
                    // Catches a JSON null for the required ok field. A missing ok key is caught
                    // later, by missingProperty.
                    if (ok == null) {
                        throw Util.unexpectedNull("ok", "ok", reader)
                    }
                }
                1 -> {
                    token = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    user = nullableUserDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    config = nullableServerConfigDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    configEtag = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    fcm = nullableFcmRegistrationDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    wipe = nullableWipeDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    serverTime = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    configVersion = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    error = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                -1 -> {
                    // Unknown keys are consumed and dropped, so extra server fields do not break
                    // parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Bits 1 to 9 cleared gives 0xfffffc01. Example: a body with only ok and token leaves mask
        // 0xfffffffd, which fails this test. The defaults constructor then fills parameters 2 to
        // 9, whose bits are still set, with their defaults.
        if (mask0 == 0xfffffc01.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return LoginV2Response(
                ok = ok ?: throw Util.missingProperty("ok", "ok", reader),
                token = token,
                user = user,
                config = config,
                configEtag = configEtag,
                fcm = fcm,
                wipe = wipe,
                serverTime = serverTime,
                configVersion = configVersion,
                error = error,
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor = this.constructorRef ?:
                LoginV2Response::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                    String::class.java, UserDto::class.java, ServerConfigDto::class.java,
                    String::class.java, FcmRegistrationDto::class.java, WipeDto::class.java,
                    String::class.java, Int::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
                        it }
            // Twelve slots: the ten fields, then the mask that tells the synthetic constructor
            // which defaults to apply, then its marker argument, which must be null.
            val arguments = arrayOfNulls<Any?>(12)
            arguments[0] = ok ?: throw Util.missingProperty("ok", "ok", reader)
            arguments[1] = token
            arguments[2] = user
            arguments[3] = config
            arguments[4] = configEtag
            arguments[5] = fcm
            arguments[6] = wipe
            arguments[7] = serverTime
            arguments[8] = configVersion
            arguments[9] = error
            arguments[10] = mask0
            arguments[11] = null
            return localConstructor.newInstance(*arguments)
        }
    }

    /**
     * Throws on a null value instead of writing JSON null; wrapping with nullSafe() handles that.
     */
    override fun toJson(writer: JsonWriter, value: LoginV2Response?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value.ok)
        writer.name("token")
        // Null fields go to the delegate as null. Whether the key then appears in the output
        // depends on the writer's serialize-nulls setting.
        nullableStringAdapter.toJson(writer, value.token)
        writer.name("user")
        nullableUserDtoAdapter.toJson(writer, value.user)
        writer.name("config")
        nullableServerConfigDtoAdapter.toJson(writer, value.config)
        writer.name("config_etag")
        nullableStringAdapter.toJson(writer, value.configEtag)
        writer.name("fcm")
        nullableFcmRegistrationDtoAdapter.toJson(writer, value.fcm)
        writer.name("wipe")
        nullableWipeDtoAdapter.toJson(writer, value.wipe)
        writer.name("server_time")
        nullableStringAdapter.toJson(writer, value.serverTime)
        writer.name("config_version")
        nullableIntAdapter.toJson(writer, value.configVersion)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value.error)
        writer.endObject()
    }

    /**
     * The name is built from fixed strings, so it holds no field values.
     */
    override fun toString(): String = "GeneratedJsonAdapter(" + "LoginV2Response" + ")"
}
