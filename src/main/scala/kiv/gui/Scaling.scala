package kiv.gui

/**
 * The scale factors of the user interface: of the fonts and of the drawn proof trees (1 is the
 * normal size). The user interface sets them at its start.
 */
object Scaling {
  var fontscale: Float = 1.0f
  var treescale: Float = 1.0f
}
