package ly.img.android.serializer._3.type

import ly.img.android.pesdk.backend.model.config.SemVersion
import ly.img.android.serializer._3._0._0.PESDKFile

/**
 * Builds the file model from the map that [IMGLYJsonReader] parsed.
 *
 * A JSON key is the name of the property read from it. A key that is missing where the property
 * has no default, or a value of the wrong kind, makes the input no proper file: that throws an
 * [IllegalArgumentException] naming the key.
 */
object FileMapper {
    /**
     * The map is expected in the form IMGLYJsonReader gives it, with JSON nulls already left out.
     */
    @JvmStatic
    fun readFrom(map: Map<String, Any>): PESDKFile = PESDKFile(map)
}

internal typealias JsonMap = Map<String, Any>

internal inline fun <reified T> JsonMap.value(key: String): T {
    // An absent key and a key holding null are both reported as missing.
    val value = this[key] ?: throw IllegalArgumentException("The key \"$key\" is missing")
    // For Map<*, *> and List<*>, the type check covers only the container, not its elements.
    return value as? T ?: throw IllegalArgumentException("The key \"$key\" holds no ${T::class.simpleName}")
}

/** The value of [key] read by [read], or null where the key is missing. */
internal inline fun <T> JsonMap.optional(key: String, read: JsonMap.(String) -> T): T? =
        if (containsKey(key)) read(key) else null

internal fun JsonMap.string(key: String): String = value(key)

/**
 * Any Number is accepted, because JSON integers parse as Integer or Long. For example, "rotation":
 * 0 reads as 0.0.
 */
internal fun JsonMap.double(key: String) = value<Number>(key).toDouble()

internal fun JsonMap.float(key: String) = value<Number>(key).toFloat()

/**
 * toLong truncates, so 1.9 becomes 1.
 */
internal fun JsonMap.long(key: String) = value<Number>(key).toLong()

internal fun JsonMap.int(key: String) = value<Number>(key).toInt()

/** A flag is false where the file leaves it out. */
internal fun JsonMap.flag(key: String): Boolean = optional(key) { value<Boolean>(it) } ?: false

/**
 * The cast is unchecked and does not verify that the keys are strings. toMap in IMGLYJsonReader
 * only ever puts String keys.
 */
@Suppress("UNCHECKED_CAST")
internal fun JsonMap.obj(key: String): JsonMap = value<Map<*, *>>(key) as JsonMap

/** The objects of the list under [key], each read by [read]; those it reads as null are passed over. */
@Suppress("UNCHECKED_CAST")
internal fun <T : Any> JsonMap.list(key: String, read: (JsonMap) -> T?): List<T> = value<List<*>>(key).mapNotNull {
    // An element that is not an object throws, but read may still return null to skip it.
    read(it as? Map<String, Any> ?: throw IllegalArgumentException("The list \"$key\" holds no object"))
}

/**
 * A polymorphic value, `{"type": T, "options": {...}}`, read by the reader that [types] holds
 * for T; null for a type it doesn't hold.
 */
internal fun <T> JsonMap.choice(types: Map<String, (JsonMap) -> T>): T? = types[string("type")]?.invoke(this)

/** An enum constant whose name is the value in any case, such as `"ios"` for `IOS`. */
internal inline fun <reified E : Enum<E>> JsonMap.enum(key: String): E = string(key).let { name ->
    enumValues<E>().firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: throw IllegalArgumentException("The key \"$key\" holds an unknown value \"$name\"")
}

/** A version such as `"3.5.0"`. */
internal fun JsonMap.semVersion(key: String): SemVersion {
    // "3.5.0" gives 3, 5 and 0, while "3.5" or "3.x.0" fail the check below.
    val parts = string(key).split('.').map { it.toIntOrNull() }
    require(parts.size == 3 && null !in parts) { "The key \"$key\" holds no version" }
    return SemVersion(parts[0]!!, parts[1]!!, parts[2]!!)
}
