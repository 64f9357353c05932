/*
 * Turns saved JSON text for four sections into lists of Fila rows, with one function per section.
 * Each function parses the text through objeto, and gets an empty list back when the text is not a
 * JSON object. It then walks its array by index and builds each Fila from optString fields, which
 * give an empty string for missing keys. textos supplies the paragraph lines, and no state is
 * shared between calls.
 */
package com.alriza.panel

import org.json.JSONArray
import org.json.JSONObject

/**
 * Mapeo de las secciones guardadas a filas.
 * Cada función parsea el JSON de su sección y lo deja en Fila.
 * Si el texto no es un JSON válido o falta la lista de la sección,
 * el resultado queda vacío.
 */
object Secciones {

    /** Apps: las notas más el verso del día, si trae texto. */
    fun deApps(texto: String): List<Fila> {
        // Any parse failure comes back as null here, so bad text gives an empty list instead of
        // throwing.
        val raiz = objeto(texto) ?: return emptyList()
        val filas = mutableListOf<Fila>()
        (raiz.optJSONArray("notes") ?: JSONArray()).also { arr ->
            for (i in 0 until arr.length()) {
                val n = arr.getJSONObject(i)
                // Missing title, category or photo keys become empty strings rather than failing
                // the row.
                filas.add(Fila(n.optString("title"), n.optString("category"), textos(n), n.optString("photo")))
            }
        }
        // The verse row is added after all notes, so it is always last. A verse with blank or
        // missing text adds no row.
        raiz.optJSONObject("verse")?.let { v ->
            if (v.optString("text").isNotBlank()) {
                // The verse's ref fills the title slot, and the fixed label takes the place a
                // note's category would hold.
                filas.add(Fila(v.optString("ref"), "Verso del día", listOf(v.optString("text")), ""))
            }
        }
        return filas
    }

    /** Economía: una fila por dato de la lista "rows". */
    fun deEconomia(texto: String): List<Fila> {
        val raiz = objeto(texto) ?: return emptyList()
        // Unlike the missing "notes" list in deApps, a missing "rows" list ends the function with
        // an empty result.
        val datos = raiz.optJSONArray("rows") ?: return emptyList()
        val filas = mutableListOf<Fila>()
        for (i in 0 until datos.length()) {
            val d = datos.getJSONObject(i)
            val lineas = mutableListOf<String>()
            if (d.optString("note").isNotBlank()) lineas.add(d.optString("note"))
            if (d.optString("comparison").isNotBlank()) lineas.add(d.optString("comparison"))
            // Si hay variación la traemos al valor; si no, el valor va solo.
            val cambio = d.optString("change")
            // For example, value "3.2%" with change "+0.1" gives "3.2% · +0.1", and an empty
            // change leaves just "3.2%".
            val valor = if (cambio.isNotBlank()) "${d.optString("value")} · $cambio" else d.optString("value")
            // A missing emoji still leaves the joining space, so the title starts with a blank.
            filas.add(Fila("${d.optString("emoji")} ${d.optString("name")}", valor, lineas, ""))
        }
        return filas
    }

    /** Noticias: la lista "morning" o, si falta, la lista "notes". */
    fun deNoticias(texto: String): List<Fila> {
        val raiz = objeto(texto) ?: return emptyList()
        // "morning" wins even when it is an empty array. "notes" is read only when "morning" is
        // absent or not an array.
        val arr = raiz.optJSONArray("morning") ?: raiz.optJSONArray("notes") ?: return emptyList()
        val filas = mutableListOf<Fila>()
        for (i in 0 until arr.length()) {
            val n = arr.getJSONObject(i)
            filas.add(Fila(n.optString("title"), n.optString("category"), textos(n), n.optString("photo")))
        }
        return filas
    }

    /** Cierre: las entradas de la lista "closing". */
    fun deCierre(texto: String): List<Fila> {
        val raiz = objeto(texto) ?: return emptyList()
        val arr = raiz.optJSONArray("closing") ?: return emptyList()
        val filas = mutableListOf<Fila>()
        for (i in 0 until arr.length()) {
            val n = arr.getJSONObject(i)
            filas.add(Fila(n.optString("title"), n.optString("category"), textos(n), n.optString("photo")))
        }
        return filas
    }

    /**
     * Text that holds a valid JSON array rather than an object also ends here as null.
     */
    private fun objeto(texto: String): JSONObject? = try {
        JSONObject(texto)
    } catch (e: Exception) {
        null
    }

    /** Los párrafos de una entrada, si los trae. */
    private fun textos(o: JSONObject): List<String> {
        val p = o.optJSONArray("paragraphs") ?: return emptyList()
        // Keeps one string per element, in order, so the paragraph order is preserved.
        return (0 until p.length()).map { p.optString(it) }
    }
}
