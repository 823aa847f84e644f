// Stand-in for the AppLovin SDK's communicator (an ad service that can't be had here): only the
// members this library calls. It keeps subscriptions; nothing here publishes to them.
package com.applovin.communicator

import android.content.Context
import android.os.Bundle

class AppLovinCommunicator private constructor() {

    private val subscribers = mutableMapOf<String, MutableList<AppLovinCommunicatorSubscriber>>()

    @Synchronized
    fun subscribe(subscriber: AppLovinCommunicatorSubscriber, topic: String) {
        subscribers.getOrPut(topic) { mutableListOf() }.add(subscriber)
    }

    companion object {
        private val instance = AppLovinCommunicator()

        @JvmStatic
        fun getInstance(): AppLovinCommunicator = instance

        @Deprecated("Use getInstance()")
        @JvmStatic
        fun getInstance(context: Context): AppLovinCommunicator = instance
    }
}

class AppLovinCommunicatorMessage(val messageData: Bundle)

interface AppLovinCommunicatorSubscriber {
    fun onMessageReceived(message: AppLovinCommunicatorMessage)
    fun getCommunicatorId(): String
}
