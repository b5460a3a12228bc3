package helpers

import android.content.Context

/** The SDK's preferences: the language the host app chose. */
class LanguagePreferences(context: Context) {
    val sharedPreferences = context.getSharedPreferences("rentabex_verify_sdk", Context.MODE_PRIVATE)

    fun setLanguage(language: String) {
        sharedPreferences.edit().putString("preferred_locale", language).apply()
    }
}
