package kiv.parser

/** A system type variable, created during type inference. */
case class PreSysTyOv(systyovnum: Int) extends PreType
