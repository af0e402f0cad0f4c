/*
 * Enumerates six screen identifiers, one constant per screen the app names.
 */
package com.example.morecambewalks

enum class AppScreen {
    Map,
    WalkSelector,
    PrivacySettings,
    Registration,
    SymbolKey,
    MyHistory
}
