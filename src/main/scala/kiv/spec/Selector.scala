package kiv.spec

import kiv.expr.Op
import kiv.util.KivType

/** A selector of a constructor of a data sort, with its comment. */
case class Selector(selectorfct: Op, selectorcomment: String) extends KivType with MorphismFctSelector
