/*
 * These methods map one assignment under a signature mapping. Each returns an optional program to
 * run first, plus the assignments that replace it. Because a variable may map to several
 * variables, one assignment can become many. Only ap_hmap can produce a prelude program, taken
 * from mapping an expression right side.
 */
package kiv.prog

import kiv.expr._
import kiv.spec.{ApplyMapping, Morphism, Sigmap}
import kiv.util.Typeerror

/**
 * Mapping of assignments (see ApplyMappingProg). A variable may be mapped to several variables;
 * an assignment then becomes one assignment for each of them. The first part of the result is
 * the program that has to run before the assignments (to compute mapped terms).
 */
trait ApplyMappingAssign { self: Assign =>

  /**
   * This pairs the variables and terms by position. For example, x to (x1, x2) and t to (t1, t2)
   * gives x1 := t1 and x2 := t2. Lengths 2 and 1 throw a Typeerror.
   */
  private def zipasgs(xs: List[Xov], ts: List[Expr]): List[Assign] = {
    if (xs.length != ts.length)
      throw Typeerror(List("apply mapping: assignment " + self + " maps to different numbers of variables and terms"))
    xs.zip(ts).map { case (x, t) => Asg(x, t) }
  }

  /**
   * Used where the right side maps to exactly one thing, so the variable must too.
   */
  private def singlexov(xs: List[Xov]): Xov =
    if (xs.length == 1) xs.head
    else throw Typeerror(List("apply mapping: variable of assignment " + self + " mapped to a tuple"))

  def ap_simplehmap(hmap: Sigmap): (Option[PExpr], List[Assign]) = self match {
    case Asg(x, t: Expr) =>
      // When the mapped list equals List(self), the original object is returned.
      val res = zipasgs(x.ap_hmap_xov(hmap), t.ap_simplehmap(hmap))
      (None, if (res == List(self)) List(self) else res)
    // A non-expression right side becomes a single program, so the assignment stays single.
    case Asg(x, t) =>
      val sx = singlexov(x.ap_hmap_xov(hmap))
      val st = t.ap_simplehmap_pexpr(hmap)
      (None, List(if ((sx eq x) && (st eq t)) self else Asg(sx, st)))
    // A random assignment to a tuple becomes one random assignment per variable.
    case Rasg(x) =>
      val sxs = x.ap_hmap_xov(hmap)
      (None, if (sxs == List(x)) List(self) else sxs.map(Rasg(_)))
    case Casg(x, t) =>
      val sx = singlexov(x.ap_hmap_xov(hmap))
      val sts = t.ap_simplehmap(hmap)
      // A set term that maps to a tuple has no single set to choose from, so this throws.
      if (sts.length != 1) throw Typeerror(List("apply mapping: set of assignment " + self + " mapped to a tuple"))
      (None, List(if ((sx eq x) && (sts.head eq t)) self else Casg(sx, sts.head)))
  }

  def ap_hmap(hmap: Sigmap): (Option[PExpr], List[Assign]) = self match {
    case Asg(x, t: Expr) =>
      val (optprog, sts) = t.ap_hmap(hmap)
      val res = zipasgs(x.ap_hmap_xov(hmap), sts)
      (optprog, if (res == List(self)) List(self) else res)
    case Asg(x, t) =>
      val sx = singlexov(x.ap_hmap_xov(hmap))
      val st = t.ap_hmap_pexpr(hmap)
      (None, List(if ((sx eq x) && (st eq t)) self else Asg(sx, st)))
    case Casg(x, t) =>
      val sx = singlexov(x.ap_hmap_xov(hmap))
      val (optprog, sts) = t.ap_hmap(hmap)
      if (sts.length != 1) throw Typeerror(List("apply mapping: set of assignment " + self + " mapped to a tuple"))
      (optprog, List(if ((sx eq x) && (sts.head eq t)) self else Casg(sx, sts.head)))
    // Random assignments have no term, so no prelude can arise.
    case Rasg(_) => ap_simplehmap(hmap)
  }

  /**
   * The morphism keeps one variable per variable, so one assignment stays one; unchanged parts
   * return self.
   */
  def ap_morphism(morphism: Morphism): Assign = self match {
    case Asg(x, t) =>
      val sx = x.ap_morphism_xov(morphism)
      val st = t.ap_morphism(morphism)
      if ((sx eq x) && (st eq t)) self else Asg(sx, st)
    case Rasg(x) =>
      val sx = x.ap_morphism_xov(morphism)
      if (sx eq x) self else Rasg(sx)
    case Casg(x, t) =>
      val sx = x.ap_morphism_xov(morphism)
      val st = t.ap_morphism(morphism)
      if ((sx eq x) && (st eq t)) self else Casg(sx, st)
  }
}
