package com.alriza.panel

// Una noticia de la edición: {id,title,category,paragraphs,suggest,photo}.
data class Noticia(
    val id: String,
    val titulo: String,
    val categoria: String,
    val parrafos: List<String>,
    val suggest: String,
    val foto: String,  // nombre del archivo de la foto — "" si no tiene
)
