/*
 * Forwards analytics events to Firebase Analytics through reflection, with no compile-time
 * reference to Firebase. The constructor looks up the FirebaseAnalytics class, gets its instance
 * for the given context and caches the logEvent method. If the class or a method is missing,
 * construction throws instead of yielding a handler.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.os.Bundle

import com.velvovik.sdk.base.CASAnalytics

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

class FirebaseAnalyticsHandler @Throws(
    ClassNotFoundException::class,
    IllegalAccessException::class,
    NoSuchMethodException::class,
    InvocationTargetException::class
)
constructor(context: Context) : CASAnalytics.Handler {

    private val analytics: Any
    private val logEventMethod: Method

    init {
        val clazz = Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
        val getInstanceMethod = clazz.getMethod("getInstance", Context::class.java)
        // !! throws if getInstance returns null, so a constructed handler always holds an
        // instance.
        analytics = getInstanceMethod.invoke(null, context)!!
        logEventMethod = clazz.getMethod("logEvent", String::class.java, Bundle::class.java)
    }

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    override fun log(eventName: String, content: Bundle) {
        // Exceptions thrown inside logEvent arrive wrapped in InvocationTargetException.
        logEventMethod.invoke(analytics, eventName, content)
    }
}
