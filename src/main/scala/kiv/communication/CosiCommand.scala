package kiv.communication

/**
 * A command to the prover, as the user interface sends it or as a command adds it to the list of
 * commands still to run (Devinfo.devinfocurrentcommands).
 */
abstract class CosiCommand
