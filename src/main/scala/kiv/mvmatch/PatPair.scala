package kiv.mvmatch

import scala.language.implicitConversions

/** A pair of patterns, matching pairs of objects. */
case class PatPair[+A, +B](patleft: Pat[A], patright: Pat[B]) extends Pat[(A, B)]

object PatPair {
  def toPatPair[A, B](p1: Pat[A], p2: Pat[B]): PatPair[A, B] = PatPair(p1, p2)
  /** A pair of patterns written as a tuple is the pattern of pairs. */
  implicit def toPatPair[A, B](pp: (Pat[A], Pat[B])): PatPair[A, B] = PatPair(pp._1, pp._2)
}
