package kiv.dataasm

/** The formulas given by the user, still to be proved. */
case object StrengthenedFormulas extends POFormulasOptions
