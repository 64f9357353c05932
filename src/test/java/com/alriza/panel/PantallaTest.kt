/*
 * Exercises launch, login, changing the server address, the first load and the offline fallback
 * through MainActivity. Tests check whether the key box is shown, the status text and the
 * semaphore colour. They also check what the app keeps under "base" and "cookies" in prefs, and
 * the files it saves under filesDir. Several tests launch the app again with abrir after a first
 * login and rely on prefs surviving between activity instances. Some delete a published file, or
 * stop and replace the server, to produce errors.
 */
package com.alriza.panel

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Start, server address, log in, load and offline (jobs 1 to 4 and 14). */
class PantallaTest : PanelTest() {
    /**
     * VISIBLE means the app is asking for the key; GONE means a saved session is in use.
     */
    private fun caja(a: MainActivity) = a.findViewById<View>(R.id.claveBox).visibility

    @Test fun sinSesionPideLaClaveYMuestraLasSeisPestanas() {
        val a = abrir()
        assertEquals(View.VISIBLE, caja(a))
        assertEquals("Escribe la clave del panel", estado(a))
        assertEquals(color(R.color.amarillo), semaforo(a))
        val tabs = a.findViewById<LinearLayout>(R.id.tabs)
        // Tabs are read as TextViews in child order, so their order is checked too.
        assertEquals(listOf("Agenda", "Matutino", "Apps", "Economía", "Cierre", "Cine"),
            (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text.toString() })
    }

    @Test fun conSesionGuardadaCargaAlAbrir() {
        entrarYCargar()
        // The second launch reuses the cookie saved by the first, so no key is typed.
        val a = abrir()
        assertEquals(View.GONE, caja(a))
        esperar(a, "Todo al día.")
    }

    @Test fun elServidorSeCambiaConUnaPulsacionLargaEnElTitulo() {
        val a = entrarYCargar()
        a.findViewById<TextView>(R.id.titulo).performLongClick()
        // The negative button cancels, so the address and the session must stay as they were.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The dialog's click handlers post work to the main looper; idle runs it before the
        // asserts.
        idle()
        assertEquals(base, prefs.getString("base", null))
        assertEquals(View.GONE, caja(a))

        a.findViewById<TextView>(R.id.titulo).performLongClick()
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Servidor", shadowOf(dialogo).title)
        (shadowOf(dialogo).view as EditText).setText("http://127.0.0.1:9")
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("http://127.0.0.1:9", prefs.getString("base", null))
        // A new address drops the saved cookies, and the key box comes back.
        assertNull(prefs.getString("cookies", null))
        assertEquals(View.VISIBLE, caja(a))
        assertEquals("Escribe la clave del panel", estado(a))
    }

    @Test fun laClaveBuenaEntraYGuardaLaSesion() {
        val a = abrir()
        entrar(a, "clave")
        esperar(a, "Todo al día.")
        assertEquals(View.GONE, caja(a))
        assertTrue(prefs.getString("cookies", "")!!.startsWith("panel_session="))

        // A later answer that sets one more cookie keeps the session; one that expires a cookie drops it.
        server.createContext("/api/cookie") { it.responseHeaders.add("Set-Cookie", it.requestURI.query); it.sendResponseHeaders(200, -1); it.close() }
        val api = Api(app)
        api.get("/api/cookie?tema=claro")
        // A new cookie is appended after the session cookie, with "; " between them.
        assertTrue(prefs.getString("cookies", "")!!.matches(Regex("panel_session=[^;]+; tema=claro")))
        // The query decodes to panel_session=; Max-Age=0, which must remove that cookie and keep
        // tema.
        api.get("/api/cookie?panel_session=;%20Max-Age=0")
        assertEquals("tema=claro", prefs.getString("cookies", ""))
        api.get("/api/cookie?tema=;%20Max-Age=0")
        // Once the last cookie has expired, nothing is left stored and hayClave returns false.
        assertFalse(api.hayClave())
    }

    @Test fun laClaveMalaVaciaOSinServidorNoEntra() {
        val a = abrir()
        // A blank key is expected to be turned away at once, with no wait, leaving the prompt.
        entrar(a, "   ")
        assertEquals("Escribe la clave del panel", estado(a))

        entrar(a, "otra")
        // The server answers a wrong key with 401, which the app must show as this status, an
        // amber light and a message under the field.
        esperar(a, "Clave rechazada")
        val error = a.findViewById<TextView>(R.id.claveError)
        assertEquals("Esa clave no es. Prueba otra vez.", error.text.toString())
        assertEquals(color(R.color.amarillo), semaforo(a))

        val caido = abrir(sinServidor())
        entrar(caido, "clave")
        // A connection failure turns the light red, unlike the amber of a rejected key.
        esperar { semaforo(caido) == color(R.color.rojo) }
        assertEquals("No pude hablar con el servidor. Revisa la conexión.",
            caido.findViewById<TextView>(R.id.claveError).text.toString())
        assertEquals(View.VISIBLE, caja(caido))
    }

    @Test fun laCargaGuardaLosTresArchivosYBajaLasFotosDeHoy() {
        val a = entrarYCargar()
        assertEquals(color(R.color.verde), semaforo(a))
        val guardados = File(app.filesDir, "datos").list()!!.toSet()
        // Saved names are the request paths with slashes turned into underscores, for example
        // priv/data/index.json as priv_data_index.json.
        assertTrue(guardados.containsAll(listOf("priv_data.json", "priv_data_index.json", "priv_data_$hoy.json")))
        esperar { File(app.filesDir, "fotos/_priv_img_faro.png").exists() }
    }

    @Test fun unErrorDelServidorAvisaEnAmarilloYUn401PideLaClave() {
        entrarYCargar()
        // Without today's edition the next load gets a 404 from /priv/. That must read as a server
        // error: amber, with the stored copy shown.
        File(datos, "data/$hoy.json").delete()
        val a = abrir()
        esperar(a, "El servidor no responde. Muestro lo guardado.")
        assertEquals(color(R.color.amarillo), semaforo(a))

        // a new server knows no session of the old one
        server.stop(0)
        // The new server starts with an empty session set, so the saved cookie gets a 401, and the
        // app must clear it and ask for the key.
        server = PanelServer.start(0, datos.toPath(), "clave")
        val b = abrir()
        esperar { caja(b) == View.VISIBLE }
        assertNull(prefs.getString("cookies", null))
    }

    @Test fun sinRedMuestraLoGuardadoEnRojo() {
        entrarYCargar()
        val a = abrir(sinServidor())
        esperar(a, "Sin internet. Esto es lo último que se guardó.")
        assertEquals(color(R.color.rojo), semaforo(a))
        // The agenda row comes from the data.json that the first load saved.
        assertTrue(textos(a).contains("09:00 · Reunión"))
        assertFalse(textos(a).contains("Todavía no hay datos guardados"))
    }
}
