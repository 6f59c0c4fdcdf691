/*
 * Localizable text: looks up a translation by key for a language, falls back to the default text,
 * then fills {name} placeholders from params.
 */
package com.galrevia.core

data class LString(
    val key: String,
    val defaultText: String,
    val params: Map<String, Any?> = emptyMap()
) {
    fun format(lang: String = "en", translationsMap: Map<String, Map<String, String>> = emptyMap()): String {
        // The language code is lowercased, so "EN" finds "en".
        val langDict = translationsMap[lang.lowercase()]
        var template = langDict?.get(key) ?: defaultText
        for ((k, v) in params) {
            // A null param value is written as the text null.
            template = template.replace("{$k}", v?.toString() ?: "null")
        }
        return template
    }
}
