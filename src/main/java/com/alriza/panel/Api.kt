/*
 * Wraps an OkHttp client for the panel server and keeps the base URL and session cookies in the
 * "panel" SharedPreferences, so both survive restarts. entrar posts the password to /api/login,
 * and the cookie jar stores whatever cookies the reply sets. get, bytes and enviarAccion then send
 * those cookies back on later calls. Every call blocks and turns any code other than 200 into a
 * ServerException, so base must be set before any request.
 */
package com.alriza.panel

import android.content.Context
import android.content.SharedPreferences

import java.util.concurrent.TimeUnit

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

// Las cookies de sesión se guardan en SharedPreferences como "nombre=valor; ..."
// y se devuelven con el host de cada petición y path "/".
class Api(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("panel", Context.MODE_PRIVATE)
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                if (cookies.isEmpty()) return
                // las nuevas reemplazan a las guardadas del mismo nombre; las vencidas se borran
                val vivas = loadForRequest(url).filter { g -> cookies.none { it.name == g.name } } +
                    cookies.filter { it.expiresAt > System.currentTimeMillis() }
                if (vivas.isEmpty()) prefs.edit().remove("cookies").apply()
                else prefs.edit().putString("cookies", vivas.joinToString("; ") { "${it.name}=${it.value}" }).apply()
            }
            // Stored cookies carry no domain or expiry, so each one is rebuilt for whatever host
            // the request goes to.
            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                val raw = prefs.getString("cookies", null) ?: return emptyList()
                return raw.split("; ").mapNotNull { par ->
                    val i = par.indexOf('=')
                    // Entries without '=' or with an empty name are dropped, and the value keeps
                    // any later '=', so "a=b=c" gives name a and value "b=c".
                    if (i <= 0) null
                    else Cookie.Builder().name(par.substring(0, i)).value(par.substring(i + 1))
                        .domain(url.host).path("/").build()
                }
            }
        })
        .build()

    var base: String
        get() = prefs.getString("base", "") ?: ""
        set(v) { prefs.edit().putString("base", v.trimEnd(*charArrayOf())).apply() }

    /**
     * Only checks that a cookie string is stored, not that the session is still valid on the
     * server.
     */
    fun hayClave(): Boolean = prefs.getString("cookies", null) != null
    fun olvidarClave() { prefs.edit().remove("cookies").apply() }

    /** true = entró; false = 401/429; excepción con cualquier otro código o si no hubo respuesta. */
    fun entrar(clave: String): Boolean {
        client.newCall(Request.Builder()
            .url("$base/api/login")
            .post(JSONObject().put("password", clave).toString().toRequestBody("application/json".toMediaType()))
            .build()).execute().use {
            if (it.code == 200) return true
            if (it.code == 401 || it.code == 429) return false
            throw ServerException(it.code)
        }
    }

    fun get(path: String): String {
        client.newCall(Request.Builder().url("$base$path").get().build()).execute().use {
            if (it.code != 200) throw ServerException(it.code)
            // A missing body yields an empty string rather than an error.
            return it.body?.string() ?: ""
        }
    }

    fun bytes(path: String): ByteArray {
        client.newCall(Request.Builder().url("$base$path").get().build()).execute().use {
            if (it.code != 200) throw ServerException(it.code)
            return it.body?.bytes() ?: ByteArray(0)
        }
    }

    // Lanza si la respuesta no es 200 (la cola la guarda y la reintenta
    // después).
    fun enviarAccion(cuerpo: String) {
        client.newCall(Request.Builder()
            .url("$base/api/outbox")
            .post(cuerpo.toRequestBody("application/json".toMediaType()))
            .build()).execute().use {
            if (it.code != 200) throw ServerException(it.code)
        }
    }
}
