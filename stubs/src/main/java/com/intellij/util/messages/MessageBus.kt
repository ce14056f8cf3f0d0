// Stand-in for the IDE platform: topics, a synchronous publisher and subscriptions.
package com.intellij.util.messages

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L>(val displayName: String, val listenerClass: Class<L>)

class MessageBus {
    private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    /** A proxy that calls every subscriber of the topic at once. */
    fun <L> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            subscribers.filter { it.first == topic }.forEach { method.invoke(it.second, *(args ?: emptyArray())) }
            null
        }
    )

    fun connect() = MessageBusConnection(subscribers)

    class MessageBusConnection internal constructor(private val subscribers: MutableList<Pair<Topic<*>, Any>>) {
        fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
            subscribers.add(topic to handler)
        }
    }
}
