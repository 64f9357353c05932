package com.alriza.panel

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView

import java.io.File
import java.util.concurrent.Executors

// Caché de imágenes en disco (files/fotos), bajadas con la sesión de Api.
class Imagenes(context: Context, private val api: Api) {
    private val dir = File(context.filesDir, "fotos").apply { mkdirs() }
    private val hilo = Executors.newFixedThreadPool(3)

    private fun archivo(path: String) = File(dir, path.trim(*charArrayOf()).replace('/', '_'))

    fun local(path: String): File? = archivo(path).takeIf { it.exists() && it.length() > 0 }

    // Bloqueante — llamar solo desde un hilo de fondo.
    fun bajar(path: String): File? {
        local(path)?.let { return it }
        return try {
            val b = api.bytes(path)
            archivo(path).let {
                // .tmp + renombrar: un corte a mitad de la escritura no deja
                // basura corrupta en la caché.
                val tmp = File(it.parentFile, it.name + ".tmp")
                tmp.writeBytes(b)
                if (!tmp.renameTo(it)) { it.writeBytes(b); tmp.delete() }
                it
            }
        } catch (e: Exception) { null }
    }

    // Pinta si está en disco; si no, baja en otro hilo y pinta después.
    fun pintar(vista: ImageView, path: String) {
        local(path)?.let {
            BitmapFactory.decodeFile(it.absolutePath)?.let { b -> vista.setImageBitmap(b); return }
        }
        hilo.execute {
            val f = bajar(path) ?: return@execute
            val b = BitmapFactory.decodeFile(f.absolutePath) ?: return@execute
            vista.post { vista.setImageBitmap(b) }
        }
    }

    // Baja en segundo plano las fotos de las noticias de la edición para
    // tenerlas ya en disco al abrirlas.
    fun prepararEdicion(noticias: List<Noticia>) {
        hilo.execute {
            for (n in noticias) {
                if (n.foto.isBlank()) continue
                bajar("/priv/img/${n.foto}")
                bajar("/priv/photos/${n.foto}")
            }
        }
    }
}
