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
    }
}
