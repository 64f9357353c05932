package com.alriza.panel

import java.io.IOException

/** Error del servidor con su código. */
class ServerException(val code: Int) : IOException("servidor $code")
