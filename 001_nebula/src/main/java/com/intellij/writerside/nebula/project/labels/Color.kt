/*
 * Label colors, each paired with the lowercase string used as its value.
 */
package com.intellij.writerside.nebula.project.labels

enum class Color(val value: String) {
  TANGERINE("tangerine"),
  STRAWBERRY("strawberry"),
  PURPLE("purple"),
  BLUE("blue"),
  RED("red"),
  YELLOW("yellow"),
  GREEN("green"),
  MARINE("marine"),
  PRIMARY("primary"),
  BLACK("black")
}
