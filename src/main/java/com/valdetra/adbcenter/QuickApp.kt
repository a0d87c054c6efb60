/*
 * Pairs a quick-launch button label with its ordered candidate package names.
 */
package com.valdetra.adbcenter

/**
 * Order of packages matters, because the first installed entry is launched.
 */
class QuickApp(val label: String, val packages: List<String>)
