package com.alriza.panel

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test

class PantallaTest : PanelTest() {

    @Test fun sinSesionPideLaClaveYMuestraLasSeisPestanas() {
        val a = abrir()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.claveBox).visibility)
        assertEquals("Escribe la clave del panel", estado(a))
        assertEquals(color(R.color.amarillo), semaforo(a))
        val tabs = a.findViewById<LinearLayout>(R.id.tabs)
        assertEquals(listOf("Agenda", "Matutino", "Apps", "Economía", "Cierre", "Cine"),
            (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text.toString() })
    }
}
