// Stand-in for the IDE platform: a project opened on a folder, holding its services and message bus.
package com.intellij.openapi.project

import com.intellij.util.messages.MessageBus
import java.nio.file.Path

class Project(val basePath: String) {
    val name: String get() = Path.of(basePath).fileName.toString()
    val messageBus = MessageBus()
    private val services = HashMap<Class<*>, Any>()

    /** Each service class is made once, with a (Project) or a no-argument constructor. */
    fun <T> getService(serviceClass: Class<T>): T = synchronized(services) {
        services[serviceClass]?.let { return serviceClass.cast(it) }
        val constructor = serviceClass.declaredConstructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
        val service: Any = constructor?.newInstance(this) ?: serviceClass.getDeclaredConstructor().newInstance()!!
        services[serviceClass] = service
        serviceClass.cast(service)
    }
}
