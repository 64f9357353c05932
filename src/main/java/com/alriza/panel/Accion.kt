/*
 * Builds the JSON body of one action for /api/outbox, pairing a random UUID with the type key, the
 * title, an instruction text and the current time.
 */
package com.alriza.panel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import org.json.JSONObject

// Cuerpo de una acción para /api/outbox.
fun cuerpoAccion(tipo: Tipo, titulo: String): JSONObject {
    // The instruction is the type's verb followed directly by the title; only SEGUIR gets the
    // fixed follow-up suffix.
    val instruccion = tipo.verbo + titulo +
        (if (tipo == Tipo.SEGUIR) " · 15 días; avisar solo con noticias nuevas; al vencer preguntar si sigue" else "")
    val hora = SimpleDateFormat("", Locale.US).format(Date())
    return JSONObject()
        .put("", UUID.randomUUID().toString())
        .put("type", "actividad." + tipo.clave)
        .put("resumen", instruccion)
        .put("data", JSONObject().put("kind", tipo.clave).put("title", titulo).put("instruction", instruccion))
        .put("hora", hora)
}
