package ly.img.android.pesdk.utils

import android.net.Uri
import java.io.File
import java.util.Base64

object UriHelper {
    /** Writes the bytes that [data] holds in base64 to a new temporary file, and gives its Uri. */
    @JvmStatic
    fun createFromBase64String(data: String): Uri {
        val file = File.createTempFile("imgly_", null)
        file.deleteOnExit()
        // The MIME decoder skips line breaks and any other characters outside the base64 alphabet.
        file.writeBytes(Base64.getMimeDecoder().decode(data))
        return Uri.fromFile(file)
    }
}
