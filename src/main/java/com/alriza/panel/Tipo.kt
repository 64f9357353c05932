/*
 * Maps an entry's suggest value to one of three order types, each carrying a key, a label and a
 * prefix phrase.
 */
package com.alriza.panel

/**
 * Los tres tipos de orden del sistema. El campo "suggest"
 * de cada entrada dice a cuál corresponde.
 */
enum class Tipo(val clave: String, val etiqueta: String, val verbo: String) {
    EVENTO("matutino.crear_evento", "Evento", "Crear evento: "),
    RECORDATORIO("matutino.crear_recordatorio", "Recordatorio", "Crear recordatorio: "),
    SEGUIR("matutino.seguir_tema", "Seguir", "Seguir el tema: "),
    ;

    companion object {
        /**
         * Null, unknown values and values differing only in case all fall back to SEGUIR.
         */
        fun desde(suggest: String?): Tipo = when (suggest) {
            "evento" -> EVENTO
            "recordatorio" -> RECORDATORIO
            else -> SEGUIR
        }
    }
}
