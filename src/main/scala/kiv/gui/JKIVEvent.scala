package kiv.gui

/**
 * A message from the prover to the user interface that needs no answer
 * (JKIVDialogInterface.jkiv_send_scala).
 */
abstract class JKIVEvent
