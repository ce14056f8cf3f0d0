// Stand-in for the IDE platform: the context handed from a pattern to its reference provider.
package com.intellij.util

class ProcessingContext
