/*
 * Parses an edition's JSON text into a list of Noticia taken from its "morning" array, and returns
 * an empty list when the text isn't a JSON object or the array is absent.
 */
package com.alriza.panel

import org.json.JSONObject

object Edicion {
    fun leer(texto: String): List<Noticia> {
        val raiz = try { JSONObject(texto) } catch (e: Exception) { return emptyList() }
        val arr = raiz.optJSONArray("morning") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val parrafos = mutableListOf<String>()
            val p = o.optJSONArray("paragraphs")
            if (p != null) for (j in 0 until p.length()) parrafos.add(p.optString(j))
            // Missing fields become empty strings, except suggest, which defaults to "seguir".
            Noticia(
                o.optString(""),
                o.optString("title"),
                o.optString("category"),
                parrafos,
                o.optString("suggest", "seguir"),
                o.optString("photo"),
            )
        }
    }
}
