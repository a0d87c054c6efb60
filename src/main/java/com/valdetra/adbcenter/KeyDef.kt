/*
 * Holds a display label, an integer code and a name.
 */
package com.valdetra.adbcenter

class KeyDef(val label: String, val code: Int, val name: String)
