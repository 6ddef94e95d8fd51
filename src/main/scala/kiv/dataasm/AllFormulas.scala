package kiv.dataasm

/** The strengthened and the established formulas. */
case object AllFormulas extends POFormulasOptions
