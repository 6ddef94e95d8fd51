/*
 * Decides whether two expressions are equal under a set of equations. It turns side conditions
 * into boolean-typed equations, then keeps four rewrite systems complete: one for constants, one
 * for uninterpreted applications, one for associative operators and one for
 * associative-commutative operators. splitEqs normalizes both sides of each equation and gives
 * nested applications fresh constants from the ConstantsMap. It queues the resulting equations in
 * a mutable CongruenceTodos. build drains that queue in a fixed priority and then adds equations
 * that follow across functions, repeating until nothing is left queued. The resulting immutable
 * Congruence answers isCongruent by normalizing both sides, and ConstOrder orders the constants
 * the rules point to.
 */
package kiv.congruence

import kiv.congruence.CongruenceDevUtils._
import kiv.expr._
import kiv.rewrite.SideConds
import kiv.signature.GlobalSig
import kiv.simplifier.Structseq
import kiv.util.{HashFct, Primitive}

object Congruence {
  /**
   * Splices the arguments of any argument that is itself an InstOp application equal to fct into
   * the list, recursively, keeping order. For example f(a, f(b, c), d) yields a, b, c, d, while
   * g(b) stays as one element.
   */
  private def flattenFctInTermlist(fct: Expr, list: List[Expr]): List[Expr] = list match {
    case Nil => Nil
    case (head :: tail) if head.app && head.fct.instopp && head.fct == fct =>
      flattenFctInTermlist(fct, head.termlist ::: tail)
    case (head :: tail) => head :: flattenFctInTermlist(fct, tail)
  }

  /**
   * Only the built-in and and or count without a declared associativity property. Any operator for
   * which this holds is normalized by the A or AC systems rather than the uninterpreted one.
   */
  def isAssociative(fct: Expr): Boolean =
    fct.is_assocp.isDefined || (fct.opp && ((fct.rawop eq GlobalSig.and_rop) || (fct.rawop eq GlobalSig.or_rop)))
  /**
   * Equality, equivalence, and, and or count as built-in commutative operators. Together with
   * isAssociative this decides between the AC and the A system.
   */
  def isCommutative(fct: Expr): Boolean =
    fct.is_commp.isDefined || (fct.opp && ((fct.rawop eq GlobalSig.eq_rop) ||
                                             (fct.rawop eq GlobalSig.equiv_rop) ||
                                             (fct.rawop eq GlobalSig.and_rop) ||
                                             (fct.rawop eq GlobalSig.or_rop)))
  /**
   * Only not is treated as injective here. generateCrossFunctionCriticalPairs uses this to equate
   * the arguments of two not-applications that share a constant.
   */
  def isInjective(fct: Expr): Boolean = fct.opp && (fct.rawop eq GlobalSig.not_rop)
  def isReflexive(fct: Expr): Boolean = fct.opp && (fct.rawop.is_reflexive.isDefined ||
                                                      (fct.rawop eq GlobalSig.eq_rop) ||
                                                      (fct.rawop eq GlobalSig.equiv_rop) ||
                                                      (fct.rawop eq GlobalSig.imp_rop))
  def isIrreflexive(fct: Expr): Boolean = fct.opp && fct.rawop.is_irreflexive.isDefined
  def isSymmetric(fct: Expr): Boolean = fct.opp && (fct.rawop eq GlobalSig.not_rop)
  def isEquality(fct: Expr): Boolean =
    fct.opp && ((fct.rawop eq GlobalSig.eq_rop) || (fct.rawop eq GlobalSig.equiv_rop))
  def isConOrDis(fct: Expr): Boolean =
    fct.opp && ((fct.rawop eq GlobalSig.and_rop) || (fct.rawop eq GlobalSig.or_rop))

  /**
   * A declared left identity is instantiated at the result type, which is the last element of the
   * operator's type list. Otherwise true is used for and and imp (true -> x is x), false for or,
   * and None for anything else.
   */
  def leftNeutralElt(fct: Expr): Option[Expr] = {
    fct.has_lidp map (it => InstOp(it._1, fct.typ.typelist.last)) orElse {
      if (!fct.opp) {
        None
      } else if (fct.rawop eq GlobalSig.and_rop) {
        Some(GlobalSig.true_op)
      } else if (fct.rawop eq GlobalSig.or_rop) {
        Some(GlobalSig.false_op)
      } else if (fct.rawop eq GlobalSig.imp_rop) {
        Some(GlobalSig.true_op)
      } else {
        None
      }
    }
  }

  /**
   * Same as leftNeutralElt, except that imp has no right identity, so only and and or get built-in
   * values.
   */
  def rightNeutralElt(fct: Expr): Option[Expr] = {
    fct.has_ridp map (it => InstOp(it._1, fct.typ.typelist.last)) orElse {
      if (!fct.opp) {
        None
      } else if (fct.rawop eq GlobalSig.and_rop) {
        Some(GlobalSig.true_op)
      } else if (fct.rawop eq GlobalSig.or_rop) {
        Some(GlobalSig.false_op)
      } else {
        None
      }
    }
  }

  /**
   * For a non-commutative operator the left and right identities must agree. The left one is
   * returned, and it stands in for the empty side of A and AC rules.
   */
  def neutralElt(fct: Expr) = {
    assertCC(isCommutative(fct) || leftNeutralElt(fct) == rightNeutralElt(fct))
    leftNeutralElt(fct)
  }

  def isLeftCancellative(fct: Expr): Boolean =
    fct.opp && fct.rawop.is_lcancellative.isDefined
  def isRightCancellative(fct: Expr): Boolean =
    fct.opp && fct.rawop.is_rcancellative.isDefined
  /**
   * The caller must pass a commutative operator, so left and right cancellation mean the same and
   * either one suffices.
   */
  def isCancellative(fct: Expr): Boolean = {
    assertCC(isCommutative(fct))
    isLeftCancellative(fct) || isRightCancellative(fct)
  }

  /**
   * Built-in left absorbing elements are false for and and true for or, so false && x is false and
   * true || x is true.
   */
  def leftAbsorbingElt(fct: Expr): Option[Expr] = {
    if (!fct.opp) {
      None
    } else if (fct.rawop.has_labs.isDefined) {
      Some(InstOp(fct.rawop.has_labs.get._1, fct.typ.typelist.last))
    } else if (fct.rawop eq GlobalSig.and_rop) {
      Some(GlobalSig.false_op)
    } else if (fct.rawop eq GlobalSig.or_rop) {
      Some(GlobalSig.true_op)
    } else {
      None
    }
  }

  /**
   * Besides and and or, imp has true as right absorber, since x -> true is true. imp has no left
   * absorber.
   */
  def rightAbsorbingElt(fct: Expr): Option[Expr] = {
    if (!fct.opp) {
      None
    } else if (fct.rawop.has_rabs.isDefined) {
      Some(InstOp(fct.rawop.has_rabs.get._1, fct.typ.typelist.last))
    } else if (fct.rawop eq GlobalSig.and_rop) {
      Some(GlobalSig.false_op)
    } else if (fct.rawop eq GlobalSig.or_rop) {
      Some(GlobalSig.true_op)
    } else if (fct.rawop eq GlobalSig.imp_rop) {
      Some(GlobalSig.true_op)
    } else {
      None
    }
  }

  /**
   * Unless the operator is commutative, both sides are asserted to hold the same element, and the
   * left one is returned.
   */
  def absorbingElt(fct: Expr) = {
    assertCC(isCommutative(fct) || leftAbsorbingElt(fct).get == rightAbsorbingElt(fct).get)
    leftAbsorbingElt(fct)
  }

  /**
   * The congruence with no rules at all; minimal builds on it.
   */
  val empty = Congruence(ConstRewrites.empty, UnintRewrites.empty, ACRewrites.empty, ARewrites.empty)

  /**
   * Adds the single equation not(true) = false to the empty congruence. Both sides are a top-level
   * application and a constant, so splitEqs names nothing, which the assertion checks.
   */
  def minimal(): Congruence = {
    val constantsMap = ConstantsMap.empty
    val res = Congruence.empty.add(
      SideConds(List(
        Ap(GlobalSig.eq_op(GlobalSig.bool_type), List(Ap(GlobalSig.not_op, List(GlobalSig.true_op)), GlobalSig.false_op)))),
      constantsMap)
    // do not register new constants here
    assertCC(constantsMap.isEmpty)
    res
  }

  private val eq_op_bool = GlobalSig.eq_op(GlobalSig.bool_type)

  /**
   * An antecedent literal becomes a boolean equation. A variable x becomes x = true and not x
   * becomes x = false. Equations and equivalences pass through unchanged, and any other shape
   * fails the assertion.
   */
  def anteqToCCEq(it: Expr): Expr =
    if (it.xovp)
      Ap(eq_op_bool, List(it, GlobalSig.true_op))
    else if (it.negp) {
      assertCC(it.fma.xovp)
      Ap(eq_op_bool, List(it.fma, GlobalSig.false_op))
    } else {
      assertCC(it.fct.eqopp || it.equivp, "Got expression " + it)
      it
    }

  /**
   * An equivalence a <-> b is read as a = b. Any other predicate p becomes p = true.
   */
  def antpredToCCEq(it: Expr): Expr =
    if (it.equivp)
      Ap(eq_op_bool, List(it.term1, it.term2))
    else
      Ap(eq_op_bool, List(it, GlobalSig.true_op))

  /**
   * Succedent literals are false in the context, so x becomes x = false and not x becomes x =
   * true. An equation e becomes the boolean equation (e) = false, stating that e does not hold.
   */
  def suceqToCCEq(it: Expr): Expr =
    if (it.xovp)
      Ap(eq_op_bool, List(it, GlobalSig.false_op))
    else if (it.negp) {
      assertCC(it.fma.xovp)
      Ap(eq_op_bool, List(it.fma, GlobalSig.true_op))
    } else {
      assertCC(it.fct.eqopp || it.equivp, "Got expression " + it + " fct: " + it.fct)
      Ap(eq_op_bool, List(it, GlobalSig.false_op))
    }

  def sucpredToCCEq(it: Expr): Expr =
    Ap(eq_op_bool, List(it, GlobalSig.false_op))

  /**
   * Lazily concatenates the four converted groups in the order anteq, antpred, suceq, sucpred.
   * Nothing is converted until splitEqs consumes the iterator.
   */
  def sideCondsToCCEqs(sideConds: SideConds): Iterator[Expr] = {
    val anteqIterator = sideConds.anteq.iterator map anteqToCCEq
    val antpredIterator = sideConds.antpred.iterator map antpredToCCEq
    val suceqIterator = sideConds.suceq.iterator map suceqToCCEq
    val sucpredIterator = sideConds.sucpred.iterator map sucpredToCCEq
    anteqIterator ++ antpredIterator ++ suceqIterator ++ sucpredIterator
  }

  /**
   * Same conversion as sideCondsToCCEqs, applied to the four lists of a Structseq.
   */
  def envStrSeqToCCEqs(strseq: Structseq): Iterator[Expr] = {
    val anteqIterator = strseq.anteqs.iterator map anteqToCCEq
    val antpredIterator = strseq.antpreds.iterator map antpredToCCEq
    val suceqIterator = strseq.suceqs.iterator map suceqToCCEq
    val sucpredIterator = strseq.sucpreds.iterator map sucpredToCCEq
    anteqIterator ++ antpredIterator ++ suceqIterator ++ sucpredIterator
  }

  /**
   * Returns the normal form of expr together with the congruence extended by any new rules.
   * Arguments are normalized left to right, threading cc0 through each call. An application that
   * stays an application and is not top level is replaced by a constant from constantsMap, and a
   * trivial rule from the application to that constant is added. So in f(g(a)) at top level, g(a)
   * becomes some constant c with rule g(a) -> c, and f(c) is returned. The top-level application
   * is kept so splitEqs can classify the equation.
   */
  private def normalizeWithNewConstants(expr: Expr, toplevel: Boolean, constantsMap: ConstantsMap,
                                        cc: Congruence): (Expr, Congruence) = {
    // This order permits application terms, since A and AC argument lists may still contain them
    // here.
    val order = new ConstOrder(allowAps = true)
    if (!expr.app) (cc.constRewrites.normalize(expr), cc)
    else {
      var cc0 = cc
      val (fct2, cc2) = normalizeWithNewConstants(expr.fct, toplevel = false, constantsMap, cc0)
      cc0 = cc2
      // Flattening compares against the unnormalized operator expr.fct, and the cast requires it
      // to be an InstOp whenever the normalized operator is associative.
      val termlist = if (isAssociative(fct2)) flattenFctInTermlist(expr.fct.asInstanceOf[InstOp], expr.termlist)
      else expr.termlist
      val normalTermlist = termlist map {arg =>
        val res = normalizeWithNewConstants(arg, toplevel = false, constantsMap, cc0)
        cc0 = res._2
        res._1
      }
      // The AC test must come before the plain associative test, because AC operators are also
      // associative.
      if (isAssociative(fct2) && isCommutative(fct2)) {
        val nExpr = cc0.acRewrites.normalize(fct2, normalTermlist, cc0.constRewrites, order)
        if (nExpr.app && !toplevel) {
          val newConst = constantsMap.getOrAddConst(nExpr)
          cc0 = cc0.copy(acRewrites =
                           cc0.acRewrites.withNewTrivialRule(nExpr.fct, newConst, nExpr.termlist, cc0.constRewrites))
          (newConst, cc0)
        } else {
          (nExpr, cc0)
        }
      } else if (isAssociative(fct2)) {
        val nExpr = cc0.aRewrites.normalize(fct2, normalTermlist, cc0.constRewrites, order)
        if (nExpr.app && !toplevel) {
          val newConst = constantsMap.getOrAddConst(nExpr)
          cc0 = cc0.copy(aRewrites =
                           cc0.aRewrites.withNewTrivialRule(nExpr.fct, newConst, nExpr.termlist))
          (newConst, cc0)
        } else {
          (nExpr, cc0)
        }
      } else {
        val ap = Ap(fct2, normalTermlist)
        val normalizedAp = cc0.unintRewrites.normalize(ap, cc0.constRewrites, order)
        // The constant is requested for the unnormalized ap, while the trivial rule maps the
        // normalized application to it.
        if (normalizedAp.app && !toplevel) {
          val newConst = constantsMap.getOrAddConst(ap)
          cc0 = cc0.copy(unintRewrites = cc0.unintRewrites.withNewTrivialRule(normalizedAp, newConst))
          (newConst, cc0)
        } else {
          (normalizedAp, cc0)
        }
      }
    }
  }

  /**
   * Normalizes both sides of each equation at top level and sorts the result into queued
   * equations. Two applications of the same associative operator become one oriented A or AC
   * equation. Two other applications get a constant for the right side, registered directly when a
   * trivial rule fits and queued otherwise, and the left side is equated to that constant. Two
   * constants give a constant equation, and a mixed pair equates the application to the other
   * side. For example f(a) = g(b) with f and g uninterpreted adds g(b) -> c and queues f(a) = c.
   */
  private def splitEqs(eqs: Iterator[Expr], constantsMap: ConstantsMap,
                       congruence: Congruence): (CongruenceTodos, Congruence) = {
    val acAdmOrder = new ACRewrites.AdmissibleOrder(ConstOrder())
    val aAdmOrder = new ARewrites.AdmissibleOrder(ConstOrder())
    val todos = CongruenceTodos.empty
    var cc0 = congruence
    eqs foreach { eq =>
      val res1 = normalizeWithNewConstants(eq.term1, toplevel = true, constantsMap, cc0)
      val lhs = res1._1
      cc0 = res1._2
      val res2 = normalizeWithNewConstants(eq.term2, toplevel = true, constantsMap, cc0)
      val rhs = res2._1
      cc0 = res2._2
      if (lhs.app && rhs.app) {
        if (lhs.fct == rhs.fct && isAssociative(lhs.fct)) {
          if (isCommutative(lhs.fct)) {
            todos.enqueueACEq(lhs.fct, ACRewrites.ACRewriteRule.orientedFrom(lhs.termlist, rhs.termlist, acAdmOrder))
          } else {
            todos.enqueueAEq(lhs.fct, ARewrites.ARewriteRule.orientedFrom(lhs.termlist, rhs.termlist, aAdmOrder))
          }
        } else {
          // The right side gets a constant so that both applications can be linked through it.
          val newConst = constantsMap.getOrAddConst(rhs)
          if (isAssociative(rhs.fct)) {
            if (isCommutative(rhs.fct)) {
              if (ACRewrites.isCandidateForTrivialRule(rhs.fct, rhs.termlist, List(newConst), cc0.constRewrites)) {
                cc0 = cc0.copy(acRewrites = cc0.acRewrites.withNewTrivialRule(rhs.fct, newConst, rhs.termlist, cc0.constRewrites))
              } else {
                todos.enqueueACEq(rhs.fct, ACRewrites.ACRewriteRule(rhs.termlist, List(newConst)))
              }
            } else {
              if (ARewrites.isCandidateForTrivialRule(rhs.fct, rhs.termlist, List(newConst), cc0.constRewrites)) {
                cc0 = cc0.copy(aRewrites = cc0.aRewrites.withNewTrivialRule(rhs.fct, newConst, rhs.termlist))
              } else {
                todos.enqueueAEq(rhs.fct, ARewrites.ARewriteRule(rhs.termlist, List(newConst)))
              }
            }
          } else {
            cc0 = cc0.copy(unintRewrites = cc0.unintRewrites.withNewTrivialRule(rhs, newConst))
          }

          // The left application is then equated with the same constant, in whichever system fits
          // its operator.
          if (isAssociative(lhs.fct)) {
            if (isCommutative(lhs.fct)) {
              todos.enqueueACEq(lhs.fct, ACRewrites.ACRewriteRule(lhs.termlist, List(newConst)))
            } else {
              todos.enqueueAEq(lhs.fct, ARewrites.ARewriteRule(lhs.termlist, List(newConst)))
            }
          } else {
            todos.enqueueUnintEq(lhs, newConst)
          }
        }
      } else if (!lhs.app && !rhs.app) {
        todos.enqueueConstEq(lhs, rhs)
      } else {
        // Exactly one side is an application here, and it becomes the left side of the queued
        // equation.
        val ap = if (lhs.app) lhs else rhs
        val expr = if (lhs.app) rhs else lhs

        if (isAssociative(ap.fct)) {
          if (isCommutative(ap.fct)) {
            todos.enqueueACEq(ap.fct, ACRewrites.ACRewriteRule(ap.termlist, List(expr)))
          } else {
            todos.enqueueAEq(ap.fct, ARewrites.ARewriteRule(ap.termlist, List(expr)))
          }
        } else {
          todos.enqueueUnintEq(ap, expr)
        }
      }
    }
    (todos, cc0)
  }

  private def build(previousCC: Congruence, todos: CongruenceTodos,
                    constantsMap: ConstantsMap): Congruence = {
    var constRewrites = previousCC.constRewrites
    var unintRewrites = previousCC.unintRewrites
    var acRewrites = previousCC.acRewrites
    var aRewrites = previousCC.aRewrites

    def step(): Boolean = {
      val constEq = todos.popConstEq()
      if (constEq.isDefined) {
        val newConstRewrites_toRewrite_rewriteTo =
          // add returns the new constant rewrites plus the constant being rewritten and its
          // target. If the two are the same, the constants were already equal and the other
          // systems need no change.
          constRewrites.add(constEq.get._1, constEq.get._2, ConstOrder.noAps)
        constRewrites = newConstRewrites_toRewrite_rewriteTo._1
        if (newConstRewrites_toRewrite_rewriteTo._2 != newConstRewrites_toRewrite_rewriteTo._3) {
          unintRewrites =
            unintRewrites.reduceConstant(newConstRewrites_toRewrite_rewriteTo._2, newConstRewrites_toRewrite_rewriteTo._3, constRewrites, todos)
          acRewrites =
            acRewrites.reduceConstant(newConstRewrites_toRewrite_rewriteTo._2, constRewrites, ConstOrder.noAps, todos)
          aRewrites =
            aRewrites.reduceConstant(newConstRewrites_toRewrite_rewriteTo._2, constRewrites, ConstOrder.noAps, todos)
        }
        true
      } else {
        val unintEq = todos.popUnintEq()
        if (unintEq.isDefined) {
          unintRewrites =
            unintRewrites.addEquation(unintEq.get._1, unintEq.get._2, constRewrites, todos)
          true
        } else {
          val aOrAcEq = todos.popAOrACEq()
          if (aOrAcEq.isDefined) {
            aOrAcEq.get match {
              case AEq(fct, rule) =>
                aRewrites = ARewrites.addEquation(aRewrites, fct, rule, constRewrites, todos)
              case ACEq(fct, rule) =>
                acRewrites = ACRewrites.addEquation(acRewrites, fct, rule, constRewrites, todos)
            }
            true
          } else {
            false
          }
        }
      }
    }

    // Cross-function equations can enqueue new work, so the drain and derive cycle repeats until a
    // derivation adds nothing.
    while (todos.nonEmpty) {
      while (step()) { }
      val cc = generateCrossFunctionCriticalPairs(constRewrites, unintRewrites,
                                                  aRewrites, acRewrites, todos, constantsMap)
      constRewrites = cc.constRewrites
      unintRewrites = cc.unintRewrites
      aRewrites = cc.aRewrites
      acRewrites = cc.acRewrites
    }
    Congruence(constRewrites, unintRewrites, acRewrites, aRewrites)
  }

  /**
   * Derives equations that no single rewrite system finds. For each constant it first collects
   * which function applications are known to equal it, keyed by function and arity. It then uses
   * rules of the form (c1 = c2) -> false to infer disequalities, and uses injective operators to
   * equate arguments. It returns a congruence that may contain new trivial rules from naming
   * constants; build copies its four systems back.
   */
  private def generateCrossFunctionCriticalPairs(constRewrites: ConstRewrites, unintRewrites: UnintRewrites,
                                                 aRewrites: ARewrites, acRewrites: ACRewrites,
                                                 todos: CongruenceTodos, constantsMap: ConstantsMap)
                                                : Congruence = {
    val signaturesByConst = collection.mutable.Map.empty[Expr, collection.mutable.Map[(Expr, Int), List[List[Expr]]]]

    // Uninterpreted rules lhs -> rhs record lhs's arguments under rhs, indexed by (function,
    // arity).
    unintRewrites.rulesIter foreach {
      case (lhs, rhs) =>
        val sigs = signaturesByConst.getOrElseUpdate(rhs, collection.mutable.Map.empty)
        HashFct.hashtablecons((lhs.fct, lhs.termlist.length), lhs.termlist, sigs)
    }
    aRewrites.rulesIter foreach {
      case (fct, rule) =>
        // Only A and AC rules whose right side has at most one term name a single value. An empty
        // right side stands for the operator's neutral element, normalized to its constant.
        if (Primitive.lengthLte(rule.rhs, 1)) {
          val rhs = if (rule.rhs.isEmpty) constRewrites.normalize(neutralElt(fct).get) else rule.rhs.head
          val sigs = signaturesByConst.getOrElseUpdate(rhs, collection.mutable.Map.empty)
          HashFct.hashtablecons((fct, rule.lhs.length), rule.lhs, sigs)
        }
    }
    acRewrites.rulesIter foreach {
      case (fct, rule) =>
        if (Primitive.lengthLte(rule.rhs, 1)) {
          val rhs = if (rule.rhs.isEmpty) constRewrites.normalize(neutralElt(fct).get) else rule.rhs.head
          val sigs = signaturesByConst.getOrElseUpdate(rhs, collection.mutable.Map.empty)
          HashFct.hashtablecons((fct, rule.lhs.length), rule.lhs, sigs)
        }
    }

    var cc0 = new Congruence(constRewrites, unintRewrites, acRewrites, aRewrites)

    // These are the current representatives of false and true; a constant equal to neither of them
    // is not yet known to be either.
    val normalFalse = constRewrites.normalize(GlobalSig.false_op)
    val normalTrue = constRewrites.normalize(GlobalSig.true_op)
    unintRewrites.rulesIter foreach {
      // Only rules stating that an equality is false are used; every other rule is ignored by the
      // second case.
      case (lhs, rhs) if isEquality(lhs.fct) && rhs == normalFalse =>
        val c1 = lhs.term1
        val c2 = lhs.term2

        // For boolean constants a disequality fixes the value. For example, if (false = c2) is
        // false, then c2 must be true.
        if (c1 == normalFalse && c2 != normalTrue) {
          todos.enqueueConstEq(c2, normalTrue)
        } else if (c1 == normalTrue && c2 != normalFalse) {
          todos.enqueueConstEq(c2, normalFalse)
        } else if (c2 == normalFalse && c1 != normalTrue) {
          todos.enqueueConstEq(c1, normalTrue)
        } else if (c2 == normalTrue && c1 != normalFalse) {
          todos.enqueueConstEq(c1, normalFalse)
        } else {
          val sigs1 = signaturesByConst.get(c1)
          val sigs2 = signaturesByConst.get(c2)
          if (sigs1.isDefined && sigs2.isDefined) {
            sigs1.get foreach {
              case (fctArity, allArgs1) =>
                sigs2.get.getOrElse(fctArity, Nil) foreach {
                  args2 =>
                    // For unary applications, f(x) not equal to f(y) implies x not equal to y. The
                    // equality is normalized and, unless it is already false, queued as equal to
                    // false.
                    if (fctArity._2 <= 1) {
                      allArgs1 foreach {
                        args1 =>
                          val eq = Ap(GlobalSig.eq_op(args1.head.typ), List(args1.head, args2.head))
                          val normalEq = cc0.normalize(eq)
                          if (normalEq != normalFalse) {
                            if (normalEq.app) {
                              todos.enqueueUnintEq(normalEq, normalFalse)
                            } else {
                              todos.enqueueConstEq(normalEq, normalFalse)
                            }
                          }
                      }
                    } else {
                      // For n arguments, f(x1..xn) not equal to f(y1..yn) implies that the
                      // conjunction x1 = y1 and ... and xn = yn is false. The conjunction is
                      // normalized at top level, so it stays an AND application whose conjuncts
                      // get constants.
                      allArgs1 foreach {
                        args1 =>
                          val con = Ap(GlobalSig.and_op,
                                       Primitive.Map2({(l: Expr, r: Expr) => Ap(GlobalSig.eq_op(l.typ), List(l, r))},
                                                      args1, args2))
                          val (normalCon, cc1) = normalizeWithNewConstants(con, toplevel = true, constantsMap, cc0)
                          cc0 = cc1
                          // An AND application becomes an AC rule whose conjuncts rewrite to
                          // false. A constant result is equated with false unless it already is
                          // false.
                          if (normalCon.app) {
                            todos.enqueueACEq(GlobalSig.and_op,
                                              ACRewrites.ACRewriteRule(normalCon.termlist, List(normalFalse)))
                          } else if (normalCon != normalFalse) {
                            todos.enqueueConstEq(normalCon, normalFalse)
                          }
                      }
                    }
                }
            }
          }
        }
      case (lhs, rhs) =>
    }

    // For an injective operator, every pair of argument lists stored under the same constant has
    // equal arguments. For example not(a) -> c and not(b) -> c give a = b. Each list is paired
    // with every later one, so each pair is handled once.
    signaturesByConst foreach {
      case (const, sigs1) =>
        sigs1 foreach {
          case (fctArity, allArgs) =>
            if (isInjective(fctArity._1)) {
              var allArgs0 = allArgs
              while (Primitive.lengthGte(allArgs0, 2)) {
                val args1 = allArgs0.head
                allArgs0.tail foreach {
                  args2 =>
                    args1 foreach {
                      arg1 => args2 foreach {
                        arg2 =>
                          if (arg1 != arg2) todos.enqueueConstEq(arg1, arg2)
                      }
                    }
                }
                allArgs0 = allArgs0.tail
              }
            }
        }
    }
    cc0
  }

  /**
   * By default the equations are added on top of minimal, so not(true) = false is always part of
   * the result unless another base is passed.
   */
  def buildFromCCEqs(ccEqs: Iterator[Expr], constantsMap: ConstantsMap,
                     previousCC: Congruence = minimal): Congruence = {
    val (todos, cc) = splitEqs(ccEqs, constantsMap, previousCC)
    val res = build(cc, todos, constantsMap)
    logCC("CC built")
    res
  }

  /**
   * Converts the side conditions lazily and builds them on top of previousCC.
   */
  def build(context: SideConds, constantsMap: ConstantsMap,
            previousCC: Congruence = minimal): Congruence = {
    val eqs = sideCondsToCCEqs(context)
    buildFromCCEqs(eqs, constantsMap, previousCC)
  }

  /** Merges all given congruences into the first one. */
  def mergeMany(ccs: Iterator[Congruence], constantsMap: ConstantsMap): Congruence = {
    if (ccs.isEmpty) {
      minimal
    } else {
      val cc = ccs.next()
      val todos = CongruenceTodos.empty
      ccs foreach { cc1 =>
        cc1.constRewrites.rulesIter foreach { case (c1, c2) => todos.enqueueConstEq(c1, c2) }
        cc1.unintRewrites.rulesIter foreach { case (lhs, rhs) => todos.enqueueUnintEq(lhs, rhs) }
        cc1.acRewrites.rulesIter foreach { case (fct, rule) => todos.enqueueACEq(fct, rule) }
        cc1.aRewrites.rulesIter foreach { case (fct, rule) => todos.enqueueAEq(fct, rule) }
      }
      build(cc, todos, constantsMap)
    }
  }
}

/** Represents a congruence relation. Construct via Congruence.build. */
case class Congruence(private val constRewrites: ConstRewrites,
                      private val unintRewrites: UnintRewrites,
                      private val acRewrites: ACRewrites,
                      private val aRewrites: ARewrites) {
  /**
   * Follows the same recursion as normalizeWithNewConstants but names nothing. Nested applications
   * without a rule therefore stay applications, which is why the order here allows them.
   */
  private def normalize(expr: Expr): Expr = {
    val order = ConstOrder.withAps
    if (!expr.app) {
      constRewrites.normalize(expr)
    } else {
      val fct = normalize(expr.fct)
      val termlist = if (Congruence.isAssociative(fct)) Congruence.flattenFctInTermlist(expr.fct.asInstanceOf[InstOp], expr.termlist)
      else expr.termlist
      val normalTermlist = termlist map normalize
      if (Congruence.isAssociative(fct) && Congruence.isCommutative(fct)) {
        acRewrites.normalize(fct, normalTermlist, constRewrites, order)
      } else if (Congruence.isAssociative(fct)) {
        aRewrites.normalize(fct, normalTermlist, constRewrites, order)
      } else {
        val normalAp = Ap(fct, normalTermlist)
        unintRewrites.normalize(normalAp, constRewrites, order)
      }
    }
  }

  /**
   * Two expressions are congruent when both normalize to the same term.
   */
  def isCongruent(expr1: Expr, expr2: Expr): Boolean =
    normalize(expr1) == normalize(expr2)

  /**
   * The congruence is inconsistent once true and false share a normal form.
   */
  def isConsistent: Boolean =
    constRewrites.normalize(GlobalSig.true_op) !=
    constRewrites.normalize(GlobalSig.false_op)

  /**
   * An inconsistent congruence satisfies any side conditions. Otherwise each antecedent equation
   * must have congruent sides, and each antecedent predicate must be congruent to true. Unlike
   * antpredToCCEq, equivalences are compared whole here. Every succedent equation and predicate
   * must be congruent to false.
   */
  def checkSideConds(sideConds: SideConds): Boolean = {
    !isConsistent ||
    ((sideConds.anteq map Congruence.anteqToCCEq).forall (eq => isCongruent(eq.term1, eq.term2)) &&
       sideConds.antpred.forall (pred => isCongruent(pred, GlobalSig.true_op)) &&
       sideConds.suceq.forall (eq => isCongruent(eq, GlobalSig.false_op)) &&
       sideConds.sucpred.forall (pred => isCongruent(pred, GlobalSig.false_op)))
  }

  /**
   * Builds the conditions on top of this congruence; this one is left unchanged.
   */
  def add(conds: SideConds, constantsMap: ConstantsMap): Congruence = {
    Congruence.build(conds, constantsMap, this)
  }

  /**
   * The sum of the sizes of the four systems, which merge uses to choose a direction.
   */
  def size: Int = constRewrites.size + unintRewrites.size + aRewrites.size + acRewrites.size

  /**
   * Requeues each rule of other as an equation and completes it against this congruence.
   */
  private def _merge(other: Congruence, constantsMap: ConstantsMap): Congruence = {
    val todos = CongruenceTodos.empty
    other.constRewrites.rulesIter foreach { it => todos.enqueueConstEq(it._1, it._2) }
    other.unintRewrites.rulesIter foreach { it => todos.enqueueUnintEq(it._1, it._2) }
    other.acRewrites.rulesIter foreach { it => todos.enqueueACEq(it._1, it._2) }
    other.aRewrites.rulesIter foreach { it => todos.enqueueAEq(it._1, it._2) }
    Congruence.build(this, todos, constantsMap)
  }

  /**
   * Requeuing costs one equation per rule, so the smaller congruence is the one requeued.
   */
  def merge(other: Congruence, constantsMap: ConstantsMap): Congruence = {
    // Iterate over the smaller congruence and merge it into the bigger one.
    if (size < other.size) {
      other._merge(this, constantsMap)
    } else {
      _merge(other, constantsMap)
    }
  }
}

/**
 * noAps rejects application terms, while withAps, which normalize uses, accepts them.
 */
object ConstOrder {
  val noAps = ConstOrder()
  val withAps = ConstOrder(true)
}

/** An ordering for constant terms. The special property of this ordering
  * is that x.xovp and (y.allp or y.exp or y.app) implies x < y.
  * If allowAps is false, aps are not allowed as arguments.
  */
final case class ConstOrder(allowAps: Boolean = false) extends Ordering[Expr] {
  /**
   * The term kinds compare accepts; any other kind fails its assertions.
   */
  private def isAllowed(x: Expr) =
    x.xovp || x.instopp || x.primep || x.dprimep || x.lambdap || x.allp || x.exp || (allowAps && x.app)

  /**
   * Orders terms by hash code, so equal terms yield 0. Two unequal terms with the same hash raise
   * IllegalStateException instead of getting an arbitrary order.
   */
  def hashCompare(x: Any, y: Any) = {
    val xHash = x.hashCode()
    val yHash = y.hashCode()
    if (xHash == yHash && x != y) {
      throw new IllegalStateException("Hashes clashed. We should replace this with a proper ordering.")
    } else {
      xHash compareTo yHash
    }
  }

  /**
   * Ranks terms by kind: instantiated operators, then variables, primed variables, double-primed
   * variables, lambdas, applications, foralls, and finally exists. Within one kind, operators and
   * variables compare by symbol name, and the remaining kinds by hash. For example a variable x
   * against f(x) gives -1, so rules orient toward the variable.
   */
  override def compare(x: Expr, y: Expr) = {
    // The case x == y is not checked here. Do not call the compare function with equal terms.
    assertCC(isAllowed(x), "Got " + x.simpleClassName + ": " + x)
    assertCC(isAllowed(y), "Got " + y.simpleClassName + ": " + y)
    if (x.instopp && !y.instopp) {
      -1
    } else if (!x.instopp && y.instopp) {
      1
    } else if (x.instopp && y.instopp) {
      x.opsym.name compareTo y.opsym.name
    } else if (x.xovp && !y.xovp) {
      -1
    } else if (!x.xovp && y.xovp) {
      1
    } else if (x.xovp && y.xovp) {
      x.xovsym.name compareTo y.xovsym.name
    } else if (x.primep && !y.primep) {
      -1
    } else if (!x.primep && y.primep) {
      1
    } else if (x.primep && y.primep) {
      x.vari.xovsym.name compareTo y.vari.xovsym.name
    } else if (x.dprimep && !y.dprimep) {
      -1
    } else if (!x.dprimep && y.dprimep) {
      1
    } else if (x.dprimep && y.dprimep) {
      x.vari.xovsym.name compareTo y.vari.xovsym.name
    } else if (x.lambdap && !y.lambdap) {
      -1
    } else if (!x.lambdap && y.lambdap) {
      1
    } else if (x.lambdap && y.lambdap) {
      hashCompare(x, y)
    } else if (x.app && !y.app) {
      -1
    } else if (!x.app && y.app) {
      1
    } else if (x.app && y.app) {
      hashCompare(x, y)
    } else if (x.allp && !y.allp) {
      -1
    } else if (!x.allp && y.allp) {
      1
    } else if (x.allp && y.allp) {
      hashCompare(x, y)
    } else if (x.exp && !y.exp) {
      -1
    } else if (!x.exp && y.exp) {
      1
    } else if (x.exp && y.exp) {
      hashCompare(x, y)
    } else {
      throw new IllegalStateException("Unreachable")
    }
  }
}
