/*
 * Immutable row of title, subtitle, text lines and photo, compared by value.
 */
package com.alriza.panel

data class Fila(val titulo: String, val sub: String, val lineas: List<String>, val foto: String)
