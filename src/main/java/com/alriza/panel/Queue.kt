package com.alriza.panel

import android.content.Context

import java.io.File
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

// Cola local de acciones pendientes de enviar, guardada en cola.json.
class Queue(context: Context) {
    private val file = File(context.filesDir, "cola.json")

    private fun leer(): JSONArray = try {
        if (file.exists()) JSONArray(file.readText()) else JSONArray()
    } catch (e: Exception) { JSONArray() }

    private fun escribir(a: JSONArray) {
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(a.toString())
        if (!tmp.renameTo(file)) {
            // si no se puede renombrar encima, se escribe directo.
            file.writeText(a.toString())
            tmp.delete()
        }
    }

    /** Encola una acción; le asigna un UUID si no lo trae. */
    fun agregar(accion: JSONObject) {
        val a = leer()
        if (!accion.has("")) accion.put("", UUID.randomUUID().toString())
        a.put(accion)
        escribir(a)
    }

    fun pendientes(): Int = leer().length()

    /** Envía en orden; ante el primer fallo guarda esa y las siguientes y devuelve cuántas quedan. */
    fun enviar(api: Api): Int {
        val a = leer()
        val quedan = JSONArray()
        for (i in 0 until a.length()) {
            val item = a.getJSONObject(i)
            try {
                api.enviarAccion(item.toString())
            } catch (e: Exception) {
                // sin señal (o servidor caído): este y el resto se quedan,
                // en orden, para el próximo intento.
                for (j in i until a.length()) quedan.put(a.getJSONObject(j))
                escribir(quedan)
                return quedan.length()
            }
        }
        escribir(JSONArray())
        return 0
    }
}
