package ly.img.android.serializer._3

/**
 * Thrown when a colour of a file is not four numbers from 0 to 1 (red, green, blue and alpha).
 */
class ColorParseException(message: String) : Exception(message)
