/*
 * Drives the action buttons, the outgoing queue and photo caching through MainActivity against the
 * local HTTP server that PanelTest starts. Each test first logs in and loads. It then either
 * clicks a button in the content area or calls Queue and Api directly. It checks the button label,
 * the semaphore colour, the queue file in filesDir and the lines the server appended to
 * outbox.jsonl. A dead address is set through apuntar or Api.base, and the live server stays up,
 * so restoring the address makes sending work again.
 */
package com.alriza.panel

import android.widget.ImageView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** Action buttons, the queue and photos (jobs 12 and 13). */
class AccionesTest : PanelTest() {
    /**
     * The queue is stored as a JSON array in cola.json; readText throws if the file does not
     * exist, so call this only after the app has written it.
     */
    private fun cola() = JSONArray(File(app.filesDir, "cola.json").readText())

    @Test fun unBotonEnviaLaAccionAlServidor() {
        val a = entrarYCargar()
        tab(a, "Matutino")
        val evento = boton(a.findViewById(R.id.contenido), "Evento")
        evento.performClick()
        // The label changes only after the background send returns, so wait for it instead of
        // asserting right after the click.
        esperar { evento.text == "✓ Enviado" }
        assertEquals(color(R.color.verde), semaforo(a))
        // single() both reads the posted body and asserts that exactly one action reached the
        // server.
        val enviada = JSONObject(salida().single())
        assertEquals("actividad.matutino.crear_evento", enviada.getString("type"))
        assertEquals("Abre el mercado", enviada.getJSONObject("data").getString("title"))
        assertEquals(0, cola().length())
    }

    @Test fun sinServidorLaAccionQuedaPendienteHastaLaProximaCarga() {
        val a = entrarYCargar()
        tab(a, "Matutino")
        // Only the stored address changes; the open activity keeps the data it already loaded, so
        // the click below is the request that meets the dead address.
        apuntar(sinServidor())
        val seguir = boton(a.findViewById(R.id.contenido), "Seguir")
        seguir.performClick()
        esperar(a, "Guardado. Se envía solo al volver la conexión.")
        assertEquals("⏳ Pendiente", seguir.text.toString())
        assertEquals(color(R.color.amarillo), semaforo(a))
        assertEquals(1, cola().length())
        assertTrue(salida().isEmpty())

        // abrir() with no argument points back at the live server, and the fresh load is expected
        // to empty the queue before the status reaches up to date.
        esperar(abrir(), "Todo al día.")
        assertEquals(0, cola().length())
        assertEquals("actividad.matutino.seguir_tema", JSONObject(salida().single()).getString("type"))
    }

    @Test fun laColaGuardaElOrdenSiFallaElEnvioYLoMantieneAlEnviar() {
        entrarYCargar()
        val queue = Queue(app)
        listOf("uno", "dos", "tres").forEach { queue.agregar(cuerpoAccion(Tipo.SEGUIR, it)) }
        val api = Api(app)
        val vivo = api.base
        api.base = sinServidor()
        // enviar returns how many actions stay queued: all 3 fail against the dead address, then 0
        // remain once base points back at the live server.
        assertEquals(3, queue.enviar(api))
        api.base = vivo
        assertEquals(0, queue.enviar(api))
        // Titles come back in insertion order, so a failed round must not reorder the queue.
        assertEquals(listOf("uno", "dos", "tres"), salida().map { JSONObject(it).getJSONObject("data").getString("title") })
    }

    @Test fun laFotoSeBajaConLaSesionYSeVeSinRed() {
        val a = entrarYCargar()
        // The cached name is the request path priv/img/faro.png with slashes turned into
        // underscores; the download runs in the background, so wait for the file.
        esperar { File(app.filesDir, "fotos/_priv_img_faro.png").exists() }
        tab(a, "Matutino")
        assertTrue(vistas(a.findViewById(R.id.contenido)).filterIsInstance<ImageView>().single().drawable != null)

        // The second launch has no network, so the image can only come from the file cached by the
        // first.
        val offline = abrir(sinServidor())
        esperar(offline, "Sin internet. Esto es lo último que se guardó.")
        tab(offline, "Matutino")
        val foto = vistas(offline.findViewById(R.id.contenido)).filterIsInstance<ImageView>().single()
        esperar { foto.drawable != null }
    }
}
