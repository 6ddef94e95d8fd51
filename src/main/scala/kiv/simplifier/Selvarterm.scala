package kiv.simplifier

import kiv.expr.Op
import kiv.util.KivType

/**
 * Which equations are used to substitute a term: an equation f(...) = t is substituted when f is
 * one of selops, and never when f is one of noselops.
 */
case class Selvarterm(selops: List[Op], noselops: List[Op]) extends KivType
