/*
 * Writes SDK log lines to Android's Log, prefixing each message with the calling method's name as
 * "[name]" and, for callers inside com.garsavan, appending "Garsavan" to the tag. Output is on
 * when a system-property flag (read once on a background thread) is set, when enableLogs is set,
 * or when a call passes forceLogging. info, warn and error also hand the decorated tag and message
 * to registered listeners on the main thread, but debug does not. Caller names come from a fresh
 * Throwable's stack trace, skipping frames of this object.
 */
package com.garsavan.ads.util

import android.util.Log
import kotlin.concurrent.thread

object GarsavanLogger {

    private const val TAG = "Garsavan"

    @JvmStatic
    var enableLogs = false

    /**
     * Reading this first touches adb, which starts the property read; until that thread finishes,
     * only enableLogs or forceLogging turns logging on.
     */
    private val isLoggingEnabled: Boolean
        get() = adb.isLogsPropertyEnabled || enableLogs

    private val uiHandler by lazy { android.os.Handler(android.os.Looper.getMainLooper()) }
    private val adb: Adb by lazy(::AdbImpl)
    /**
     * Because this is a set, adding the same listener twice keeps one entry, and copy-on-write
     * lets fireListeners iterate while other threads add or remove.
     */
    private val listeners = java.util.concurrent.CopyOnWriteArraySet<LoggerListener>()

    interface LoggerListener {
        fun onLog(tag: String, msg: String)
    }

    @JvmStatic
    fun addListener(loggerListener: LoggerListener) {
        listeners.add(loggerListener)
    }

    @JvmStatic
    fun removeListener(loggerListener: LoggerListener) {
        listeners.remove(loggerListener)
    }

    fun debug(tag: String = TAG, msg: String, forceLogging: Boolean = false) {
        if (isLoggingEnabled || forceLogging) {
            Log.d(postfixWithTagName(tag), prefixWithMethodName(msg))
        }
    }

    @JvmStatic
    @JvmOverloads
    fun info(tag: String, msg: String, forceLogging: Boolean = false) {
        if (isLoggingEnabled || forceLogging) {
            val postfixWithTagName = postfixWithTagName(tag)
            val prefixWithMethodName = prefixWithMethodName(msg)
            Log.i(postfixWithTagName, prefixWithMethodName)
            fireListeners(postfixWithTagName, prefixWithMethodName)
        }
    }

    fun warn(
        tag: String = TAG,
        msg: String,
        exception: Throwable? = null,
        forceLogging: Boolean = false,
        ) {
        if (isLoggingEnabled || forceLogging) {
            val postfixWithTagName = postfixWithTagName(tag)
            val prefixWithMethodName = prefixWithMethodName(msg)
            Log.w(postfixWithTagName, prefixWithMethodName, exception)
            fireListeners(postfixWithTagName, prefixWithMethodName)
        }
    }

    fun error(
        tag: String = TAG,
        msg: String,
        exception: Throwable? = null,
        forceLogging: Boolean = false,
        ) {
        if (isLoggingEnabled || forceLogging) {
            val postfixWithTagName = postfixWithTagName(tag)
            val prefixWithMethodName = prefixWithMethodName(msg)
            Log.e(postfixWithTagName, prefixWithMethodName, exception)
            fireListeners(postfixWithTagName, prefixWithMethodName)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun tlog(msg: String, throwable: Throwable? = null) {
        val tag = "=="
        // keep only the SDK's own stack trace elements
        if (throwable != null) {
            // Replaces the stack trace of the caller's own throwable, so later users of it see
            // only frames whose class starts with "com.garsavan".
            throwable.stackTrace = throwable.stackTrace.filter { it.className.startsWith("com.garsavan") }.toTypedArray()
        }
        // Logs at info level with tag "==tlog==" regardless of isLoggingEnabled, and never
        // notifies listeners.
        Log.i("${tag}tlog$tag", prefixWithMethodName(msg), throwable)
    }

    private fun getCallingMethodName(): String {
        val stack = getStackTraceElements()
        val trace = findMostRelevantStackTrace(stack)
        val className = trace.className
        val methodName = trace.methodName
        // Coroutine frames carry no useful method name, so it is taken from the class name:
        // "com.garsavan.Foo$load$1" with invokeSuspend gives "load", and with emit gives "load".
        return when (methodName) {
            "invokeSuspend" -> className.removeSuffix("\$1").substringAfterLast("$")
            "emit" -> extractBetweenDollars(className)
            else -> methodName
        }
    }

    /**
     * Returns the text between the first and second '$', so "a.B$run$2" gives "run"; check throws
     * IllegalStateException when there are fewer than two.
     */
    private fun extractBetweenDollars(input: String): String {
        val start = input.indexOf('$')
        check(start != -1)
        val end = input.indexOf('$', startIndex = start + 1)
        check(end != -1)
        return input.substring(start + 1, end)
    }

    private fun postfixWithTagName(tag: String): String {
        val postFix = "Garsavan"
        // Tags already containing "Garsavan" in any case are kept. An SDK caller's "Ads" becomes
        // "AdsGarsavan"; callers outside com.garsavan keep their tag.
        return if (tag.contains(postFix, ignoreCase = true)) {
            tag
        } else {
            val stack = getStackTraceElements()
            val trace = findMostRelevantStackTrace(stack)
            val packageName = trace.className
            if (packageName.startsWith("com.garsavan")) {
                tag.plus(postFix)
            } else {
                tag
            }
        }
    }

    /**
     * Any exception while finding the caller, such as a failed check in extractBetweenDollars or
     * an empty stack, leaves the message undecorated.
     */
    private fun prefixWithMethodName(msg: String): String =
        try {
            "[${getCallingMethodName()}] $msg"
        } catch (e: Exception) {
            msg
        }

    /**
     * Picks the first frame whose class name differs from this object's canonical name, falling
     * back to the top frame when none does.
     */
    private fun findMostRelevantStackTrace(array: Array<StackTraceElement>): StackTraceElement {
        return array.firstOrNull { it.className != GarsavanLogger::class.java.canonicalName }
            ?: array.first()
    }

    private fun getStackTraceElements(): Array<StackTraceElement> =
        Throwable().stackTrace

    /**
     * Each listener is posted to the main looper, so onLog runs later on the main thread rather
     * than inside the logging call; the tag goes through postfixWithTagName again there, and a tag
     * already holding "Garsavan" comes back unchanged.
     */
    private fun fireListeners(tag: String, msg: String) {
        listeners.forEach { loggerListener ->
            uiHandler.post { loggerListener.onLog(postfixWithTagName(tag), msg) }
        }
    }

    internal interface Adb {
        var isLogsPropertyEnabled: Boolean
    }

    private class AdbImpl : Adb {

        companion object {
            private const val PROPERTY_GARSAVAN_ENABLE_LOGS = "debug.garsavan.internal_logging"
        }

        /**
         * Written by the thread started in init and read by any logging thread, so it is volatile,
         * and it stays false until that read completes.
         */
        @Volatile
        override var isLogsPropertyEnabled = false

        init {
            // the system property is read on a background thread
            thread {
                isLogsPropertyEnabled = canShowLogs()
            }
        }

        /**
         * Yields true only when the property value is "true", ignoring case; an absent or
         * different value gives false.
         */
        private fun canShowLogs() =
            AndroidHandler.getAndroidSystemProperty(PROPERTY_GARSAVAN_ENABLE_LOGS).toBoolean()
    }
}
