/*
 * Looks up the key in the messages.NebulaBundle resource bundle and fills its placeholders with
 * MessageFormat.
 */
package nebula.util.i18n

import java.text.MessageFormat
import java.util.ResourceBundle

object NebulaBundle {
    private val bundle = ResourceBundle.getBundle("messages.NebulaBundle")

    @JvmStatic
    fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
