/*
 * Program of the assignments asgs; with an empty list and no pp_mixin it has no location.
 */
package kiv.parser

case class PreParasg1(asgs: List[PreAssign]) extends PreProg
