/*
 * Type application that overrides pretyco and pretypeargs, so pretyco is not null here.
 */
package kiv.parser

case class PreTyAp(override val pretyco: PreTyCo, override val pretypeargs: List[PreType]) extends PreType
