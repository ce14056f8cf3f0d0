// Stand-in for the IDE platform: a target of a symbol reference.
package com.intellij.model

interface Symbol
