/*
 * Checks what each of the six tabs shows from published JSON, reading the texts and buttons of the
 * content area in view order. Each test first publishes its own files over the defaults from
 * PanelTest, then logs in and loads. For Apps, Economía and Cine the tests wait again after
 * switching tab, until the status settles. Most tests compare exact lists, so they pin both the
 * labels and the row order of a section.
 */
package com.alriza.panel

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The six tabs (jobs 5 to 11). */
class PestanasTest : PanelTest() {

    @Test fun agendaMuestraEventosRecordatoriosDeHoyYAccionesPendientes() {
        // Includes an event with an empty summary but a displayLabel, one with only a label, and a
        // reminder dated another day that must not appear.
        publicar("data.json", """{"today":{"events":[{"time":"09:00","summary":"Reunión"},
            {"time":"13:30","summary":"","displayLabel":"Comida"},{"label":"Día del libro"}]},
            "reminders":{"items":[{"date":"$hoy","timeLabel":"18:00","title":"Llamar"},
            {"date":"2000-01-01","timeLabel":"10:00","title":"Viejo"}]}}""")
        entrarYCargar()
        // The action is queued after loading, so the offline launch below shows the pending count.
        Queue(app).agregar(cuerpoAccion(Tipo.SEGUIR, "Tranvía"))
        val a = abrir(sinServidor())
        esperar(a, "Sin internet. Esto es lo último que se guardó.")
        // Rows keep the published order; the pending count comes from the local queue, not from
        // the server.
        assertEquals(listOf("Agenda de hoy", "09:00 · Reunión", "13:30 · Comida", "Día del libro",
            "Recordatorios de hoy", "18:00 · Llamar", "Pendiente de enviar", "1 acciones esperando conexión."), textos(a))
    }

    @Test fun matutinoMuestraCadaNoticiaConSuBotonSugeridoYSeguir() {
        // The third suggest, "Evento" with a capital, is expected to add no button of its own,
        // only Seguir.
        publicar("data/$hoy.json", """{"morning":[
            {"title":"Abre el mercado","category":"Ciudad","paragraphs":["Sábado.","Música."],"suggest":"evento"},
            {"title":"Vence el plazo","category":"Trámites","suggest":"recordatorio"},
            {"title":"Tranvía","category":"Transporte","suggest":"Evento"}]}""")
        val a = entrarYCargar()
        tab(a, "Matutino")
        val textos = textos(a)
        // Only the first paragraph of an item is shown, so "Música." must be absent.
        assertEquals(listOf("Matutino · 3 noticias", "Ciudad", "Abre el mercado", "Sábado.", "Evento", "Seguir"), textos.take(6))
        assertFalse(textos.contains("Música."))
        // A suggested button comes before Seguir, and every item gets a Seguir.
        assertEquals(listOf("Evento", "Seguir", "Recordatorio", "Seguir", "Seguir"),
            vistas(a.findViewById(R.id.contenido)).filterIsInstance<Button>().map { it.text.toString() })
    }

    @Test fun appsBajaLaEdicionMasNuevaDelIndiceConSusNotasYElVerso() {
        // Only the newest date in the index, which is also the last one listed, should be read, so
        // "Vieja" must not appear.
        publicar("data/apps-2026-01-01.json", """{"notes":[{"title":"Vieja"}]}""")
        publicar("data/apps-2026-02-01.json", """{"notes":[{"title":"Lector","category":"Herramientas"}],
            "verse":{"ref":"Salmo 23:1","text":"Nada me faltará."}}""")
        val a = entrarYCargar()
        tab(a, "Apps")
        esperar(a, "Todo al día.")
        assertEquals(color(R.color.verde), semaforo(a))
        // The count of 2 includes the verse as well as the note; the verse row shows its ref
        // before the label and the text.
        assertEquals(listOf("Apps · 2", "Lector", "Herramientas", "Salmo 23:1", "Verso del día", "Nada me faltará."), textos(a))
    }

    @Test fun economiaMuestraUnaFilaPorDato() {
        publicar("data/eco-$hoy.json", """{"rows":[{"emoji":"💶","name":"Euro","value":"1,05","change":"+0,2%","note":"Sube."},
            {"name":"Gasolina","value":"1,58"}]}""")
        val a = entrarYCargar()
        tab(a, "Economía")
        esperar(a, "Todo al día.")
        // A row without an emoji starts with a space, and with no change or note only the value
        // follows.
        assertEquals(listOf("Economía · 2", "💶 Euro", "1,05 · +0,2%", "Sube.", " Gasolina", "1,58"), textos(a))
    }

    @Test fun cierreMuestraLaListaDeDataJson() {
        val a = entrarYCargar()
        tab(a, "Cierre")
        // Cierre reads closing from data.json, so no extra file needs to be published.
        assertEquals(listOf("Cierre · 1", "Fin del día", "Resumen", "Todo en calma."), textos(a))
    }

    @Test fun cineMuestraLasNotasSiNoHayMatutino() {
        // This edition has notes and no morning key, so the notes are shown.
        publicar("data/cine-$hoy.json", """{"notes":[{"title":"Estreno","category":"Drama"}]}""")
        val a = entrarYCargar()
        tab(a, "Cine")
        esperar(a, "Todo al día.")
        assertEquals(listOf("Cine · 1", "Estreno", "Drama"), textos(a))
    }

    @Test fun unaSeccionNoPublicadaOSinRedLoDice() {
        val a = entrarYCargar()
        tab(a, "Cine")
        // The index lists cine for today but no file exists, so the fetch gets a 404.
        esperar(a, "Esa sección no está publicada todavía.")
        assertEquals(color(R.color.amarillo), semaforo(a))
        assertTrue(textos(a).contains("No hay nada guardado de esta sección."))

        // Points at a dead address without relaunching; the next tab fetch is expected to use it.
        apuntar(sinServidor())
        tab(a, "Economía")
        // Nothing is stored for Economía, so being offline gives a red light and a different
        // message.
        esperar(a, "Sin internet. No tengo esa sección guardada.")
        assertEquals(color(R.color.rojo), semaforo(a))
    }
}
