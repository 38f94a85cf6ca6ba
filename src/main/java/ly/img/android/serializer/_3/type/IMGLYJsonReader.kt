package ly.img.android.serializer._3.type

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.Reader
import java.util.zip.DataFormatException
import java.util.zip.Inflater

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parses the JSON of a saved file into maps, lists, strings, numbers and booleans; JSON nulls are
 * left out. Byte input may be zlib-deflated JSON, which is inflated first.
 */
object IMGLYJsonReader {

    /**
     * The stream is read to its end and left open, so the caller must close it.
     */
    @JvmStatic
    fun readJson(input: InputStream, readInputImage: Boolean): Map<String, Any> =
            readJson(input.readBytes(), readInputImage)

    @JvmStatic
    fun readJson(input: File, readInputImage: Boolean): Map<String, Any> =
            readJson(input.readBytes(), readInputImage)

    /**
     * A Reader gives characters, so the deflate check does not apply to it.
     */
    @JvmStatic
    fun readJson(input: Reader, readInputImage: Boolean): Map<String, Any> =
            readJson(input.readText(), readInputImage)

    /**
     * @throws DataFormatException if the bytes are neither JSON nor deflated data
     */
    @JvmStatic
    fun readJson(input: ByteArray, readInputImage: Boolean): Map<String, Any> {
        // A JSON file starts with its object; anything else is taken to be deflated.
        val isPlain = input.firstOrNull { !Character.isWhitespace(it.toInt()) } == '{'.code.toByte()
        // An empty array, or one that starts with a byte order mark, counts as not plain and goes
        // to inflate, where it fails with a DataFormatException.
        return readJson(String(if (isPlain) input else inflate(input), Charsets.UTF_8), readInputImage)
    }

    /**
     * @param readInputImage false leaves the image's data out of the map.
     * @throws IllegalArgumentException if the input is no JSON object
     */
    @JvmStatic
    fun readJson(input: String, readInputImage: Boolean): Map<String, Any> {
        val json = try {
            JSONObject(input)
        } catch (e: JSONException) {
            throw IllegalArgumentException("The input is no JSON object", e)
        }
        if (!readInputImage) {
            // The data is removed before conversion, so the base64 string never enters the map. An
            // image that is missing, or is not an object, is left as it is.
            json.optJSONObject("image")?.remove("data")
        }
        return toMap(json)
    }

    private fun inflate(input: ByteArray): ByteArray {
        val inflater = Inflater()
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        try {
            inflater.setInput(input)
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                // A zero count with input still needed means the data was cut short, since all of
                // it was given at once. Without this check the loop would never end.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw DataFormatException("The deflated input ends early")
                }
                output.write(buffer, 0, count)
            }
        } finally {
            // end frees the native zlib memory, and it runs even when inflating throws.
            inflater.end()
        }
        return output.toByteArray()
    }

    private fun toMap(json: JSONObject): Map<String, Any> {
        val map = LinkedHashMap<String, Any>()
        for (key in json.keys()) {
            // JSON nulls in objects are dropped, so readers see those keys as missing.
            val value = toValue(json.get(key))
            if (value != null) {
                map[key] = value
            }
        }
        return map
    }

    private fun toValue(value: Any): Any? = when (value) {
        // Inside arrays a JSON null stays a null element, and list in FileMapper refuses it as no
        // object.
        JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> List(value.length()) { toValue(value.get(it)) }
        else -> value
    }
}
