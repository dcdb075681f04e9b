package com.priletra.android.logger

import android.util.Log

/**
 * Log writer of the client libraries: a message goes to the Android log at its level, under the
 * name of its tag.
 */
class Logger {

    enum class Level(val priority: Int) {
        DEBUG(Log.DEBUG),
        ERROR(Log.ERROR)
    }

    enum class Tag {
        MIDDLEWARE,
        LOAD_BALANCER
    }

    companion object {
        /**
         * Writes message when enabled is true; with false the message is dropped.
         */
        fun log(message: String, enabled: Boolean, level: Level, tag: Tag) {
            if (enabled) {
                Log.println(level.priority, tag.name, message)
            }
        }
    }
}
