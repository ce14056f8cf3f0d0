// Stand-in for the IDE platform: marks a service class that Project.getService creates.
package com.intellij.openapi.components

annotation class Service(vararg val value: Level = []) {
    enum class Level { APP, PROJECT }
}
