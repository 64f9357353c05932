/*
 * Feeds raw JSON strings straight to the Edicion and Secciones parsers, with no server or activity
 * involved. Bad, empty or wrong-shaped text must give no rows, and missing fields must fall back
 * to defaults.
 */
package com.alriza.panel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How stored editions are read when their JSON is bad, empty or partial. */
@RunWith(RobolectricTestRunner::class)
class LecturaTest {

    @Test fun textoMaloOVacioNoDaFilas() {
        // Covers empty text, non-JSON, a top-level array and an object with none of the expected
        // keys; every parser must return an empty list rather than throw.
        for (texto in listOf("", "no es json", "[1, 2]", "{}")) {
            assertTrue(Edicion.leer(texto).isEmpty())
            assertTrue(Secciones.deApps(texto).isEmpty())
            assertTrue(Secciones.deEconomia(texto).isEmpty())
            assertTrue(Secciones.deNoticias(texto).isEmpty())
            assertTrue(Secciones.deCierre(texto).isEmpty())
        }
    }

    @Test fun unaNoticiaSinSugerenciaSeSigue() {
        val n = Edicion.leer("""{"morning":[{"title":"Tranvía"}]}""").single()
        // A missing suggest maps to SEGUIR, and a missing photo gives the empty string.
        assertEquals(Tipo.SEGUIR, Tipo.desde(n.suggest))
        assertEquals("", n.foto)
    }

    @Test fun unVersoVacioNoAgregaFilaYElMatutinoVacioGanaALasNotas() {
        // A verse whose text is only blank adds no row, leaving just the note.
        assertEquals(listOf("Nota"), Secciones.deApps("""{"notes":[{"title":"Nota"}],"verse":{"ref":"Salmo","text":" "}}""").map { it.titulo })
        // An empty morning array still counts as present, so the notes are not used in its place.
        assertTrue(Secciones.deNoticias("""{"morning":[],"notes":[{"title":"Nota"}]}""").isEmpty())
    }
}
