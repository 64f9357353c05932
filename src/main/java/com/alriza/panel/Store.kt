/*
 * Stores text under filesDir/datos, one file per path, so a path such as "/apps/hoy/" becomes the
 * file "apps_hoy". Because of this flattening, "a/b" and "a_b" share a file. guardar writes
 * through a temporary file, leer returns null when nothing is stored, and hay only checks whether
 * the file exists.
 */
package com.alriza.panel

import android.content.Context
import java.io.File

/**
 * Almacén local de textos en la carpeta "datos" de la app.
 * Cada ruta se guarda en un archivo cuyo nombre cambia '/' por '_'.
 */
class Store(context: Context) {
    /**
     * The folder is created once at construction, so later writes can assume it exists.
     */
    private val dir = File(context.filesDir, "datos").apply { mkdirs() }

    private fun archivo(path: String): File =
        File(dir, path.trim('/').replace('/', '_'))

    /** Escribe de forma atómica (tmp + rename) para no corromper ante un crash. */
    fun guardar(path: String, texto: String) {
        val destino = archivo(path)
        val tmp = File(destino.parentFile, destino.name + ".tmp")
        tmp.writeText(texto)
        // If the rename fails, the text is written straight to the destination and the temporary
        // file is removed.
        if (!tmp.renameTo(destino)) {
            destino.writeText(texto)
            tmp.delete()
        }
    }

    fun leer(path: String): String? {
        val f = archivo(path)
        // Null separates "never saved" from an empty saved text.
        return if (f.exists()) f.readText() else null
    }

    fun hay(path: String): Boolean = archivo(path).exists()
}
