package kiv.mvmatch

import scala.language.implicitConversions

/** A list of patterns, matching lists of objects of the same length. */
case class PatList[+A](pats: List[Pat[A]]) extends Pat[List[A]]

object PatList {
  implicit def toPatList[A](pats: List[Pat[A]]): PatList[A] = PatList(pats)
}
