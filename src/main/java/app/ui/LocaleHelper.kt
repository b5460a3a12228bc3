package app.ui

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {
    /** Applies [language] to the resources of [context] and makes it the default locale. */
    fun setLocale(context: Context, language: String) {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }
}
