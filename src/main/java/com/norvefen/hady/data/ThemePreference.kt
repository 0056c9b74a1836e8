package com.norvefen.hady.data

/**
 * Theme preference. SYSTEM follows the device; LIGHT/DARK force a specific
 * palette.
 */
enum class ThemePreference { SYSTEM, LIGHT, DARK }
