/*
 * Base class for the UI tests. Before each test it writes a small published data set into a fresh
 * temporary folder and starts the JDK HTTP server from stubs on a free port, with "clave" as the
 * key; after each test it stops the server. Its helpers launch MainActivity through Robolectric
 * with a chosen server address and log in through the key field. They wait by polling a condition
 * while idling the main looper. Other helpers read back the status text, the semaphore colour,
 * texts and buttons in view order, and the outbox lines the server wrote.
 */
package com.alriza.panel

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import PanelServer
import java.io.File
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Starts the server stand-in of stubs/ on a folder of its own, and drives MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class PanelTest {
    /**
     * A fresh folder per test, deleted by JUnit afterwards, so every test's server starts from the
     * same files.
     */
    @get:Rule val tmp = TemporaryFolder()
    lateinit var datos: File
    lateinit var server: HttpServer
    /**
     * Today's date in the yyyy-MM-dd form that the index entries and edition file names use.
     */
    val hoy: String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The port is read from the running server, since it was started on port 0.
     */
    val base get() = "http://127.0.0.1:${server.address.port}"

    /**
     * Publishes the files a load reads: data.json, the index listing the dates each section has,
     * and today's edition.
     */
    @Before fun servidor() {
        datos = tmp.newFolder()
        publicar("data.json", """{"today":{"events":[{"time":"09:00","summary":"Reunión"}]},
            "closing":[{"title":"Fin del día","category":"Resumen","paragraphs":["Todo en calma."]}]}""")
        // Apps lists two dates with no edition file published for either; tests that need one
        // publish it themselves.
        publicar("data/index.json", """{"dates":["$hoy"],"apps":["2026-01-01","2026-02-01"],"eco":["$hoy"],"cine":["$hoy"]}""")
        publicar("data/$hoy.json", """{"morning":[{"id":"n1","title":"Abre el mercado","category":"Ciudad",
            "paragraphs":["Sábado a las diez.","Habrá música."],"suggest":"evento","photo":"faro.png"}]}""")
        // A relative path resolves against the working directory of the test run, which must
        // contain stubs.
        File("stubs/datos/img/faro.png").copyTo(File(datos, "img/faro.png"))
        server = PanelServer.start(0, datos.toPath(), "clave")
    }

    @After fun parar() = server.stop(0)

    /**
     * Parent folders are created first, so nested paths such as data/index.json work; writing the
     * same path again replaces the default set up in servidor().
     */
    fun publicar(ruta: String, json: String) = File(datos, ruta).apply { parentFile!!.mkdirs() }.writeText(json)

    /** An address where nothing answers. */
    fun sinServidor(): String = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }

    val prefs get() = app.getSharedPreferences("panel", Context.MODE_PRIVATE)

    /** Sets the server address in the preference that the Servidor dialog writes. */
    fun apuntar(direccion: String) = prefs.edit().putString("base", direccion).commit()

    /** Starts the app as Android does, pointed at direccion. */
    fun abrir(direccion: String = base): MainActivity {
        // The address is written before the activity is built, so the launch already sees it.
        apuntar(direccion)
        // setup() takes the activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Starts the app, logs in and waits for the first load. */
    fun entrarYCargar(): MainActivity = abrir().also { entrar(it, "clave"); esperar(it, "Todo al día.") }

    /**
     * Returns as soon as the button is pressed, so callers wait on the status text themselves.
     */
    fun entrar(a: MainActivity, clave: String) {
        a.findViewById<EditText>(R.id.clave).setText(clave)
        a.findViewById<Button>(R.id.entrar).performClick()
    }

    /** Idles the main looper while the background thread works, until the check holds (10 s at most). */
    fun esperar(check: () -> Boolean) {
        // The deadline is 10 s from now; the inner check call is the stdlib function, not the
        // parameter, and throws IllegalStateException("timed out") once the deadline passes.
        val fin = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < fin) { "timed out" }
            Thread.sleep(10)
            // Runs the tasks posted to the main thread, so UI updates sent from background work
            // show up for the next check.
            idle()
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun esperar(a: MainActivity, texto: String) = esperar { estado(a) == texto }

    fun estado(a: MainActivity) = a.findViewById<TextView>(R.id.estado).text.toString()

    /**
     * Expects the semaphore view's background to be a ColorDrawable; any other type throws
     * ClassCastException.
     */
    fun semaforo(a: MainActivity) = (a.findViewById<View>(R.id.semaforo).background as ColorDrawable).color

    fun color(id: Int) = ContextCompat.getColor(app, id)

    fun tab(a: MainActivity, nombre: String) = boton(a.findViewById<LinearLayout>(R.id.tabs), nombre).performClick()

    /** Every text in the content area, in order. */
    fun textos(a: MainActivity): List<String> = vistas(a.findViewById(R.id.contenido)).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Depth-first with the parent before its children, so texts and buttons come out in layout
     * order.
     */
    fun vistas(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()

    /**
     * Takes the first button whose text matches exactly and throws NoSuchElementException if there
     * is none.
     */
    fun boton(v: View, texto: String) = vistas(v).filterIsInstance<Button>().first { it.text == texto }

    /**
     * One line per action the server accepted; the list is empty when nothing has been posted yet.
     */
    fun salida() = File(datos, "outbox.jsonl").takeIf { it.exists() }?.readLines() ?: emptyList()
}
