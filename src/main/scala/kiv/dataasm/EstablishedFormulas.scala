package kiv.dataasm

/** The formulas already established (proved for a base ASM). */
case object EstablishedFormulas extends POFormulasOptions
