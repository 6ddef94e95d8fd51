package kiv.congruence

import kiv.expr.{Ap, Expr}
import kiv.util.Primitive
import kiv.congruence.CongruenceDevUtils.{assertCC, logCC}

import scala.collection.mutable

/** Functions for handling the A part of a congruence: congruence classes, etc.
  *
  * Rewrite handling. */
object ARewrites {

  private type Args = List[Expr]

  /** Pretty print a function application, i.e. the function symbol followed by its argument list.
    *
    * @param fct The function symbol.
    * @param args The arguments of the application.
    * @param builder If specified a [[StringBuilder]] to which the result is appended.
    * @return A [[StringBuilder]] with the pretty printed application.
    */
  def ppf(fct : Expr, args : List[Expr], builder: StringBuilder = new StringBuilder) : StringBuilder = {
    import kiv.printer.Prettyprint.xpp
    // The symbol is followed directly by the parenthesised arguments, as in f(a, b).
    builder ++= xpp(fct)
    pp(args, builder)
  }

  /** Pretty print a list.
    *
    * @param args The list being pretty printed.
    * @param builder If specified a [[StringBuilder]] to which the result is appended.
    * @return A [[StringBuilder]] with the pretty printed list. If `builder` has been specified this is the same object.
    */
  def pp(args : List[Expr], builder: StringBuilder = new StringBuilder) : StringBuilder = {
    import kiv.printer.Prettyprint.xpp

    def do_pp(u : List[Expr]) {
      if (u.isEmpty) ()
      else {
        builder ++= xpp(u.head)
        if (u.tail.nonEmpty)
          builder ++= ", "
        do_pp(u.tail)
      }}

    // Empty args print as "()"; [a, b] prints as "(a, b)".
    builder += '('
    do_pp(args)
    builder += ')'
  }
  /** An admissible order for the E-congruence closure algorithm.
    *
    * @param constOrder An order on the constant symbols.
    */
  case class AdmissibleOrder(constOrder : Ordering[Expr]) extends Ordering[List[Expr]] {
	/** Compares two lists of const symbols regarding the admissible ordering. */
    def compare(xs: List[Expr], ys: List[Expr]): Int = {
      // Length decides first; only lists of equal length are compared constant by constant. That
      // is why yrest.head cannot fail.
      val lenC = Primitive.lengthCompare(xs, ys)
      if (lenC != 0) lenC
      else {
        var yrest = ys
        var cmp: Int = 0
        // The loop keeps running after the first difference, but cmp no longer changes.
        for (x <- xs.iterator) {
          if (cmp == 0) {
            cmp = constOrder.compare(x, yrest.head)
            yrest = yrest.tail
          }
        }
        cmp
      }
    }
	/** A lexicographic ordering over two admissible ordered lists. */
    def onRules: Ordering[ARewriteRule] = {
      // Rules are ordered by rhs first and by lhs only on ties.
      val comparator = Ordering.by((_: ARewriteRule).rhs)(this)
        .thenComparing(Ordering.by((_: ARewriteRule).lhs)(this))
      (x: ARewriteRule, y: ARewriteRule) => comparator.compare(x, y)
    }
  }

  /** A rewrite rule for the A-part.
    *
    * @param lhs The term on the left-hand side.
    * @param rhs The term on the right-hand side.
    */
  case class ARewriteRule(val lhs : Args, val rhs : Args) {

    override def toString: String = {
      val builder = ARewrites.pp(lhs)
      builder ++= " → "
      ARewrites.pp(rhs, builder)
      builder.result
    }

    /** Pretty prints the rule with both sides as applications of `fct`. */
    def pp(fct : Expr) : String = {
      val builder = ppf(fct, lhs)
      builder ++= " → "
      ppf(fct, rhs, builder)
      builder.result
    }
  }

  object ARewriteRule {

    /** Constructs a new rewrite rule oriented according to the given admissible order.
      *
      * @param args1 One side of the equality.
      * @param args2 The other side of the equality
      * @param order An admissible order according to which the new rule is oriented.
      * @return A rule lhs → rhs where lhs ⪰ rhs according to `order`.
      */
    def orientedFrom(args1 : Args, args2 : Args, order : AdmissibleOrder) : ARewriteRule = {
      // On equal sides gteq keeps args1 as lhs; callers drop t ≈ t before orienting.
      if (order.gteq(args1, args2))
        new ARewriteRule(args1, args2)
      else
        new ARewriteRule(args2, args1)
    }
  }

  val empty = ARewrites(Map.empty, Map.empty)

  /** Inserts `newRule` into `orderedRules` regarding the ordering `order`.
    *
    * @param orderedRules A list of rules. The rules must be ordered ascendingly regarding`order.onRules`.
    * @param newRule A new rule.
    * @param order An admissible order for the rewrite rules.
    * @return A list of rewrite rules ordered ascendingly by `order.onRules`.
    */
  private def insertOrdered(orderedRules : List[ARewriteRule], newRule : ARewriteRule, order : AdmissibleOrder)
    : List[ARewriteRule] = {
    val orderLex = order.onRules
    // front holds every rule strictly below newRule, so back.head is the only possible equivalent
    // one.
    val (front, back) = orderedRules.span(orderLex.lt(_, newRule))
    // If an equal rule already exists we don't have to insert the new one.
    val found = back.nonEmpty && orderLex.equiv(back.head, newRule)
    if (found) {
      assertCC(back.head == newRule, s"Expected $newRule, but found ${back.head}")
      // An equivalent rule already present leaves the list unchanged, so no duplicates are stored.
      orderedRules
    } else {
      front ++ (newRule::back)
    }
  }

  /** Adds a new equality to the congruence theory.
    *
    * The rewrite system must already be interreduced.
    *
    * @param fct The function symbol for which the equality is added.
    * @param eq The equality being added.
    * @param constRewrites The congruence on the const-symbols.
    * @param todos Todo-list for the operation.
    * @return A new A-rewrite system.
    */
  def addEquation(acc : ARewrites, fct : Expr, eq : ARewriteRule, constRewrites : ConstRewrites, todos : CongruenceTodos)
    : ARewrites = {

    val normalizedLeftId = Congruence.leftNeutralElt(fct).map(constRewrites.normalize)
    val normalizedRightId = Congruence.rightNeutralElt(fct).map(constRewrites.normalize)
    val normalizedLeftAbs = Congruence.leftAbsorbingElt(fct).map(constRewrites.normalize)
    val normalizedRightAbs = Congruence.rightAbsorbingElt(fct).map(constRewrites.normalize)
    val admOrder = AdmissibleOrder(ConstOrder.noAps)

    val newRuleOpt = acc.normalizeRule(fct, eq, constRewrites, ConstOrder.noAps)
    if (newRuleOpt.isEmpty) {
      logCC(s"A: Dropping ${eq.pp(fct)}")
      return acc
    }
    val newRule = newRuleOpt.get
    // Because lhs ⪰ rhs, a lhs of at most one constant forces the rhs to at most one as well. The
    // equation is then a plain constant equality and leaves the A-system unchanged.
    if (Primitive.lengthLte(newRule.lhs, 1)) {
      assertCC(newRule.rhs.length <= 1)
      assertCC(newRule.rhs.length <= 1, s"newRule '${newRule.pp(fct)}' does not adhere to admissible order!")
      // An empty side stands for the neutral element of fct; the get requires fct to have one.
      var cLhs = if (newRule.lhs == Nil) constRewrites.normalize(Congruence.neutralElt(fct).get) else newRule.lhs.head
      var cRhs = if (newRule.rhs == Nil) constRewrites.normalize(Congruence.neutralElt(fct).get) else newRule.rhs.head
      logCC(s"A: Found Const Equality: ${newRule.lhs.head}=${if (newRule.rhs.isEmpty) Congruence.neutralElt(fct) else newRule.rhs.head} from ${eq.pp(fct)}")
      todos.enqueueConstEq(cLhs, cRhs)
      return acc
    }

    // Handle trivial rules.
    if (Primitive.lengthEq(newRule.rhs, 1)) {
      val rhs=newRule.rhs.head
      val fTrivialRules = acc.trivialRules.getOrElse(fct, BiMap.empty)

      // normalizeRule expanded every constant that owns a trivial rule, so the single rhs constant
      // cannot own one here.
      assertCC(fTrivialRules.byLeft(rhs).isEmpty)

      // If another constant already expands to this same lhs, both constants are equal and no rule
      // is needed.
      val otherConstOpt = fTrivialRules.byRight(newRule.lhs)
      if (otherConstOpt.isDefined) {
        val otherConst = otherConstOpt.get
        logCC(s"A: Found const equality in trivial rule: $otherConst=$rhs from ${eq.pp(fct)}")
        todos.enqueueConstEq(rhs, otherConst)
        return acc
      }

      if (isCandidateForTrivialRule(newRule.lhs, newRule.rhs, normalizedLeftId, normalizedRightId, normalizedLeftAbs, normalizedRightAbs)) {
        // Trivial rules are stored reversed, constant → monomial, so other terms can be expanded
        // by them.
        val swappedRule = ARewriteRule(List(rhs), newRule.lhs)
        logCC(s"A: Adding trivial rule ${swappedRule.pp(fct)}")
        var fNewTrivialRules = fTrivialRules
        // Check if swapping lhs with rhs can trigger new rewrites in other trivial rules.
        for ((otherConst, otherArgs) <- fTrivialRules) {
          val newOtherArgs = acc.tryApply(fct, otherArgs, swappedRule, constRewrites)
          if (newOtherArgs.isDefined) {
            val trivialConstForNewOtherArgs = fNewTrivialRules.byRight(newOtherArgs.get)
            if (trivialConstForNewOtherArgs.isDefined) {
              logCC(s"A: Found const equality: $otherConst=${trivialConstForNewOtherArgs.get}")
              todos.enqueueConstEq(otherConst, trivialConstForNewOtherArgs.get)
            } else {
              fNewTrivialRules += otherConst -> newOtherArgs.get
            }
          }
        }

        // Add new trivial rule.
        fNewTrivialRules += rhs -> newRule.lhs

        // Apply swapped rule to move the left-hand side from all other A-rules.
        val fNewRules = mutable.ListBuffer[ARewriteRule]()
        // Rules whose lhs contains the constant leave the system and are re-enqueued so they get
        // reoriented; rules with only the rhs affected are interreduced and re-enqueued as well.
        for (rule <- acc.rules.getOrElse(fct, Nil)) {
          val newLhs = acc.tryApply(fct, rule.lhs, swappedRule, constRewrites)
          val newRhs = acc.tryApply(fct, rule.rhs, swappedRule, constRewrites)
          if (newLhs.nonEmpty) {
            val newRhs = acc.tryApply(fct, rule.rhs, swappedRule, constRewrites)
            todos.enqueueAEq(fct, ARewriteRule.orientedFrom(newLhs.get, newRhs.getOrElse(rule.rhs), admOrder))
          } else if (newRhs.nonEmpty) {
            val redRhs = acc.interreduceRhs(fct, newRhs.get, constRewrites, (args: Args) => acc.tryApply(fct, args, swappedRule, constRewrites).getOrElse(args))
            todos.enqueueAEq(fct, ARewriteRule.orientedFrom(rule.lhs, redRhs, admOrder))
          } else {
            fNewRules += rule
          }
        }

        // newRule itself is kept only as a trivial rule, and no critical pairs are computed for
        // it.
        return ARewrites(acc.rules + (fct -> fNewRules.toList), acc.trivialRules + (fct -> fNewTrivialRules))
      }
    }

    logCC(s"A: Adding ${newRule.pp(fct)}${if (newRule != eq) s"        from ${eq.pp(fct)}" else ""}")

    // First find critical pairs between old and new rules. The new, reduced critical pairs will be added to todos and
    // processed later.
    acc.enqueueCriticalPairs(fct, newRule, ConstOrder.noAps, constRewrites, todos)
    val oldRules = acc.rules.getOrElse(fct, Nil)
    // The new rule is inserted first; the surviving old rules are prepended to it.
    var newRules = newRule::Nil

    for (oldRule <- oldRules) {
      val lhsInterreducable = acc.tryApply(fct, oldRule.lhs, newRule, constRewrites)
      if (lhsInterreducable.isDefined) {
        val ruleLhs = lhsInterreducable.get
        val ruleRhs = acc.tryApply(fct, oldRule.rhs, newRule, constRewrites) match {
          case None => oldRule.rhs
          case Some(it) => it
        }
        if (ruleLhs != ruleRhs) {
          val rewrittenRule = ARewriteRule.orientedFrom(ruleLhs, ruleRhs, admOrder)
          logCC(s"A: LHS interreduced; ${oldRule.pp(fct)}  to  ${rewrittenRule.pp(fct)}")
          todos.enqueueAEq(fct, rewrittenRule)
        } else {
          logCC(s"A: LHS interreduced; dropping: ${oldRule.pp(fct)}")
          assertCC(oldRule != newRule)
        }
      } else {
        val rhsInterreducable = acc.tryApply(fct, oldRule.rhs, newRule, constRewrites)
        if (rhsInterreducable.isDefined) {
          var newRhs = rhsInterreducable.get
          newRhs = acc.interreduceRhs(fct, newRhs, constRewrites, (args: Args) => acc.tryApply(fct, args, newRule, constRewrites).getOrElse(args))
          // The rhs rewrote to the lhs itself, so the rule became t → t.
          if (oldRule.lhs == newRhs) {
            logCC(s"RHS interreduced; dropping ${oldRule.pp(fct)}")
          } else if (isCandidateForTrivialRule(oldRule.lhs, newRhs, normalizedLeftId, normalizedRightId, normalizedLeftAbs, normalizedRightAbs)) {
            val rewrittenRule = ARewriteRule.orientedFrom(oldRule.lhs, newRhs, admOrder)
            logCC(s"A: RHS interreduced; candidate for trivial rule: ${oldRule.pp(fct)}  to  ${rewrittenRule.pp(fct)}")
            todos.enqueueAEq(fct, rewrittenRule)
          } else {
            logCC(s"RHS interreduced: ${oldRule.pp(fct)} to ${ppf(fct, newRhs)}")
            val rewrittenRule = ARewriteRule(oldRule.lhs, newRhs)
            newRules ::= rewrittenRule
          }
        } else {
          newRules ::= oldRule
        }
      }
    }

    var fTrivialRules = acc.trivialRules.getOrElse(fct, BiMap.empty)
    var fNewTrivialRules = fTrivialRules
    // Now reduce the right-hand side of the trivial rules with the new rule.
    for ((expr, expansion) <- fTrivialRules) {
      val newExpansion = acc.tryApply(fct, expansion, newRule, constRewrites)
      if (newExpansion.isDefined) {
        val reducedExpansion = acc.interreduceRhs(fct, newExpansion.get, constRewrites, (it: Args) => acc.tryApply(fct, it, newRule, constRewrites).getOrElse(it))
        // An expansion of at most one constant means the trivial constant equals a plain constant.
        // An empty expansion is the neutral element, taken from the left one, whose get requires
        // it to exist.
        if (Primitive.lengthLte(reducedExpansion, 1)) {
          fNewTrivialRules = fNewTrivialRules.removedLeft(expr)
          val newConst = if (reducedExpansion == Nil) normalizedLeftId.get else reducedExpansion.head
          todos.enqueueConstEq(expr, newConst)
        } else {
          // Two constants expanding to the same monomial are equal; this entry is removed and the
          // other kept, keeping the BiMap injective.
          val newConst = fNewTrivialRules.byRight(reducedExpansion)
          if (newConst.nonEmpty) {
            // We found an equality.
            todos.enqueueConstEq(expr, newConst.get)
            fNewTrivialRules = fNewTrivialRules.removedLeft(expr)
          }
          else {
            fNewTrivialRules += expr -> reducedExpansion
          }
        }
      }
    }

    return ARewrites(acc.rules + (fct -> newRules), acc.trivialRules + (fct -> fNewTrivialRules))
  }

  /** Checks whether the rule `lhs → rhs` may be turned into a trivial rule `rhs → lhs`. */
  def isCandidateForTrivialRule(lhs : Args, rhs : Args, normalizedLeftId : Option[Expr], normalizedRightId : Option[Expr],
                                normalizedLeftAbs : Option[Expr], normalizedRightAbs : Option[Expr]) : Boolean = {
    // Example: [a, b] → [c] qualifies unless c occurs in [a, b] or c is a normalized neutral or
    // absorbing element of fct. Such rules stay ordinary rules.
    if (Primitive.lengthNeq(rhs, 1)) {
      // A rhs that is not a single constant cannot form a trivial rule.
      false
    } else if (lhs.contains(rhs.head)) {
      // lhs contains the constant. In this case the lhs is a constant when rhs is; clearly we don't want this to become a trivial rule.
      false
    } else {
      val rhsE = rhs.head
      !(normalizedLeftId.contains(rhsE)  || normalizedRightId.contains(rhsE)
        || normalizedLeftAbs.contains(rhsE)
        || normalizedRightAbs.contains(rhsE))
    }
  }

  def isCandidateForTrivialRule(fct : Expr, lhs : Args, rhs : Args, constRewrites: ConstRewrites) : Boolean = {
    val normalizedLeftId = Congruence.leftNeutralElt(fct).map(constRewrites.normalize)
    val normalizedRightId = Congruence.rightNeutralElt(fct).map(constRewrites.normalize)
    val normalizedLeftAbs = Congruence.leftAbsorbingElt(fct).map(constRewrites.normalize)
    val normalizedRightAbs = Congruence.rightAbsorbingElt(fct).map(constRewrites.normalize)
    return isCandidateForTrivialRule(lhs, rhs, normalizedLeftId, normalizedRightId, normalizedLeftAbs, normalizedRightAbs)
  }
}

import ARewrites._

/** A rewrite system for the A-part of an AC congruence.
  *
  * @param rules The rewrite rules for all `fcts`. Only rules f(x1, … xn) → g1(…)+…+gn(…) are admitted.
  * @param trivialRules Trivial rules `c → a1*…*an`.
  * @note Additional requirements for rules are:
  *       (A1) for R ∈ `rules` and R' ∈ `trivialRules`: L(R) ⪰ R(R) and L(R') ⪰ R(R).
  *       (A2) for R1, R2 ∈ `rules`: The left-hand sides of the rules are not reducible by other rules.
  *       (A3) for R1, R2 ∈ `trivialRules`: The right-hand sides are not reducible by other rules.
  *       (A4) for R1, R2 ∈ `trivialRules`: (L(R1) ∪ L(R2)) ∩ `const order` = ∅.
  * @note A term is "reducible" by another rule iff the lhs of the one rule appears as a consecutive
  *       subsequence in the other.
  */
case class ARewrites private (private val rules : Map[Expr, List[ARewriteRule]], private val trivialRules : Map[Expr, BiMap[Expr, Args]]) {
  /** Interreduces a right-hand side.
    *
    * After rewriting with `newRule` the right-hand sides of `rule` might not be interreduced anymore.
    *
    * @param fct A function symbol from a term f(c1, …, cn). f must be AC.
    * @param args Non-reduced right-hand side to interreduce
    * @param postApply A function for further rewriting of the result; it is currently not applied.
    * @return The reduced right-hand side.
    */
  def interreduceRhs(fct : Expr, args : Args, constRewrites : ConstRewrites, postApply : Args => Args) : Args = {
    val fRules = rules.getOrElse(fct, Nil)

    /** Applies the rules of `fct` until none of them is applicable anymore. */
    def rewriteToFixpoint(args: Args): Args = {
      var argsCur = args

      // The loop ends only when no rule of fct applies any more; a rule set that rewrites in a
      // cycle would never finish.
      def step(): Option[Args] = Primitive.tryo((rule: ARewriteRule) => tryApply(fct, argsCur, rule, constRewrites), fRules)

      var res = step()
      while (res.isDefined) {
        argsCur = res.get
        res = step()
      }

      argsCur
    }

    rewriteToFixpoint(args)
  }

  /** Enqueues all critical pairs of `newRule` with all rules from `acc`.
    *
    * @param fct A function symbol from a term f(c1, …, cn). f must be AC.
    * @param newRule The new rule for which the critical pairs are enqueued.
    * @param constOrder The used order on c1, …, cn.
    * @param todos Todos that should hold the enqueued critical pairs. After the method terminates, the todos are not normalized!
    */
  private def enqueueCriticalPairs(fct : Expr, newRule : ARewriteRule, constOrder : ConstOrder, constRewrites: ConstRewrites, todos : CongruenceTodos) {
    for (oldRule <- rules.getOrElse(fct, Nil)) {
      val minLength = Primitive.lengthMin(newRule.lhs, oldRule.lhs)

      /** Checks critical pairs of `ruleA` having an overlap with `ruleB` of lengths from 1 to `minLength`. */
      def criticalPairs(ruleA : ARewriteRule, ruleB : ARewriteRule): Unit = {
        for (i <- 1 to minLength) {
          // An overlap exists when the last i constants of ruleA's lhs equal the first i of
          // ruleB's lhs. Example: A = [a, b] → [x], B = [b, c] → [y], i = 1 overlaps on a*b*c and
          // yields the pair x*c ≈ a*y.
          if (ruleA.lhs.view.takeRight(i).toList == ruleB.lhs.view.take(i).toList) {
            val critA = ruleA.rhs ++ ruleB.lhs.view.takeRight(ruleB.lhs.length - i).toList
            val critB = ruleA.lhs.view.take(ruleA.lhs.view.length - i).toList ++ ruleB.rhs

            // Only applyRules is used here; the sides are built from already normalized constants,
            // so constant normalization and trivial-rule expansion are not repeated.
            normalizeRuleOfNormalizedConstants(fct, critA, critB, constRewrites, constOrder) foreach {
              critPair =>
                logCC(s"A: New critical pair: ${critPair.pp(fct)}")
                todos.enqueueAEq(fct, critPair)
            }
          }
        }
      }

      criticalPairs(newRule, oldRule)
      // Overlaps are not symmetric (suffix of one lhs against prefix of the other), so both
      // directions are checked.
      criticalPairs(oldRule, newRule)
    }
  }

  /** Iterates over all A-rules, including the trivial rules `a1*…*an → c`. */
  def rulesIter: Iterator[(Expr, ARewriteRule)] = {
    val iterRules = rules.iterator.flatMap {
      case (fct, fRules) => fRules.iterator.map(rule => (fct, rule))
    }
    val iterTrivialRules = trivialRules.iterator.flatMap {
      // Stored constant → monomial pairs are turned back into the reduction direction monomial →
      // constant.
      case (fct, fTrivialRules) => fTrivialRules.iterator.map(rule => (fct, new ARewriteRule(rule._2, rule._1::Nil)))
    }
    iterRules ++ iterTrivialRules
  }

  /** Returns the number of A-rules. */
  def size: Int = rules.values.map(_.length).sum + trivialRules.values.map(_.size).sum

  /** Expands all trivial rules in the given A-monomial.
    *
    * @param fct A function symbol from a term f(c1, …, cn). f must be AC.
    * @param monomial A monomial of the form a1, …, an, i.e. a list of const symbols.
    * @return A list of const symbols where all leaves that are equivalent to another const symbol have been
    *         replaced by that symbol.
    */
  private def expandTrivialRules(fct : Expr, monomial : Args) : Args = {
    if (monomial == Nil) return monomial
    val fctSubtermRules = trivialRules.get(fct) match {
      case None => return monomial
      case Some(it) => it
    }

    if (Primitive.lengthEq(monomial, 1)) {
      // Expansion is a single lookup per constant. Example: with c → [a, b], [c, d] becomes [a, b,
      // d].
      return fctSubtermRules.byLeft(monomial.head).getOrElse(monomial)
    }

    val newList = new mutable.ListBuffer[Expr]
    for (expr <- monomial) {
      fctSubtermRules.byLeft(expr) match {
        case Some(it) => newList ++= it
        case None => newList += expr
      }
    }
    newList.toList
  }

  /** Computes a normal form for a list of expressions according to this rewrite system.
    *
    * @param fct A function symbol from a term f(c1, …, cn). f must be AC.
    * @param termlist A list of expressions c1, …, cn that are to be normalized and whose applications are to be inserted into the rewrite relation.
    * @return The normalized list.
    */
  private def termlistToNormalizedArgs(fct : Expr, termlist : List[Expr], constRewrites: ConstRewrites) : Args = {
    // Replace by normalized subterms.
    var args = termlist.map(constRewrites.normalize)
    // Expand.
    args = expandTrivialRules(fct, args)
    // Reduce fixpoint.
    applyRules(fct, args, constRewrites)
  }

  /** Adds `newMonomial → newConstant` to `trivialRules`.
    *
    * @note Assumes that no rewrite rule is applicable to the rule that is to be inserted.
    *
    * @param fct A function symbol from a term f(c1, …, cn). f must be AC.
    * @param newConstant A const symbol that is equivalent to `newMonomial`.
    */
  def withNewTrivialRule(fct : Expr, newConstant : Expr, newMonomial : Args) : ARewrites = {
    var fTrivialRules = trivialRules.getOrElse(fct, BiMap.empty)
    // Both checks keep the BiMap one-to-one in constants and in monomials.
    assertCC(fTrivialRules.byLeft(newConstant).isEmpty)
    assertCC(fTrivialRules.byRight(newMonomial).isEmpty)
    fTrivialRules += newConstant -> newMonomial
    val nTrivialRules = trivialRules + (fct -> fTrivialRules)
    this.copy(trivialRules = nTrivialRules)
  }

  /** Returns a const symbol equivalent to the term f(c1, …, cn).
    *
    * @param fct A function symbol from a term f(c1, …, cn). f must be AC.
    * @param termlist A list of const symbols c1, …, cn appearing in the term f(c1, …, cn).
    */
  def normalize(fct : Expr, termlist : List[Expr], constRewrites : ConstRewrites, order : ConstOrder) : Expr = {
    val normalizedArgs : Args = termlistToNormalizedArgs(fct, termlist, constRewrites)
    // A product equal to a known expansion is represented by its trivial constant rather than by a
    // new application.
    val constOpt : Option[Expr] = trivialRules.get(fct).flatMap(_.byRight(normalizedArgs))

    constOpt.getOrElse({
      if (normalizedArgs == Nil)
        // An empty product is the normalized neutral element of fct; the get requires fct to have
        // one.
        constRewrites.normalize(Congruence.neutralElt(fct).get)
      else if (Primitive.lengthEq(normalizedArgs, 1))
        normalizedArgs.head
      else
        Ap(fct, normalizedArgs)
    })
  }

  /** Apply all rules in `rules` to a term as long as possible.
    *
    * @param fct A function symbol from a term f(c1, …, cn). f must be AC.
    * @param termlist A list of const symbols c1, …, cn.
    * @return The normalized list of const symbols.
    */
  private def applyRules(fct : Expr, termlist : Args, constRewrites: ConstRewrites) : Args = {
    val fRules = rules.getOrElse(fct, Nil)

    /** Applies the rules of `fct` until none of them is applicable anymore. */
    def rewriteToFixpoint(args: Args): Args = {
      var argsCur = args

      def step(): Option[Args] = Primitive.tryo((rule: ARewriteRule) => tryApply(fct, argsCur, rule, constRewrites), fRules)

      var res = step()
      while (res.isDefined) {
        argsCur = res.get
        res = step()
      }

      argsCur
    }

    rewriteToFixpoint(termlist)
  }

  /** Applies x ≈ neutral_element(x) = x. */
  private def applyNeutral(args : Args, normalizedLeftId: Option[Expr], normalizedRightId: Option[Expr]) : Args = {
    if (normalizedLeftId.isDefined && normalizedRightId.isDefined) {
      require(normalizedLeftId == normalizedRightId)
      val normalizedId = normalizedLeftId.get
      args.filterNot(_ == normalizedId)
    } else if (normalizedLeftId.isDefined) {
      // With only a left neutral e (e*x = x), e can vanish wherever something follows it, so only
      // the last position is kept. Example: [e, a, e] gives [a, e].
      args.take(args.length - 1).filterNot(_ == normalizedLeftId.get) ::: args.drop(args.length - 1)
    } else if (normalizedRightId.isDefined) {
      // With only a right neutral e (x*e = x), e can vanish wherever something precedes it, so
      // only the head is kept. Example: [e, a, e] gives [e, a].
      args.take(1) ::: args.drop(1).filterNot(_ == normalizedRightId.get)
    } else {
      args
    }
  }

  /** Applies absorbing elements. */
  private def applyAbsorb(args : Args, normalizedLeftAbs : Option[Expr], normalizedRightAbs : Option[Expr]): Args = {
    if (normalizedLeftAbs.isDefined && normalizedRightAbs.isDefined) {
      if (args.contains(normalizedLeftAbs.get))
        // With both absorbing elements, any occurrence collapses the whole product to that single
        // constant.
        normalizedLeftAbs.get::Nil
      else
        args
    }
    else if (normalizedLeftAbs.isDefined) {
      val index = args.indexOf(normalizedLeftAbs.get)
      if (index >= 0) {
        // A left absorbing z (z*x = z) swallows everything after its first occurrence. Example:
        // [a, z, b] gives [a, z].
        args.take(index + 1)
      } else {
        args
      }
    }
    else if (normalizedRightAbs.isDefined) {
      // A right absorbing z (x*z = z) swallows what precedes it. A Nil result from
      // lastSuffixWithHead means no occurrence, so args are kept.
      val li0 = Primitive.lastSuffixWithHead(args, normalizedRightAbs.get)
      if (li0 == Nil) args
      else li0
    }
    else
      args
  }

  /** Normalizes and orients a rule according to the given constant order.
    *
    * @param fct The function symbol whose arguments the rule rewrites.
    * @param rule A rule from an A-class with main function symbol `fct`.
    * @return A rule equivalent to `rule` that is minimal wrt. to its equivalence class and oriented according to
    *         `order`. `None` if the rule is of the form t ≈ t.
    */
  private def normalizeRule(fct : Expr, rule : ARewriteRule, constRewrites : ConstRewrites, order : ConstOrder) : Option[ARewriteRule] = {
    val normLhs = termlistToNormalizedArgs(fct, rule.lhs, constRewrites)
    val normRhs = termlistToNormalizedArgs(fct, rule.rhs, constRewrites)
    // Sides that normalize to the same list give None, and addEquation then drops the equation.
    if (normLhs == normRhs) {
      // Drop trivial rules.
      None
    } else {
      Some(ARewriteRule.orientedFrom(normLhs, normRhs, AdmissibleOrder(order)))
    }
  }

  def normalizeRuleOfNormalizedConstants(fct : Expr, lhs : Args, rhs : Args, constRewrites : ConstRewrites, order : ConstOrder) : Option[ARewriteRule] = {
    val normLhs = applyRules(fct, lhs, constRewrites)
    val normRhs = applyRules(fct, rhs, constRewrites)
    if (normLhs == normRhs) {
      // Drop trivial rules.
      None
    } else {
      Some(ARewriteRule.orientedFrom(normLhs, normRhs, AdmissibleOrder(order)))
    }
  }

  /** Tries to apply rule to args. Reapplies until a fixpoint regarding `rule` is reached.
    *
    * Modulo neutral elements and absorbing elements.
    *
    * @return A new rewritten list if the rule was applicable.
    */
  def tryApply(fct : Expr, args : Args, rule : ARewriteRule, constRewrites : ConstRewrites) : Option[Args] = {
    val normalizedLeftId = Congruence.leftNeutralElt(fct).map(constRewrites.normalize)
    val normalizedRightId = Congruence.rightNeutralElt(fct).map(constRewrites.normalize)
    val normalizedLeftAbs = Congruence.leftAbsorbingElt(fct).map(constRewrites.normalize)
    val normalizedRightAbs = Congruence.rightAbsorbingElt(fct).map(constRewrites.normalize)

    /** Reapplies `rule` until it is not applicable anymore, removing neutral and absorbed elements after each step. */
    def absorbUntilStable(args : Args) : Args = {
      var argsCur = args
      var tried = tryApplyOnce(fct, argsCur, rule, constRewrites)
      while (tried.isDefined) {
        argsCur = tried.get
        argsCur = applyAbsorb(applyNeutral(argsCur, normalizedLeftId, normalizedRightId),
          normalizedLeftAbs, normalizedRightAbs)
        tried = tryApplyOnce(fct, argsCur, rule, constRewrites)
      }
      argsCur
    }

    // None means the rule never matched. Otherwise the result is cleaned of neutral and absorbed
    // elements before each further attempt.
    val newArgs = tryApplyOnce(fct, args, rule, constRewrites)
    if (newArgs.isEmpty)
      return None

    Some(absorbUntilStable(applyAbsorb(applyNeutral(newArgs.get, normalizedLeftId, normalizedRightId), normalizedLeftAbs, normalizedRightAbs)))
  }

  /** Tries to apply rule once to args.
    *
    * Modulo neutral elements.
    *
    * @return A new rewritten list if the rule was applicable.
    */
  private def tryApplyOnce(fct : Expr, args : Args, rule : ARewriteRule, constRewrites : ConstRewrites) : Option[Args] = {
    val indexOfSlice = args.view.indexOfSlice(rule.lhs)
    if (indexOfSlice == -1) {
      val normalizedLeftId = Congruence.leftNeutralElt(fct).map(constRewrites.normalize)
      val normalizedRightId = Congruence.rightNeutralElt(fct).map(constRewrites.normalize)
      // No neutral-element fallback when both a left and a right neutral element are defined.
      if (normalizedRightId.isDefined && normalizedLeftId.isDefined)
        return None
      if (normalizedLeftId.isDefined) {
        // For a rule a * id --> x and an expression a * b, we want to produce x * b
        val lhsEndsWithLid = normalizedLeftId.contains(rule.lhs.last)
        if (!lhsEndsWithLid)
          return None

        val checkLhs = rule.lhs.dropRight(1)
        val indexOfSlice = args.view.dropRight(1).indexOfSlice(checkLhs)
        if (indexOfSlice == -1)
          None
        else
          // Left neutral element e (e*x = x): a rule [a, e] → [x] also fires on [a, b], because e
          // can be absorbed into the following b. The search excludes the last position so
          // something always follows the match. Example: args [a, b] gives [x, b].
          Some(args.take(indexOfSlice) ::: rule.rhs ::: args.drop(indexOfSlice + rule.lhs.length - 1))
      } else if (normalizedRightId.isDefined) {
        // For a rule id * a --> x and an expression b * a, we want to produce b * x
        val startsWithRid = normalizedRightId.contains(rule.lhs.head)
        if (!startsWithRid)
          return None

        val checkLhs = rule.lhs.drop(1)
        val indexOfSlice = args.view.drop(1).indexOfSlice(checkLhs)
        if (indexOfSlice == -1)
          None
        else
          // Right neutral element e (x*e = x): rule [e, a] → [x] on args [b, a] gives [b, x]. The
          // index is relative to the view that skipped the head, hence the +1 and the full lhs
          // length.
          Some(args.take(indexOfSlice + 1) ::: rule.rhs ::: args.drop(indexOfSlice + rule.lhs.length))
      } else {
        None
      }
    } else {
      Some(args.take(indexOfSlice) ::: rule.rhs ::: args.drop(indexOfSlice + rule.lhs.length))
    }
  }

  /** Reduces a const within an A-part of a congruence.
    *
    * The {T, N} implication proof.
    *
    * @param fct The function symbol for which the delete_constant operation is performed.
    * @param toRewrite The const symbol that is to be removed from the rewrite system.
    * @param constRewrites The ConstRewrites object that will also become part of the congruence.
    * @param order The used order on Const symbols.
    * @param todos These Todos are used for delete_constant.
    */
  private def reduceConstantF(fct : Expr, toRewrite : Expr, constRewrites: ConstRewrites,
                              order : ConstOrder, todos : CongruenceTodos) : Tuple2[List[ARewriteRule], BiMap[Expr, Args]] = {
    val admOrder = AdmissibleOrder(order)

    val rewriteTo = constRewrites.normalize(toRewrite)

    val fRules = rules.getOrElse(fct, Nil)
    val fTrivialRules = trivialRules.getOrElse(fct, BiMap.empty)

    val normalizedLeftId = Congruence.leftNeutralElt(fct).map(constRewrites.normalize)
    val normalizedRightId = Congruence.rightNeutralElt(fct).map(constRewrites.normalize)
    val normalizedLeftAbs = Congruence.leftAbsorbingElt(fct).map(constRewrites.normalize)
    val normalizedRightAbs = Congruence.rightAbsorbingElt(fct).map(constRewrites.normalize)

    /** Rewrites every occurrence of `toRewrite` in `args` to `rewriteTo`, then applies absorbing and neutral elements. */
    def rewriteOccurrences(args : Args) : Args = {
      val rewrittenArgs = Primitive.smapcar((it:Expr) => if (it == toRewrite) rewriteTo else it, args)
      // Absorbing elements are applied before neutral ones here, the reverse of the order in
      // tryApply.
      applyNeutral(applyAbsorb(rewrittenArgs, normalizedLeftAbs, normalizedRightAbs), normalizedLeftId, normalizedRightId)
    }

    val toRewriteExpansion = fTrivialRules.byLeft(toRewrite)
    val rewriteToExpansion = fTrivialRules.byLeft(rewriteTo)
    // The deleted constant owns a trivial rule: that rule is removed and re-enqueued as an
    // equation, and the function returns without touching the other rules.
    if (toRewriteExpansion.isDefined) {
      val nTrivialRules = fTrivialRules.removedLeft(toRewrite)
      todos.enqueueAEq(fct, ARewriteRule.orientedFrom(toRewriteExpansion.get, toRewrite::Nil, admOrder))
      return (fRules, nTrivialRules)
    }

    var fNewTrivialRules = fTrivialRules
    // The representative's own trivial rule is also re-enqueued, so it gets reoriented against the
    // changed class.
    if (rewriteToExpansion.isDefined) {
      fNewTrivialRules = fTrivialRules.removedLeft(rewriteTo)
      todos.enqueueAEq(fct, ARewriteRule.orientedFrom(rewriteToExpansion.get, rewriteTo::Nil, admOrder))
    }

    var fNewRules = new mutable.ListBuffer[ARewriteRule]()

    for (rule <- fRules) {
      if (rule.lhs.contains(toRewrite)) {
        val newLhs = rewriteOccurrences(rule.lhs)
        val newRhs = rewriteOccurrences(rule.rhs)
        val newRule = ARewriteRule.orientedFrom(newLhs, newRhs, admOrder)
        todos.enqueueAEq(fct, newRule)
      } else if (rule.rhs.contains(toRewrite)) {
        var newRhs = rewriteOccurrences(rule.rhs)
        newRhs = interreduceRhs(fct, newRhs, constRewrites, (args: Args) =>
          rewriteOccurrences(args))

        if (isCandidateForTrivialRule(rule.lhs, newRhs, normalizedLeftId, normalizedRightId, normalizedLeftAbs, normalizedRightAbs)) {
          val newRule = ARewriteRule.orientedFrom(rule.lhs, newRhs, admOrder)
          todos.enqueueAEq(fct, newRule)
        } else {
          fNewRules += ARewriteRule(rule.lhs, newRhs)
        }
      } else {
        fNewRules += rule
      }
    }

    for ((expr, args) <- fNewTrivialRules) {
      // Expansions containing the deleted constant are removed and re-enqueued as equations rather
      // than rewritten in place.
      if (args.contains(toRewrite)) {
        val newArgs = rewriteOccurrences(args)
        todos.enqueueAEq(fct, ARewriteRule.orientedFrom(expr::Nil, newArgs, admOrder))
        fNewTrivialRules = fNewTrivialRules.removedLeft(expr)
      }
    }

    return (fNewRules.toList, fNewTrivialRules)
  }

  /** Implement step ( {T, N} :) of the reduce_equality algorithm.
    *
    * @param constOrder Must be total on the const-symbols.
    */
  def reduceConstant(toRewrite : Expr, constRewrites: ConstRewrites, constOrder : ConstOrder, todos : CongruenceTodos) : ARewrites = {
    var newRules = rules
    var newTrivialRules = trivialRules

    val fcts = rules.keySet ++ trivialRules.keySet
    for (fct <- fcts) {
      val (fNewRules, fNewTrivialRules) = reduceConstantF(fct, toRewrite, constRewrites, constOrder, todos)

      val fRules = rules.get(fct)
      val fTrivialRules = trivialRules.get(fct)

      // Check for changes and empty sets.
      if (fNewRules.isEmpty) {
        // Empty lists and maps are removed so no fct key is kept without rules.
        newRules -= fct
      } else {
        // If the returned new rules are different from the old ones,  set them.
        if (!fRules.exists(_ eq fNewRules)) {
          newRules += fct -> fNewRules
        }
      }
      if (fNewTrivialRules.isEmpty) {
        newTrivialRules -= fct
      } else if (!fTrivialRules.exists(_ eq fNewTrivialRules)) {
        newTrivialRules += fct -> fNewTrivialRules
      }
    }

    ARewrites(newRules, newTrivialRules)
  }
}
