package kiv.proof

import kiv.expr.Xov
import kiv.util.{KivType, Typeerror}

/**
 * The comment of a proof tree node: a Cosicomment records the rule step that made the node, a
 * Text is a plain label, Novalidation marks trees that are not proofs (e.g. statistic trees).
 * The accessors throw a Typeerror on the kinds that lack the field.
 */
abstract class Comment extends KivType {
  def cosicommentp: Boolean = false
  def textp: Boolean = false
  def novalidationp: Boolean = false
  def comtext: String = throw Typeerror(List(getClass.getSimpleName + ".comtext undefined"))
  def comhist: History = throw Typeerror(List(getClass.getSimpleName + ".comhist undefined"))
  def cominfo: Goalinfo = throw Typeerror(List(getClass.getSimpleName + ".cominfo undefined"))
  def string: String = throw Typeerror(List(getClass.getSimpleName + ".string undefined"))
  /** The variables the comment mentions: those of the rule argument of a rule step. */
  def vars: List[Xov] = if (cosicommentp) comhist.histrulearg.vars else Nil
}
