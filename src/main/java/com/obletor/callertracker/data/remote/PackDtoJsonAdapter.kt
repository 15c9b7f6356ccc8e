/*
 * Converts between JSON objects and PackDto values using Moshi, mapping snake_case keys such as
 * outcome_reasons to the Kotlin properties. The constructor gets one child adapter per distinct
 * property type from the Moshi instance, and fromJson and toJson hand each field to them. While
 * reading, fromJson records in a bit mask which of the nine keys appeared. It uses that mask to
 * choose between the plain constructor and a defaults-aware constructor found by reflection, which
 * is cached in constructorRef across calls.
 */
package com.obletor.callertracker.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class PackDtoJsonAdapter: JsonAdapter<PackDto> {
  /**
   * selectName returns the position of a key in this list, so this order must match the numbered
   * branches in fromJson: code is 0 and outcome_reasons_by_campaign is 8.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "name", "version",
      "terminology", "outcome_reasons", "quick_picks", "typed_fields", "conversion",
      "outcome_reasons_by_campaign")

  /**
   * Reused for both code and name, since both are nullable strings.
   */
  private val nullableStringAdapter: JsonAdapter<String?>

  private val nullableIntAdapter: JsonAdapter<Int?>

  private val nullableMapOfStringNullableStringAdapter:
      JsonAdapter<Map<String, String>?>

  private val nullableMapOfStringNullableListOfOutcomeReasonDtoAdapter:
      JsonAdapter<Map<String, List<OutcomeReasonDto>>?>

  private val nullableListOfQuickPickDtoAdapter: JsonAdapter<List<QuickPickDto>?>

  private val nullableListOfTypedFieldDtoAdapter: JsonAdapter<List<TypedFieldDto>?>

  private val nullableConversionDtoAdapter: JsonAdapter<ConversionDto?>

  private val nullableMapOfStringNullableMapOfStringNullableListOfOutcomeReasonDtoAdapter:
      JsonAdapter<Map<String, Map<String, List<OutcomeReasonDto>>>?>

  @Volatile
  private var constructorRef: Constructor<PackDto>? = null

  public constructor(moshi: Moshi) {
    this.nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "code")
    // The boxed Integer type lets a JSON null for version read as null instead of failing.
    this.nullableIntAdapter = moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "version")
    this.nullableMapOfStringNullableStringAdapter =
        moshi.adapter<Map<String, String>?>(Types.newParameterizedType(Map::class.java,
        String::class.java, String::class.java), emptySet(), "terminologyRaw")
    this.nullableMapOfStringNullableListOfOutcomeReasonDtoAdapter =
        moshi.adapter<Map<String, List<OutcomeReasonDto>>?>(Types.newParameterizedType(Map::class.java,
        String::class.java, Types.newParameterizedType(List::class.java,
        OutcomeReasonDto::class.java)), emptySet(), "outcomeReasonsRaw")
    this.nullableListOfQuickPickDtoAdapter =
        moshi.adapter<List<QuickPickDto>?>(Types.newParameterizedType(List::class.java,
        QuickPickDto::class.java), emptySet(), "quickPicks")
    this.nullableListOfTypedFieldDtoAdapter =
        moshi.adapter<List<TypedFieldDto>?>(Types.newParameterizedType(List::class.java,
        TypedFieldDto::class.java), emptySet(), "typedFields")
    this.nullableConversionDtoAdapter = moshi.adapter<ConversionDto?>(ConversionDto::class.java,
        emptySet(), "conversion")
    this.nullableMapOfStringNullableMapOfStringNullableListOfOutcomeReasonDtoAdapter =
        moshi.adapter<Map<String, Map<String, List<OutcomeReasonDto>>>?>(Types.newParameterizedType(Map::class.java,
        String::class.java, Types.newParameterizedType(Map::class.java, String::class.java,
        Types.newParameterizedType(List::class.java, OutcomeReasonDto::class.java))), emptySet(),
        "outcomeReasonsByCampaignRaw")
  }

  override fun fromJson(reader: JsonReader): PackDto {
    var code: String? = null
    var name: String? = null
    var version: Int? = null
    var terminologyRaw: Map<String, String>? = null
    var outcomeReasonsRaw: Map<String, List<OutcomeReasonDto>>? = null
    var quickPicks: List<QuickPickDto>? = null
    var typedFields: List<TypedFieldDto>? = null
    var conversion: ConversionDto? = null
    var outcomeReasonsByCampaignRaw: Map<String, Map<String, List<OutcomeReasonDto>>>? = null
    // Starts with all 32 bits set, and each key that is read clears the bit at its index, so a set
    // bit means the property was absent and should take its default. An explicit JSON null still
    // clears the bit, so it yields null rather than the default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        0 -> {
          code = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          name = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          version = this.nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          terminologyRaw = this.nullableMapOfStringNullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          outcomeReasonsRaw =
              this.nullableMapOfStringNullableListOfOutcomeReasonDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          quickPicks = this.nullableListOfQuickPickDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          typedFields = this.nullableListOfTypedFieldDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          conversion = this.nullableConversionDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          outcomeReasonsByCampaignRaw =
              this.nullableMapOfStringNullableMapOfStringNullableListOfOutcomeReasonDtoAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Bits 0 to 8 are all cleared, leaving 0xfffffe00, only when all nine keys were present; then
    // the ordinary constructor can be called directly. Example: a body with only code and version
    // leaves mask0 at 0xfffffffa, so control goes to the reflective path.
    if (mask0 == 0xfffffe00.toInt()) {
      return PackDto(
        code = code,
        name = name,
        version = version,
        terminologyRaw = terminologyRaw,
        outcomeReasonsRaw = outcomeReasonsRaw,
        quickPicks = quickPicks,
        typedFields = typedFields,
        conversion = conversion,
        outcomeReasonsByCampaignRaw = outcomeReasonsByCampaignRaw
      )
    } else {
      // The signature lists the twelve declared parameters, then the int mask and a marker
      // argument. For each bit still set, that constructor uses the declared default and ignores
      // the value passed.
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          PackDto::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          Int::class.javaObjectType, Map::class.java, Map::class.java, List::class.java,
          List::class.java, ConversionDto::class.java, Map::class.java, Map::class.java,
          Map::class.java, Map::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The three nulls after outcomeReasonsByCampaignRaw fill the remaining Map parameters, which
      // have no JSON key. Their bits 9 to 11 are never cleared, so their defaults always apply.
      // The final null is the marker argument.
      return localConstructor.newInstance(
          code,
          name,
          version,
          terminologyRaw,
          outcomeReasonsRaw,
          quickPicks,
          typedFields,
          conversion,
          outcomeReasonsByCampaignRaw,
          null,
          null,
          null,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: PackDto?) {
    // Null input is rejected here; callers that need to write null must wrap the adapter with
    // nullSafe().
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All nine keys are written in the same order as options, even when a value is null. Whether a
    // null entry actually appears depends on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("code")
    this.nullableStringAdapter.toJson(writer, value.code)
    writer.name("name")
    this.nullableStringAdapter.toJson(writer, value.name)
    writer.name("version")
    this.nullableIntAdapter.toJson(writer, value.version)
    writer.name("terminology")
    this.nullableMapOfStringNullableStringAdapter.toJson(writer, value.terminologyRaw)
    writer.name("outcome_reasons")
    this.nullableMapOfStringNullableListOfOutcomeReasonDtoAdapter.toJson(writer,
        value.outcomeReasonsRaw)
    writer.name("quick_picks")
    this.nullableListOfQuickPickDtoAdapter.toJson(writer, value.quickPicks)
    writer.name("typed_fields")
    this.nullableListOfTypedFieldDtoAdapter.toJson(writer, value.typedFields)
    writer.name("conversion")
    this.nullableConversionDtoAdapter.toJson(writer, value.conversion)
    writer.name("outcome_reasons_by_campaign")
    this.nullableMapOfStringNullableMapOfStringNullableListOfOutcomeReasonDtoAdapter.toJson(writer,
        value.outcomeReasonsByCampaignRaw)
    writer.endObject()
  }

  /**
   * The capacity 29 is the exact length of GeneratedJsonAdapter(PackDto): 21 + 7 + 1 characters.
   */
  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("PackDto").append(')') }
}
