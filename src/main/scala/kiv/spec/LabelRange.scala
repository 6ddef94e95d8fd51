package kiv.spec

import kiv.util.KivType

/**
 * The labels from fromlabel to tolabel (in the order in which they stand in the declarations).
 */
case class LabelRange(fromlabel: String, tolabel: String) extends KivType
