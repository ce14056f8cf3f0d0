/*
 * Typed user-data keys that a build stores on the instance and its topics; ProductCompiler fills
 * them before rendering.
 */
package nebula.core.compiler

import com.intellij.openapi.util.Key
import java.util.Date
import nebula.core.config.buildprofiles.AnalyticsSetup

/** The data a build puts on the model. */
object BuildDataKeys {
    object BuildProperties {
        @JvmField
        val WITH_SITEMAP_PREFIX = Key<String>("sitemap-prefix")
    }

    object Engine {
        /**
         * Null when a topic has no last-modified value that parses to a date.
         */
        @JvmField
        val LAST_MODIF_STAMP = Key<Date>("last-modified-stamp")
    }

    /** Each named after the build-profile variable that sets it. */
    object ContentSettings {
        /**
         * ProductCompiler reads each of these by the key's toString(), which for a Key is its
         * name. Changing a key's string therefore changes which variable is read.
         */
        @JvmField
        val COLOR_PRESET = Key<String>("color-preset")

        @JvmField
        val PRIMARY_COLOR = Key<String>("primary-color")

        @JvmField
        val LINK_COLOR = Key<String>("link-color")

        @JvmField
        val LINK_COLOR_DARK = Key<String>("link-color-dark")

        @JvmField
        val CONTENT_MAX_WIDTH = Key<Int>("content-max-width")

        @JvmField
        val RESIZABLE_SIDEBAR = Key<Boolean>("resizable-sidebar")

        @JvmField
        val SIDEBAR_WIDTH = Key<Int>("sidebar-width")

        @JvmField
        val ANALYTICS_SETUP = Key<AnalyticsSetup>("analytics")
    }
}
