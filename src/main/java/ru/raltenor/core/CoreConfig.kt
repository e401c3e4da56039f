package ru.raltenor.core

class CoreConfig {
    companion object {

        var debugMode = true

        var exceptionLogger: ExceptionLogger = ExceptionLogger

        /**
         * Replaces both settings together; by default debug logging is on and the logger discards
         * everything.
         */
        fun configure(debugMode: Boolean, exceptionLogger: ExceptionLogger) {
            CoreConfig.debugMode = debugMode
            CoreConfig.exceptionLogger = exceptionLogger
        }

        /**
         * The bank's URLs stay as the code names them unless the setting "bank.url" (a system
         * property holding an origin such as https://localhost:8443) points them at another server.
         */
        @JvmStatic
        fun bankUrl(url: String): String {
            val origin = System.getProperty("bank.url")
            return if (origin.isNullOrEmpty()) url else url.replaceFirst(Regex("^https://(www\\.)?bank\\.example"), origin)
        }
    }
}
