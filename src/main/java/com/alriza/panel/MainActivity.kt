/*
 * Drives a single-screen panel: it asks for a key when none is stored, logs in on a background
 * executor, then downloads three JSON files into local storage and always paints the screen from
 * what is stored, so the same drawing code serves online and offline. Six tabs choose which
 * section pintarTodo draws. Most data sections look up their newest edition in a cached index.
 * News buttons first add an action to a queue, and the queue is then flushed to the server. A
 * colored indicator and a status line report green, yellow or red outcomes. All network work runs
 * on one single-thread executor, and every view change is posted back with runOnUiThread.
 */
package com.alriza.panel

import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    private lateinit var api: Api
    private lateinit var store: Store
    private lateinit var queue: Queue
    private lateinit var imagenes: Imagenes
    /**
     * A single worker thread: login, fetches and queue flushes run one after another in submission
     * order, so a send started by a tap waits behind any fetch already running.
     */
    private val hilo = Executors.newSingleThreadExecutor()

    private lateinit var semaforo: View
    private lateinit var estado: TextView
    private lateinit var contenido: LinearLayout
    private lateinit var claveBox: LinearLayout
    private lateinit var claveError: TextView
    private lateinit var tabs: LinearLayout

    /**
     * Set by the tab buttons and read by pintarTodo; it starts at AGENDA, so the agenda is shown
     * first.
     */
    private var pantalla = AGENDA             // índice de sección abierta
    /**
     * Filled by rutaEdicion from the stored index file and kept for the life of the activity; once
     * parsed it is not read again, and while it stays null every lookup retries the read.
     */
    private var indice: JSONObject? = null    // qué edición guardada hay por sección
    /**
     * Tab buttons in the same order as SECCIONES, so a button's position equals its section index
     * and pintarTodo can dim all but the one at pantalla.
     */
    private val botones = ArrayList<Button>()

    companion object {
        // las secciones y el orden en que se muestran
        val SECCIONES = listOf("Agenda", "Matutino", "Apps", "Economía", "Cierre", "Cine")
        // These indexes must match positions in SECCIONES, because the tab listener stores the
        // list position into pantalla and pintarTodo and abrir compare it against these constants.
        const val AGENDA = 0;  const val MATUTINO = 1;  const val APPS = 2
        const val ECONOMIA = 3; const val CIERRE = 4;   const val CINE = 5

        // colores del semáforo
        @JvmField val VERDE = R.color.verde
        // These are color resource ids, not color values; semaforo resolves them with
        // ContextCompat.getColor.
        @JvmField val AMARILLO = R.color.amarillo
        @JvmField val ROJO = R.color.rojo
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        api = Api(this)
        store = Store(this)
        queue = Queue(this)
        // Imagenes receives the Api instance created just above, so the order of these
        // constructions matters.
        imagenes = Imagenes(this, api)

        semaforo = findViewById(R.id.semaforo)
        estado = findViewById(R.id.estado)
        contenido = findViewById(R.id.contenido)
        claveBox = findViewById(R.id.claveBox)
        claveError = findViewById(R.id.claveError)
        tabs = findViewById(R.id.tabs)

        // crear una pestaña por sección
        SECCIONES.forEachIndexed { i, nombre ->
            val b = Button(this)
            b.text = nombre; b.textSize = 12f; b.isAllCaps = false
            b.setPadding(24, 8, 24, 8)
            // pantalla is updated before abrir runs, so the pintarTodo call inside abrir draws the
            // newly chosen section.
            b.setOnClickListener { pantalla = i; abrir(pantalla) }
            tabs.addView(b); botones.add(b)
        }

        // mantener apretado el título para cambiar el servidor
        findViewById<TextView>(R.id.titulo).setOnLongClickListener { cambiarServidor(); true }

        // entrar a la app
        val campo = findViewById<EditText>(R.id.clave)
        findViewById<Button>(R.id.entrar).setOnClickListener {
            val clave = campo.text.toString()
            // Blank input is ignored without any message, so entrar only ever receives non-blank
            // text.
            if (clave.isNotBlank()) entrar(clave)
        }

        // With no stored key, the login box is shown and nothing is fetched; otherwise cargar
        // starts right away.
        if (!api.hayClave()) mostrarClave() else cargar()
    }

    // ── entrar y traer lo último ──

    private fun cambiarServidor() {
        // Saving a new address also drops the stored key and shows the login box, so the next
        // request must log in again; Cancel changes nothing.
        val campo = EditText(this); campo.setText(api.base)
        AlertDialog.Builder(this).setTitle("Servidor").setView(campo)
            .setPositiveButton("Guardar") { _, _ ->
                api.base = campo.text.toString(); api.olvidarClave(); mostrarClave()
            }.setNegativeButton("Cancelar", null).show()
    }

    /**
     * Only reveals the login box and sets the indicator to yellow; it does not stop a load that is
     * already running.
     */
    private fun mostrarClave() {
        claveBox.visibility = View.VISIBLE
        estado.text = "Escribe la clave del panel"; semaforo(AMARILLO)
    }

    private fun entrar(clave: String) {
        estado.text = "Entrando…"
        hilo.execute {
            try {
                // A false result means the key was refused (yellow, and the box stays open), while
                // an exception means no answer (red). On success the box and the error text are
                // hidden and cargar fetches the data.
                val ok = api.entrar(clave)
                runOnUiThread {
                    if (ok) { claveBox.visibility = View.GONE; claveError.visibility = View.GONE; cargar() }
                    else { claveError.text = "Esa clave no es. Prueba otra vez."
                           claveError.visibility = View.VISIBLE; estado.text = "Clave rechazada"; semaforo(AMARILLO) }
                }
            } catch (e: Exception) {
                runOnUiThread { claveError.text = "No pude hablar con el servidor. Revisa la conexión."
                                claveError.visibility = View.VISIBLE; semaforo(ROJO) }
            }
        }
    }

    // trae lo más reciente y luego lo pone en pantalla
    private fun cargar() {
        estado.text = "Cargando…"
        hilo.execute {
            // Flags collected across the three fetches: a ServerException sets sinServidor, and
            // any other exception sets sinRed. A 401 also drops the key and shows the login box on
            // the UI thread, but the remaining fetches still run.
            var sinRed = false; var sinServidor = false
            // api.get is evaluated before guardar, so a failed fetch leaves whatever was stored
            // under that route before, and that stored copy is what the screen falls back to.
            fun traer(ruta: String) { try { store.guardar(ruta, api.get(ruta)) }
                catch (e: ServerException) { sinServidor = true; if (e.code == 401) runOnUiThread { api.olvidarClave(); mostrarClave() } }
                catch (e: Exception) { sinRed = true } }

            traer("/priv/data.json")
            traer("/priv/data/index.json")
            // Built with the same pattern and Locale.US as in rutaEdicion, pintarAgenda and
            // pintarMatutino; all of them must agree, or today's file is not found.
            val hoy = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            traer("/priv/data/$hoy.json")

            // si hay conexión, vaciar la cola de acciones pendientes
            var pendientes = queue.pendientes()
            // The queue is flushed only when all three fetches succeeded. Its return value
            // replaces the count and is later shown as the number of actions still waiting.
            if (!sinRed && !sinServidor && pendientes > 0) pendientes = queue.enviar(api)

            runOnUiThread {
                // The screen is repainted from storage even when every fetch failed.
                pintarTodo()
                // preparar las fotos del matutino de hoy
                store.leer("/priv/data/$hoy.json")?.let { imagenes.prepararEdicion(Edicion.leer(it)) }
                when {
                    // The order sets priority: a network failure wins over a server error, which
                    // wins over unsent actions. For example, one server error plus 2 queued
                    // actions shows the server message, because the queue was not flushed.
                    sinRed -> { semaforo(ROJO); estado.text = "Sin internet. Esto es lo último que se guardó." }
                    sinServidor -> { semaforo(AMARILLO); estado.text = "El servidor no responde. Muestro lo guardado." }
                    pendientes > 0 -> { semaforo(AMARILLO); estado.text = "Todo al día. $pendientes pendientes de enviar." }
                    else -> { semaforo(VERDE); estado.text = "Todo al día." }
                }
            }
        }
    }

    // ── pintar la pantalla según la sección abierta ──

    private fun pintarTodo() {
        // Selected tab at full opacity, the others at 0.55.
        botones.forEachIndexed { i, b -> b.alpha = if (i == pantalla) 1f else 0.55f }
        // Every paint clears and rebuilds the content, so titulo and parrafo only append.
        contenido.removeAllViews()
        val data = store.leer("/priv/data.json")
        // Without the main data file nothing is drawn for any section, even for sections whose own
        // files are stored.
        if (data == null) {
            titulo("Todavía no hay datos guardados"); parrafo("Abre con internet una vez para traerlos."); return
        }
        when (pantalla) {
            AGENDA -> pintarAgenda(data)
            MATUTINO -> pintarMatutino()
            // The elvis operator passes an empty string to Secciones when that edition is not
            // stored.
            APPS -> pintarFilas(Secciones.deApps(store.leer(rutaEdicion("apps")) ?: ""), "Apps")
            ECONOMIA -> pintarFilas(Secciones.deEconomia(store.leer(rutaEdicion("eco")) ?: ""), "Economía")
            // The closing section is built from the main data file, not from a dated edition.
            CIERRE -> pintarFilas(Secciones.deCierre(data), "Cierre")
            CINE -> pintarFilas(Secciones.deNoticias(store.leer(rutaEdicion("cine")) ?: ""), "Cine")
        }
    }

    // devuelve la ruta del archivo guardado para una sección (tomando su edición más reciente)
    private fun rutaEdicion(clave: String): String {
        // Only a successful parse is cached; a missing or unreadable index leaves indice null, and
        // the read is retried on the next call.
        if (indice == null) store.leer("/priv/data/index.json")?.let {
            indice = try { JSONObject(it) } catch (e: Exception) { null } }
        val arr = indice?.optJSONArray(clave)
        // The last element of the section's array is taken as the newest edition; with no index,
        // no array or an empty array, it falls back to today's date.
        val ultima = if (arr != null && arr.length() > 0) arr.optString(arr.length() - 1)
                     else SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The key "dates" maps to the plain dated file read by the matutino; other keys become a
        // prefix, so apps with edition E gives /priv/data/apps-E.json.
        return if (clave == "dates") "/priv/data/$ultima.json" else "/priv/data/$clave-$ultima.json"
    }

    // abrir una sección; si no está guardada, bajarla al tocar la pestaña
    private fun abrir(i: Int) {
        // Agenda and Cierre have no route of their own and only repaint.
        val ruta = when (i) {
            MATUTINO -> rutaEdicion("dates"); APPS -> rutaEdicion("apps")
            ECONOMIA -> rutaEdicion("eco"); CINE -> rutaEdicion("cine"); else -> null }
        // Paints at once from storage; a missing file shows the section's empty message until the
        // download finishes and paints again.
        pintarTodo()
        if (ruta != null) {
            // Downloads only when nothing is stored under that route; a stored file is shown as
            // is, without a new request.
            if (!store.hay(ruta)) {
                estado.text = "Cargando…"
                hilo.execute {
                    // Any ServerException here is reported as the section not being published yet,
                    // whatever its code.
                    try { store.guardar(ruta, api.get(ruta)); runOnUiThread { pintarTodo(); semaforo(VERDE); estado.text = "Todo al día." } }
                    catch (e: ServerException) { runOnUiThread { semaforo(AMARILLO); estado.text = "Esa sección no está publicada todavía." } }
                    catch (e: Exception) { runOnUiThread { semaforo(ROJO); estado.text = "Sin internet. No tengo esa sección guardada." } }
                }
            }
        }
    }

    // pinta filas genéricas (apps, economía, cierre, cine)
    private fun pintarFilas(filas: List<Fila>, nombre: String) {
        // An empty list still shows the section name, so the user can see which tab is open.
        if (filas.isEmpty()) { titulo(nombre); parrafo("No hay nada guardado de esta sección."); return }
        // The title carries the row count, for example Apps · 7.
        titulo("$nombre · ${filas.size}")
        for (f in filas) {
            val fila = TextView(this); fila.text = f.titulo; fila.textSize = 16f
            fila.setTextColor(ContextCompat.getColor(this, R.color.texto))
            fila.setPadding(0, 12, 0, 2); contenido.addView(fila)
            if (f.sub.isNotBlank()) { val s = TextView(this); s.text = f.sub; s.textSize = 12f
                s.setTextColor(ContextCompat.getColor(this, R.color.titulo)); contenido.addView(s) }
            // Only the first two lines of each row are shown; the rest are dropped.
            for (l in f.lineas.take(2)) { val t = TextView(this); t.text = l; t.textSize = 13f
                t.setTextColor(ContextCompat.getColor(this, R.color.pieTexto)); t.setPadding(0, 3, 0, 0); contenido.addView(t) }
        }
    }

    // pinta la agenda desde el JSON del servidor
    private fun pintarAgenda(txt: String) {
        // Stored JSON that cannot be parsed shows an error title instead of throwing.
        val root = try { JSONObject(txt) } catch (e: Exception) { null }
        if (root == null) { titulo("No pude leer los datos guardados"); return }
        titulo("Agenda de hoy")
        val eventos = root.optJSONObject("today")?.optJSONArray("events")
        if (eventos == null || eventos.length() == 0) parrafo("No hay nada en la agenda de hoy.") else
            for (i in 0 until eventos.length()) {
                val ev = eventos.getJSONObject(i)
                // Fallback chain: summary, then displayLabel, then label, each used only when the
                // one before is blank; a non-blank time is added in front, giving "time · text".
                var s = ev.optString("summary").ifBlank { ev.optString("displayLabel").ifBlank { ev.optString("label") } }
                val hora = ev.optString("time")
                if (hora.isNotBlank()) s = "$hora · $s"
                parrafo(s)
            }
        val recs = root.optJSONObject("reminders")?.optJSONArray("items")
        if (recs != null) {
            val hoyStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            // Reminders are kept only when their date string equals today's yyyy-MM-dd text
            // exactly.
            val hoyRecs = (0 until recs.length()).map { recs.getJSONObject(it) }.filter { it.optString("date") == hoyStr }
            if (hoyRecs.isNotEmpty()) { titulo("Recordatorios de hoy")
                hoyRecs.forEach { parrafo("${it.optString("timeLabel")} · ${it.optString("title")}") } }
        }
        // Reads the queue size at paint time, so it includes actions added since the last load.
        val pend = queue.pendientes()
        if (pend > 0) { titulo("Pendiente de enviar"); parrafo("$pend acciones esperando conexión.") }
    }

    // pinta las noticias de hoy con los botones de acción
    private fun pintarMatutino() {
        val hoy = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val txt = store.leer("/priv/data/$hoy.json")
        if (txt == null) { titulo("El matutino de hoy no está guardado"); parrafo("Abre con internet para traerlo."); return }
        val noticias = Edicion.leer(txt)
        if (noticias.isEmpty()) { titulo("La edición de hoy viene vacía"); return }
        titulo("Matutino · ${noticias.size} noticias")

        for (n in noticias) {
            val caja = LinearLayout(this); caja.orientation = LinearLayout.VERTICAL
            caja.setPadding(0, 14, 0, 14)

            // la foto (si tiene), arriba de la nota
            val img = ImageView(this)
            // The photo view is added only when the item names a photo; its height is 170dp
            // converted to pixels, for example 510 px at density 3.
            if (n.foto.isNotBlank()) {
                img.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (resources.displayMetrics.density * 170f).toInt())
                img.scaleType = ImageView.ScaleType.CENTER_CROP
                // The path is /priv/img/ plus the item's photo name; loading is left to imagenes,
                // which cargar prepared with today's edition.
                imagenes.pintar(img, "/priv/img/${n.foto}")
                caja.addView(img)
            }

            val cat = TextView(this); cat.text = n.categoria; cat.textSize = 12f
            cat.setTextColor(ContextCompat.getColor(this, R.color.titulo)); caja.addView(cat)
            val t = TextView(this); t.text = n.titulo; t.textSize = 16f
            t.setTextColor(ContextCompat.getColor(this, R.color.texto)); caja.addView(t)
            if (n.parrafos.isNotEmpty()) { val p = TextView(this); p.text = n.parrafos.first(); p.textSize = 13f
                p.setTextColor(ContextCompat.getColor(this, R.color.pieTexto)); p.setPadding(0, 4, 0, 0); caja.addView(p) }

            // botones de acción:  Evento · Recordatorio · Seguir
            val fila = LinearLayout(this); fila.orientation = LinearLayout.HORIZONTAL
            fila.setPadding(0, 8, 0, 0)
            val principal = Tipo.desde(n.suggest)
            for (tipo in listOf(Tipo.EVENTO, Tipo.RECORDATORIO, Tipo.SEGUIR)) {
                // Seguir always appears. Of Evento and Recordatorio, only the one equal to the
                // item's suggested type is shown, so a suggestion matching neither leaves Seguir
                // alone.
                if (tipo != principal && tipo != Tipo.SEGUIR) continue  // muestra el principal + Seguir
                val b = Button(this)
                b.text = tipo.etiqueta; b.textSize = 12f; b.isAllCaps = false
                // Each listener captures its own tipo, the item's title and its own button.
                b.setOnClickListener { pedir(tipo, n.titulo, b) }
                fila.addView(b)
            }
            caja.addView(fila)
            contenido.addView(caja)
        }
    }

    // ── registrar una acción: se encola y se intenta enviar al toque ──

    private fun pedir(tipo: Tipo, titulo: String, boton: Button) {
        val accion = cuerpoAccion(tipo, titulo)
        // The action is queued before any network attempt, and queue.enviar takes no action
        // argument, so the send below works on the queue as a whole.
        queue.agregar(accion)                 // queda guardada en la cola de inmediato
        val textoOriginal = boton.text
        // Disabled right away, so a second tap cannot queue the same action again while this send
        // runs.
        boton.isEnabled = false; boton.text = "⏳ Pendiente"

        hilo.execute {
            // quedan holds the number of actions left: the result of enviar, or the current queue
            // size if it throws. Zero means everything went out.
            val quedan = try { queue.enviar(api) } catch (e: Exception) { queue.pendientes() }
            runOnUiThread {
                if (quedan == 0) { boton.text = "✓ Enviado"; semaforo(VERDE); estado.text = "Todo al día." }
                else { boton.text = "⏳ Pendiente"; semaforo(AMARILLO)
                       estado.text = "Guardado. Se envía solo al volver la conexión." }
                Toast.makeText(this, if (quedan == 0) "Enviado" else "Guardado para enviar", Toast.LENGTH_SHORT).show()
                // After 2.5 seconds the button gets back its original label and is enabled again,
                // whatever the outcome.
                boton.postDelayed({ boton.text = textoOriginal; boton.isEnabled = true }, 2500)
            }
        }
    }

    // ── helpers para pintar el contenido ──

    private fun titulo(t: String) { val v = TextView(this); v.text = t; v.textSize = 17f
        v.setTextColor(ContextCompat.getColor(this, R.color.titulo)); v.setPadding(0, 18, 0, 6); contenido.addView(v) }

    private fun parrafo(t: String) { val v = TextView(this); v.text = t; v.textSize = 15f
        v.setTextColor(ContextCompat.getColor(this, R.color.texto)); v.setPadding(0, 4, 0, 4); contenido.addView(v) }

    /**
     * Takes a color resource id such as VERDE, not a color value, and replaces the indicator's
     * background with a plain color drawable.
     */
    private fun semaforo(color: Int) {
        semaforo.background = ColorDrawable(ContextCompat.getColor(this, color))
    }
}
