package com.alriza.panel;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0e001c;
        public static int clave_titulo = 0x7f0e002f;
        public static int clave_pista = 0x7f0e002e;
        public static int entrar = 0x7f0e0031;
        public static int cargando = 0x7f0e002a;
    }

    public static final class id {
        private id() {
        }

        public static int titulo = 0x7f0801e2;
        public static int claveBox = 0x7f080076;
        public static int clave = 0x7f080075;
        public static int claveError = 0x7f080077;
        public static int entrar = 0x7f0800ba;
        public static int estado = 0x7f0800bc;
        public static int tabs = 0x7f0801be;
        public static int contenido = 0x7f080082;
        public static int semaforo = 0x7f080195;
    }

    public static final class color {
        private color() {
        }

        public static int fondo = 0x7f05005f;
        public static int barra = 0x7f050022;
        public static int barraTexto = 0x7f050023;
        public static int amarillo = 0x7f05001b;
        public static int rojo = 0x7f0503ab;
        public static int verde = 0x7f0503ba;
        public static int texto = 0x7f0503b6;
        public static int titulo = 0x7f0503b7;
        public static int pie = 0x7f05039f;
        public static int pieTexto = 0x7f0503a0;
        public static int error = 0x7f05005c;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Panel = 0x7f0f02b8;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
    }
}
