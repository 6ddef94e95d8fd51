/*
 * Keeps completion state for associative-commutative function symbols, stored per symbol. Each
 * symbol has ordinary rules between sorted monomials of constants, and trivial rules that name a
 * monomial by a single constant, held in a bidirectional map. addEquation normalizes an incoming
 * equation against this state. The result becomes constant equalities, a trivial rule or a new
 * rule, and rules that the change disturbs, as well as critical pairs, are pushed onto
 * CongruenceTodos instead of being handled inline. reduceConstant updates every symbol's rules
 * after one constant has been merged into another. normalize uses the same state to build
 * canonical terms, and the constructor assertions check the interreduction invariants on each new
 * state.
 */
package kiv.congruence

import kiv.expr.{Ap, Expr}
import kiv.printer.Prettyprint
import kiv.util.Primitive

import scala.annotation.tailrec
import scala.collection.mutable.{ListBuffer, StringBuilder}

/**
  * Represents a system of AC rewrite rules.
  * Very similar to how polynomial rewrite rules are represented
  * only that naturals are replaced by arbitrary constants and
  * that exponentials are replaced by function symbols.
  *
  * Monomials are represented as sorted lists of constants.
  */
object ACRewrites {
  /**
   * A multiset of constants held as a list sorted by a ConstOrder, so equal multisets are equal
   * lists; the empty list stands for the function's neutral element.
   */
  private type Monomial = List[Expr]

  /**
   * State with no rules and no trivial rules for any symbol.
   */
  val empty = ACRewrites(Map.empty, Map.empty)

  /**
   * Appends the pretty-printed symbol followed by the parenthesised monomial; taking a builder
   * lets callers chain several parts into one string.
   */
  def ppf(fct: Expr, monomial: Monomial, builder: StringBuilder = new StringBuilder): StringBuilder = {
    builder ++= Prettyprint.xpp(fct)
    pp(monomial, builder)
  }

  /**
   * Writes the elements between parentheses, separated by ", ", and an empty monomial yields "()";
   * the tail-recursive helper adds a separator only when another element follows.
   */
  def pp(monomial: Monomial, builder: StringBuilder = new StringBuilder): StringBuilder = {
    builder += '('
    @tailrec def rec(args: Monomial): Unit = {
      if(args.nonEmpty) {
        builder ++= Prettyprint.xpp(args.head)
        if(args.tail.nonEmpty) builder ++= ", "
        rec(args.tail)
      }
    }
    rec(monomial)
    builder += ')'
    builder
  }

  /**
   * Applies one rule to a monomial: the lhs is required, only by the debug assertion, to be a
   * sub-multiset, it is removed, and the rhs is merged in sorted under constOrder. For example,
   * rule (a, b) → (c) turns (a, b, d) into (c, d).
   */
  private def rewrite(monomial: Monomial, rule: ACRewriteRule, constOrder: ConstOrder): Monomial = {
    CongruenceDevUtils.assertCC(
      ListMultiset.isSubset(rule.lhs, monomial, constOrder))

    ListMultiset.unionIter(
      ListMultiset.differenceIter(monomial, rule.lhs, constOrder),
      rule.rhs.iterator.buffered,
      constOrder).toList
  }

  /**
   * Variant that first maps the symbol's neutral and absorbing elements to their current
   * representatives, so they compare equal to constants as they appear in normalized monomials.
   */
  def isCandidateForTrivialRule(fct: Expr, lhs: Monomial, rhs: Monomial,
                                constRewrites: ConstRewrites) : Boolean = {
    val normalizedId =  Congruence.neutralElt(fct) map constRewrites.normalize
    val normalizedAbs = Congruence.absorbingElt(fct) map constRewrites.normalize
    isCandidateForTrivialRule(lhs, rhs, normalizedId, normalizedAbs)
  }

  def isCandidateForTrivialRule(lhs: Monomial, rhs: Monomial,
                                normalizedId: Option[Expr],
                                normalizedAbs: Option[Expr]) : Boolean = {
    // A rule can become a trivial rule, naming its lhs by one constant, only when its rhs is
    // exactly one constant that is neither the neutral nor the absorbing element and does not
    // occur in the lhs; (a, b) → (c) qualifies, (a, b) → (a) does not.
    if(!Primitive.lengthEq(rhs, 1)) false
    else {
      val rhsE = rhs.head
      !normalizedId.contains(rhsE) && !normalizedAbs.contains(rhsE) &&
      !ListMultiset.contains(lhs, rhsE, new ConstOrder)
    }
  }

  /**
   * Inserts a rule into a list sorted by the admissible order on rules and leaves the list
   * unchanged when an equivalent rule is already there; the debug assertion requires that rule to
   * be identical.
   */
  private def insertOrdered(orderedRules: List[ACRewriteRule], newRule: ACRewriteRule, order: AdmissibleOrder) = {
    val orderLex = order.onRules
    val (front, back) = orderedRules span { orderLex.lt(_, newRule) }
    val found = back.nonEmpty && orderLex.equiv(back.head, newRule)
    if (found) {
      CongruenceDevUtils.assertCC(back.head == newRule, s"Expected ${newRule}, but found ${back.head}")
      orderedRules
    } else (front ++ List(newRule)) ++ back
  }

  /**
   * Entry point for adding an AC equation for fct; delegates to _addEquation and then checks that
   * every constant in the resulting state is in normal form under constRewrites.
   */
  def addEquation(acc: ACRewrites, fct: Expr, rule: ACRewriteRule, constRewrites: ConstRewrites, todos: CongruenceTodos): ACRewrites = {
    val res = _addEquation(acc, fct, rule, constRewrites, todos)
    CongruenceDevUtils.assertCC(res.allConstantsReduced(constRewrites))
    res
  }

  def _addEquation(acc: ACRewrites, fct: Expr, rule: ACRewriteRule, constRewrites: ConstRewrites, todos: CongruenceTodos): ACRewrites = {
      // Orientation and the multiset operations in this method use the constant order without
      // applications.
      val admOrder: AdmissibleOrder = AdmissibleOrder(ConstOrder.noAps)
      //TODO interreduce new equation wrt rules, maybe it is redundant?
      val rules = acc.rules
      val trivialRules = acc.trivialRules
      val eqRule = rule
      val order = ConstOrder.noAps
      // Neutral and absorbing elements are compared in normalized form because monomials in rules
      // only hold normalized constants.
      val normalizedAbs: Option[Expr] = Congruence.absorbingElt(fct) map constRewrites.normalize
      val normalizedId: Option[Expr] = Congruence.neutralElt(fct) map constRewrites.normalize

      val cancellative = Congruence.isCancellative(fct)

      // The empty monomial stands for the neutral element
      def extractConst(monomial: Monomial): Expr = {
        // The get assumes fct has a neutral element whenever a side is empty; the element is
        // normalized so it matches the constants in rules.
        if(monomial == Nil) constRewrites.normalize(Congruence.neutralElt(fct).get)
        else monomial.head
      }

      // Normalization expands trivial constants, applies the rules, removes neutral elements,
      // collapses to the absorber and cancels where that is allowed; None means both sides became
      // equal, so the equation adds nothing.
      acc.normalizeRule(fct, eqRule, constRewrites, order) match {
        case None =>
          // Equation is redundant
          CongruenceDevUtils.logCC(s"AC: Dropping ${eqRule.pp(fct)}")
          acc
        case Some(rule) =>
          // Orientation puts the side that is larger under the admissible order, which compares
          // length first, on the left. A lhs of at most one element therefore leaves the rhs with
          // at most one, and an empty lhs would force an empty rhs, which was already dropped as
          // None. The equation relates two constants and goes to the constant congruence instead
          // of being stored.
          if (Primitive.lengthLte(rule.lhs, 1)) {
            CongruenceDevUtils.assertCC(rule.lhs.length == 1)
            CongruenceDevUtils.assertCC(
              rule.rhs.length <= 1,
              s"newRule '${rule.pp(fct)}' does not adhere to admissible order!")
            // An empty rhs becomes the normalized neutral element, so (a) → () yields the constant
            // equality a = neutral.
            val cLhs = extractConst(rule.lhs)
            val cRhs = extractConst(rule.rhs)
            CongruenceDevUtils.logCC(
              s"AC: Found Const Equality: ${rule.lhs.head}=${if(rule.rhs.isEmpty) Congruence.neutralElt(fct) else rule.rhs.head} from ${eqRule.pp(fct)}")
            todos.enqueueConstEq(cLhs, cRhs)
            acc
          } else if (Primitive.lengthEq(rule.rhs, 0) &&
            Congruence.isConOrDis(fct)) {
            /* In boolean algebras (where con and dis are present)
             * a monomial can be congruent to the neutral element */
            CongruenceDevUtils.logCC(s"AC: Found multiple const equalities: ${rule.lhs} = ${normalizedId.get}")
            // For con and dis, a product equal to the neutral element forces each factor to equal
            // it (all conjuncts true, or all disjuncts false), so one constant equality is
            // enqueued per lhs element and no rule is stored.
            rule.lhs.foreach(todos.enqueueConstEq(_, normalizedId.get))
            acc
          } else {
            // A rhs of one constant may turn the rule into a trivial rule that defines that
            // constant as an abbreviation of the lhs; when that is not possible, control falls
            // through to ordinary rule insertion below.
            if (Primitive.lengthEq(rule.rhs, 1)) {
              val rhs = rule.rhs.head
              val fTrivialRules = trivialRules.getOrElse(fct, BiMap.empty)
              /* Since we eagerly remove trivial rules when adding new equations that
               * are constant, we can be sure that trivial rules never yield a constant
               * when applied to a new equation */
              CongruenceDevUtils.assertCC(fTrivialRules.byLeft(rhs).isEmpty)
              // byRight finds a constant that already names exactly this lhs monomial; if there is
              // one, both constants denote the same value.
              val otherConstOpt = fTrivialRules.byRight(rule.lhs)
              if (otherConstOpt.isDefined) {
                // There is already a trivial rule.
                val otherConst = otherConstOpt.get
                CongruenceDevUtils.logCC(
                  s"AC: Found const equality in trivial rule: $otherConst=$rhs from ${eqRule.pp(fct)}")
                // Example: with trivial rule d := (a, b), the new rule (a, b) → (c) yields the
                // constant equality c = d, and the state stays unchanged.
                todos.enqueueConstEq(rhs, otherConst)
                // The early return skips the ordinary rule insertion below.
                return acc
              } else if (!rule.lhs.contains(rhs) && !normalizedAbs.contains(rhs)) {
                // There is no trivial rule, but the new rule is an appropriate new trivial rule.
                CongruenceDevUtils.assertCC(
                  ACRewrites.isCandidateForTrivialRule(
                    rule.lhs, rule.rhs,
                    normalizedId, normalizedAbs),
                  s"${rule.pp(fct)} is no candidate for trivial rule!")
                // The trivial-rule condition here is that rhs is not in its own lhs and is not the
                // absorber; the assertion cross-checks it with isCandidateForTrivialRule, which
                // also excludes the neutral element.
                CongruenceDevUtils.logCC(
                  s"AC: Adding trivial rule ${ACRewriteRule(List(rhs), rule.lhs).pp(fct)}")

                // 1. Add new rule to rewrites, reduce existing trivial rules
                var fNewTrivialRules = fTrivialRules
                // Reduce RHSs of trivial rules
                fTrivialRules foreach { case (expr, monomial) =>
                  // Other trivial expansions that mention rhs get it replaced by the new lhs, so
                  // that no expansion mentions a trivially defined constant; for example e := (c,
                  // d) with the new c := (a, b) becomes e := (a, b, d).
                  if (ListMultiset.contains(monomial, rhs, order)) {
                    val newOtherMonomial =
                      ListMultiset.replaceEltByMultiset(monomial, rhs, rule.lhs, order)
                    // If the rewritten expansion is already named by another constant, the two
                    // constants are equal: the equality is enqueued and expr's trivial rule is
                    // removed instead of storing a second name for the same monomial.
                    val newOtherTrivialConst = fNewTrivialRules.byRight(newOtherMonomial)
                    if(newOtherTrivialConst.isDefined) {
                      // The trivial rule collapsed to a constant -> enqueue new const equality
                      todos.enqueueConstEq(expr, newOtherTrivialConst.get)
                      /* Don't add new trivial rule and remove the old one,
                       * which used to map to a constant and was turned into
                       * a non-trivial one */
                      fNewTrivialRules = fNewTrivialRules.removedLeft(expr)
                    } else {
                      // Otherwise expr keeps its trivial rule with the expanded monomial.
                      fNewTrivialRules += (expr -> newOtherMonomial)
                    }
                  }
                }
                // Add new rule
                fNewTrivialRules += (rhs -> rule.lhs)

                // Reduce LHSs + RHSs of existing rules, enqueue ACEqs
                val fNewRules = ListBuffer[ACRewriteRule]()
                // Ordinary rules mentioning rhs would break the invariant that rules contain no
                // trivially defined constant. Each such rule is therefore rewritten, reoriented
                // and enqueued instead of kept, while rules without rhs stay as they are.
                rules.getOrElse(fct, Nil) foreach { oldRule =>
                  if (ListMultiset.contains(oldRule.lhs, rhs, order)) {
                    val newLhs =
                      ListMultiset.replaceEltByMultiset(oldRule.lhs, rhs, rule.lhs, order)
                    val newRhs =
                      ListMultiset.replaceEltByMultiset(oldRule.rhs, rhs, rule.lhs, order)
                    // After expansion the old lhs may no longer be the larger side, which is why
                    // the rule is reoriented before being enqueued.
                    val newRule = ACRewriteRule.orientedFrom(newLhs, newRhs, admOrder)
                    todos.enqueueACEq(fct, newRule)
                  } else if (ListMultiset.contains(oldRule.rhs, rhs, order)) {
                    val newRhs =
                      ListMultiset.replaceEltByMultiset(oldRule.rhs, rhs, rule.lhs, order)
                    // Same as above for a rule that mentions the constant only on its rhs.
                    val newRule = ACRewriteRule.orientedFrom(oldRule.lhs, newRhs, admOrder)
                    todos.enqueueACEq(fct, newRule)
                  } else {
                    fNewRules += oldRule
                  }
                }

                // 2. Persist changes
                val newRules =
                  // A symbol left without rules is removed from the map instead of keeping an
                  // empty list.
                  if (fNewRules.isEmpty) rules - fct
                  else rules + (fct -> fNewRules.toList)

                val newTrivialRules =
                  // The new trivial rule rhs := lhs is stored for fct together with the reduced
                  // existing ones.
                  trivialRules + (fct ->(fNewTrivialRules + (rhs -> rule.lhs)))

                // The equation itself is not added to rules, since the constant is now expressed
                // through its trivial rule.
                return ACRewrites(
                  rules = newRules,
                  trivialRules = newTrivialRules)
              }
            }

            // Reached for rules whose rhs does not have exactly one element, and for a
            // single-constant rhs that occurs in the lhs or is the absorber; such rules are
            // inserted as ordinary rules.
            CongruenceDevUtils.logCC(
              s"AC: Adding ${rule.pp(fct)}" ++
                (if(rule != eqRule) s"        from ${eqRule.pp(fct)}" else ""))
            // Critical pairs are computed against the old rules before interreduction, so overlaps
            // with rules that are about to be rewritten or dropped are still enqueued.
            acc.enqueueCriticalPairs(fct, rule, order, Congruence.absorbingElt(fct).map(constRewrites.normalize), todos)

            /* 1. Add new rule. 2. Reduce existing rules 3. Reduce existing trivial rules */
            // 2.
            val oldRules = rules.getOrElse(fct, Nil)
            // The result list starts with the new rule, and kept or rewritten old rules are
            // prepended, so the list order carries no meaning.
            var fNewRules = List(rule)
            oldRules foreach { oldRule =>
              // An old lhs that contains the new lhs is reducible, which would break
              // interreduction; the old rule is removed, and its rewritten form goes back onto the
              // queue to be normalized again.
              if (ListMultiset.isSubset(rule.lhs, oldRule.lhs, order)) {
                // 2.1 LHSs can be reduced
                val ruleLhs = ListMultiset.replaceMultisetByMultiset(
                  oldRule.lhs, rule.lhs, rule.rhs, order)
                val ruleRhs = ListMultiset.replaceMultisetByMultiset(
                  oldRule.rhs, rule.lhs, rule.rhs, order)
                // If rewriting made both sides equal, the old rule is subsumed and dropped.
                if(ruleLhs != ruleRhs) {
                  val rewrittenRule = ACRewriteRule.orientedFrom(ruleLhs, ruleRhs, admOrder)
                  CongruenceDevUtils.logCC(
                    s"AC: LHS interreduced; ${oldRule.pp(fct)}  to  ${rewrittenRule.pp(fct)}")
                  todos.enqueueACEq(fct, rewrittenRule)
                } else {
                  /* This does not necessarily mean that the critical pair is joinable.
                   * The lhs is larger than the rhs, so this is a critical pair, but
                   * it might not be joinable. Fortunately, we enqueue a critical pair
                   * for each rule for the rule we belong to anyway */
                  CongruenceDevUtils.logCC(s"AC: LHS interreduced; dropping: ${oldRule.pp(fct)}")
                  CongruenceDevUtils.assertCC(oldRule != rule)
                }
              } else if(ListMultiset.isSubset(rule.lhs, oldRule.rhs, order)) {
                // 2.2 RHSs can be reduced
                val newRhs = acc.interreduceRhs(fct, ListMultiset.replaceMultisetByMultiset(
                  oldRule.rhs, rule.lhs, rule.rhs, order), order, monomial =>
                  ListMultiset.replaceMultisetByMultiset(
                    monomial, rule.lhs, rule.rhs, order))
                // Example: new rule (a, b) → (c) and old rule (d, e, f, g) → (a, b, e) give the
                // rhs (c, e), which interreduceRhs reduces further, re-applying the new rule after
                // each step. If the result equals the old lhs, the rule has become void and is
                // dropped.
                if(oldRule.lhs != newRhs) {
                  // A rhs that shrank to one suitable constant is re-enqueued so that _addEquation
                  // can turn it into a trivial rule.
                  if (ACRewrites.isCandidateForTrivialRule(oldRule.lhs, newRhs, normalizedId, normalizedAbs)) {
                    val rewrittenRule = ACRewriteRule.orientedFrom(oldRule.lhs, newRhs, admOrder)
                    CongruenceDevUtils.logCC(
                      s"AC: RHS interreduced; candidate for trivial rule: ${oldRule.pp(fct)}  to  ${rewrittenRule.pp(fct)}")
                    todos.enqueueACEq(fct, rewrittenRule)
                  } else if(newRhs.isEmpty && Congruence.isConOrDis(fct)) {
                    CongruenceDevUtils.logCC(s"AC: RHS interreduced; found multiple const equalities: ${oldRule.lhs} = ${normalizedId.get}")
                    // An empty rhs for con or dis means every lhs constant equals the neutral
                    // element, as in the earlier branch of this method.
                    oldRule.lhs.foreach(todos.enqueueConstEq(_, normalizedId.get))
                  } else if(cancellative && ListMultiset.intersectionIter(oldRule.lhs, newRhs, order).nonEmpty) {
                    // For a cancellative symbol, elements shared by both sides can be removed, so
                    // the rule is re-enqueued and normalizeRule performs the cancellation.
                    val rewrittenRule = ACRewriteRule.orientedFrom(oldRule.lhs, newRhs, admOrder)
                    CongruenceDevUtils.logCC(s"AC: RHS interreduced; may cancel on both sides: ${oldRule.lhs} = $newRhs")
                    todos.enqueueACEq(fct, rewrittenRule)
                  } else {
                    CongruenceDevUtils.logCC(
                      s"AC: RHS interreduced: ${oldRule.pp(fct)} to ${ACRewrites.ppf(fct, newRhs)}")
                    // Only this branch keeps a rhs-reduced rule in place; the other outcomes
                    // either drop the rule or send it back through the queue.
                    val rewrittenRule = ACRewriteRule(oldRule.lhs, newRhs)
                    fNewRules ::= rewrittenRule
                  }
                } else {
                  CongruenceDevUtils.logCC(s"AC: RHS interreduced; dropping ${oldRule.pp(fct)}")
                }
              } else {
                // Rules that the new lhs does not touch are carried over unchanged.
                fNewRules ::= oldRule
              }
            }

            // 3.
            val fTrivialRules = trivialRules.getOrElse(fct, BiMap.empty)
            // Trivial expansions must not be reducible by any rule, as the constructor checks, so
            // each expansion containing the new lhs is rewritten and then fully reduced.
            var fNewTrivialRules = fTrivialRules
            fTrivialRules foreach { case (expr, expansion) =>
              if(ListMultiset.isSubset(rule.lhs, expansion, order)) {
                // 3.1 The expansion can be rewritten
                var newExpansion = ListMultiset.replaceMultisetByMultiset(
                  expansion, rule.lhs, rule.rhs, order)
                newExpansion = acc.interreduceRhs(fct, newExpansion, order,
                  it => ListMultiset.replaceMultisetByMultiset(it, rule.lhs, rule.rhs, order))
                // An expansion of at most one element means the defined constant equals that
                // element, or the neutral element when the expansion is empty, so the trivial rule
                // gives way to a constant equality.
                if(Primitive.lengthLte(newExpansion, 1)) {
                  /* 3.2 The trivial rule can be turned into a const eq.
                         We add the const eq and remove the trivial rule. */
                  CongruenceDevUtils.logCC(s"AC: Found const equality $expr = $newExpansion")
                  todos.enqueueConstEq(
                    expr, if (newExpansion.isEmpty) normalizedId.get else newExpansion.head)
                  fNewTrivialRules = fNewTrivialRules.removedLeft(expr)
                } else {
                  // An expansion equal to another constant's expansion makes the two constants
                  // equal.
                  val newExpansionConst: Option[Expr] = fNewTrivialRules.byRight(newExpansion)
                  if(newExpansionConst.nonEmpty) {
                    // 3.3 The trivial rule can be turned into a const eq, which we enqueue
                    CongruenceDevUtils.logCC(s"AC: Found const equality $expr = ${newExpansionConst.get}")
                    todos.enqueueConstEq(expr, newExpansionConst.get)
                    fNewTrivialRules = fNewTrivialRules.removedLeft(expr)
                  } else {
                    //3.4 The trivial rule has been reduced
                    fNewTrivialRules += (expr -> newExpansion)
                  }
                }
              }
            }

            // Empty per-symbol entries are removed instead of being stored.
            val newTrivialRules =
              if (fNewTrivialRules.isEmpty) trivialRules - fct
              else trivialRules + (fct -> fNewTrivialRules)
            val newRules =
              if (fNewRules.isEmpty) rules - fct
              else rules + (fct -> fNewRules)
            ACRewrites(
              rules = newRules,
              trivialRules = newTrivialRules)
          }
      }
  }


  /**
   * Takes an application's arguments, or the term itself otherwise, and sorts them by order
   * without normalizing any constants.
   */
  private def termToNonNormalizedMonomial(term: Expr, order: ConstOrder): Monomial = {
    val termlist =
      if (term.app) term.termlist
      else List(term)

    termlist sorted order
  }

  /**
   * Order on monomials used to orient rules. Length decides first, with the longer monomial
   * larger, and equal-length monomials are compared by the largest element each has that the other
   * lacks. Example: with a < b < c, (a, c) against (b, c) compares a with b, so (a, c) is smaller,
   * and (a, b, c) is larger than either because it is longer.
   */
  case class AdmissibleOrder(constOrder: Ordering[Expr]) extends Ordering[Monomial] {
    /** @return positive integer if x>y, negative integer if x<y */
    override def compare(x: Monomial, y: Monomial): Int = {
      val lenC = Primitive.lengthCompare(x, y)
      if(lenC == 0) {
        // Knuth-Bendix order.
        val XnotY = ListMultiset.differenceIter(x, y, constOrder)
        // With equal lengths, an empty x-without-y means x and y are the same multiset.
        val maxXnotYOpt =
          if(XnotY.isEmpty) None
          else Some(XnotY.max(constOrder))
        // Equal monomials
        if(maxXnotYOpt.isEmpty) 0
        // Same length but different monomials, so y without x is non-empty too
        else {
          // Equal lengths and different monomials guarantee that y-without-x has at least one
          // element for max to choose.
          val maxYnotX = ListMultiset.differenceIter(y, x, constOrder).max(constOrder)
          constOrder.compare(maxXnotYOpt.get, maxYnotX)
        }
      } else lenC
    }

    /**
     * Rules are ordered by rhs first, and by lhs only to break ties.
     */
    def onRules: Ordering[ACRewriteRule] = {
      Ordering.by[ACRewriteRule, Monomial](_.rhs)(this) orElse Ordering.by[ACRewriteRule, Monomial](_.lhs)(this)
    }
  }

  object ACRewriteRule {
    /**
     * Puts the monomial that is greater or equal under order on the left; when the two are equal,
     * the first argument becomes the lhs.
     */
    def orientedFrom(monomial1: Monomial, monomial2: Monomial, order: AdmissibleOrder): ACRewriteRule = {
      if(order.gteq(monomial1, monomial2))
        ACRewriteRule(monomial1, monomial2)
      else
        ACRewriteRule(monomial2, monomial1)
    }

    /**
     * Debug check that is quadratic in the number of rules. A set is interreduced when no other
     * rule's lhs is contained in a rule's lhs, and no rule's lhs, including its own, is contained
     * in any rule's rhs; offending pairs are reported on standard error.
     */
    def isRuleSetInterreduced(fct: Expr, ruleset: List[ACRewriteRule]): Boolean = {
      val order = new ConstOrder
      ruleset.zipWithIndex forall { case (rule, index) =>
        ruleset.zipWithIndex forall { case (otherRule, otherIndex) =>
          if (ListMultiset.isSubset(otherRule.lhs, rule.lhs, order) && otherIndex != index) {
            System.err.println(s"LHS of rule#$index '${rule.pp(fct)}' may be reduced by rule#$otherIndex '${otherRule.pp(fct)}'!")
            false
          } else if (ListMultiset.isSubset(otherRule.lhs, rule.rhs, order)) {
            // Unlike the lhs test, the rhs test also compares a rule with itself.
            System.err.println(s"RHS of rule#$index '${rule.pp(fct)}' may be reduced by rule#$otherIndex '${otherRule.pp(fct)}'!")
            false
          } else true
        }
      }
    }
  }
  // lhs, rhs sorted
  case class ACRewriteRule(lhs: Monomial, rhs: Monomial) {
    /**
     * Plain rendering "(lhs) → (rhs)" without the function symbol.
     */
    override def toString: String = {
      val builder = ACRewrites.pp(lhs)
      builder ++= " → "
      ACRewrites.pp(rhs, builder)
      builder.result()
    }

    /**
     * Rendering with the symbol before each side, as used in log and assertion messages.
     */
    def pp(fct: Expr): String = {
      val builder = ACRewrites.ppf(fct, lhs)
      builder ++= " → "
      ACRewrites.ppf(fct, rhs, builder)
      builder.result()
    }

    /**
     * True when e occurs on either side.
     */
    def contains(e: Expr, order: ConstOrder): Boolean = {
      ListMultiset.contains(lhs, e, order) || ListMultiset.contains(rhs, e, order)
    }
  }
}

/**
 * Immutable state: rules maps each function symbol to its ordinary rules, and trivialRules maps it
 * to a bimap from a constant to the monomial that constant abbreviates. The constructor is
 * private, so instances are built by the companion and the methods below, and the assertions that
 * follow check the invariants on each construction.
 */
case class ACRewrites private
  (private val rules: Map[Expr, List[ACRewrites.ACRewriteRule]],
   private val trivialRules: Map[Expr, BiMap[Expr, ACRewrites.Monomial]]) {

  import kiv.congruence.ACRewrites._

  // First invariant: each symbol's rules are interreduced.
  CongruenceDevUtils.assertCC(rules.forall {
    case (fct, ruleSet) => ACRewriteRule.isRuleSetInterreduced(fct, ruleSet)
  }, "ACRewrites.rules is not interreduced!")

  // Second invariant: no rule of the same symbol can rewrite a trivial expansion.
  CongruenceDevUtils.assertCC(trivialRules.forall { case (fct, fTrivial) =>
    fTrivial.forall{ case (expr, monomial) =>
      rules.getOrElse(fct, Nil).forall { rule =>
        !ListMultiset.isSubset(rule.lhs, monomial, new ConstOrder)
      }
    }
  }, "ACRewrites.trivialRules is not reduced!")

  // Third invariant: no rule mentions a constant that has a trivial rule, because such constants
  // are expanded before the rules are applied.
  CongruenceDevUtils.assertCC({
    val noTrivialConstInRules = rules.forall { case (fct, fRules) =>
      val fTrivial = trivialRules.getOrElse(fct, BiMap.empty)
      fRules.iterator.zipWithIndex.forall { case (rule, index) =>
        (rule.lhs.iterator ++ rule.rhs.iterator find {
          fTrivial.containsLeft
        } match {
          case Some(constant) =>
            System.err.println(s"The rule#$index '${rule.pp(fct)}' contains the trivial constant '$constant'!")
            false
          case _ => true
        })
      }: Boolean
    }
    noTrivialConstInRules
  } , "ACRewrites.rules contain a trivial constant!")

  // Fourth invariant: no trivial expansion mentions a trivially defined constant, so
  // expandTrivialRules needs only one pass.
  CongruenceDevUtils.assertCC(trivialRules.forall { case (fct, fTrivial) =>
    fTrivial.forall{ case (expr, monomial) =>
      monomial.find{fTrivial.containsLeft} match {
        case Some(trivConst) =>
          System.err.println(s"The RHS of the trivial rule '${ppf(fct, List(expr))} -> ${ppf(fct, monomial)}' contains the trivial constant '$trivConst'!")
          false
        case None =>
          true
      }
    }
  } , "ACRewrites.trivialRules contain a trivial constant!")

  /**
   * For each old rule of fct whose lhs shares elements with the new lhs, builds the superposition
   * from the union of both lhs minus their common part. It rewrites that superposition once with
   * each rule and enqueues the resulting pair if it stays non-trivial after normalization.
   */
  private def enqueueCriticalPairs(fct: Expr, newRule: ACRewriteRule,
                                   constOrder: ConstOrder, normalizedAbs: Option[Expr],
                                   todos: CongruenceTodos): Unit = {
    val lhsA = newRule.lhs
    val rhsA = newRule.rhs
    val rhsAIsAbsorber =
      Primitive.lengthEq(rhsA, 1) && (normalizedAbs contains rhsA.head)
    rules.getOrElse(fct, Nil) foreach { oldRule =>
      val lhsB = oldRule.lhs
      val rhsB = oldRule.rhs
      // Pairs in which both rules rewrite to the absorbing element alone are skipped.
      val bothSidesAreAbsorber =
        rhsAIsAbsorber && Primitive.lengthEq(oldRule.rhs, 1) &&
        (normalizedAbs contains oldRule.rhs.head)
      if(!bothSidesAreAbsorber) {
        // Without a common element the two lhs do not overlap, and no pair arises.
        val intersectionLhs = ListMultiset.intersectionIter(lhsA, lhsB, constOrder)
        if(!intersectionLhs.isEmpty) {
          val superposIter1 = ListMultiset.differenceIter(
            ListMultiset.unionIter(lhsA, lhsB, constOrder),
            intersectionLhs,
            constOrder
          )
          // The superposition is built a second time because an iterator is consumed when read;
          // superposIter1 feeds critA and superposIter2 feeds critB.
          val superposIter2 = ListMultiset.differenceIter(
            ListMultiset.unionIter(lhsA, lhsB, constOrder),
            ListMultiset.intersectionIter(lhsA, lhsB, constOrder),
            constOrder
          )
          // critA replaces lhsA in the superposition by rhsA, and critB does the same with lhsB
          // and rhsB.
          val critA = ListMultiset.unionIter(
            ListMultiset.differenceIter(
              superposIter1,
              lhsA.iterator.buffered,
              constOrder
            ), rhsA.iterator.buffered, constOrder
          ).toList
          val critB = ListMultiset.unionIter(
            ListMultiset.differenceIter(
              superposIter2,
              lhsB.iterator.buffered,
              constOrder
            ), rhsB.iterator.buffered, constOrder
          ).toList
          // The pair is normalized with the rules only, since its constants come from stored rules
          // and are already normalized; a pair whose sides become equal is dropped.
          normalizeRuleWithNormalizedConstants(
            fct, ACRewriteRule(critA, critB), constOrder) match {
            case None => // drop equation
            case Some(critPair) =>
              // TODO possibly check if critical pair is equal to input equations
              CongruenceDevUtils.logCC(s"New critical pair: ${critPair.pp(fct)}")
              todos.enqueueACEq(fct, critPair)
          }
        }
      }
    }
  }

  /**
   * For symbols that carry an optnumfun, repeatedly takes the first two numerals of the monomial
   * and asks optnumfun for their combined value. It records the rule (n1, n2) → (result) and
   * rewrites the monomial with it, stopping when fewer than two numerals remain or optnumfun
   * returns null. Rules are prepended, so the most recent one comes first.
   */
  def optnumRules(fct: Expr, monomial: Monomial, order: ConstOrder): List[ACRewriteRule] = {
    var result = List[ACRewriteRule]()
    @tailrec def rec(monomial: Monomial): Monomial = {
      // A symbol that is not an operator, or that has no optnumfun, yields no rules.
      if(!fct.opp || fct.rawop.optnumfun.isEmpty) monomial
      else {
        val pair = monomial.iterator.filter(_.numeralp).take(2).toList
        if(pair.length != 2) monomial
        else {
          val res = fct.rawop.optnumfun.get(pair)
          if (res == null) monomial
          else {
            val rule = ACRewriteRule(pair, List(res))
            result ::= rule
            rec(rewrite(monomial, rule, order))
          }
        }
      }
    }
    rec(monomial)
    result
  }

  /**
   * Builds the canonical term for fct applied to termlist by normalizing the monomial and then
   * choosing a result in order of preference. It prefers the constant that names the monomial via
   * a trivial rule, then the neutral element for an empty monomial, then the single element for a
   * singleton. Otherwise it returns a new application of fct to the sorted monomial.
   */
  def normalize(fct: Expr, termlist: List[Expr], constRewrites: ConstRewrites, order: ConstOrder): Expr = {
    val normalizedMonomial =
      termlistToNormalizedMonomial(fct, termlist, constRewrites, order)
    val constOpt = trivialRules.get(fct) flatMap { _.byRight(normalizedMonomial) }
    constOpt getOrElse {
      if(normalizedMonomial.isEmpty)
        constRewrites.normalize(Congruence.neutralElt(fct).get)
      else if(Primitive.lengthEq(normalizedMonomial, 1))
        normalizedMonomial.head
      else Ap(fct, normalizedMonomial)
    }
  }

  /**
   * Fully normalizes an argument list: normalizes each constant, drops the neutral element and
   * collapses to the absorber. It then expands trivial constants and applies the rules, checking
   * for the absorber again because the rules may introduce it.
   */
  private def termlistToNormalizedMonomial(fct: Expr, termlist: List[Expr], constRewrites: ConstRewrites, order: ConstOrder): Monomial = {
    var termlist0 = termlist map { c => constRewrites.normalize(c) }
    val idNormalized = Congruence.neutralElt(fct) map { constRewrites.normalize }
    val absNormalized = Congruence.absorbingElt(fct) map { constRewrites.normalize }

    // When the neutral and absorbing elements coincide, every product equals that element, so the
    // empty monomial is returned.
    if(absNormalized.isDefined && idNormalized.isDefined && absNormalized.get == idNormalized.get) Nil
    else {
      if(idNormalized.isDefined)
        // Remove neutral elements
        termlist0 = termlist0 filterNot { _ == idNormalized.get }
      // Any occurrence of the absorber makes the whole product equal to it; (a, z, b) becomes (z)
      // when z is the absorbing element.
      if(absNormalized.isDefined && (termlist0 contains absNormalized.get))
        // Check for absorbing element
        List(absNormalized.get)
      else {
        // Trivial constants are expanded first because rule lhs never contain them, so an
        // unexpanded constant could hide a match.
        var monomial = expandTrivialRules(fct, termlist0, order)
        monomial = applyRules(fct, monomial, order)
        if(absNormalized.isDefined && (monomial contains absNormalized.get)) {
          List(absNormalized.get)
        } else {
          monomial
        }
      }
    }
  }

  /**
   * Replaces each constant that has a trivial rule by its expansion and returns the result sorted.
   * Expansions are not expanded again, which relies on the invariant that they contain no
   * trivially defined constants.
   */
  private def expandTrivialRules(fct: Expr, termlist: Monomial, order: ConstOrder): Monomial = {
    if(termlist.isEmpty) termlist
    else trivialRules.get(fct) match {
      case Some(fTrivialRules) => /* There are trivial rules for fct */
        // A single element needs no sorting, and a stored expansion is already sorted.
        if (Primitive.lengthEq(termlist, 1)) {
          fTrivialRules.byLeft(termlist.head)
            .getOrElse(termlist)
        } else {
          val newList = ListBuffer[Expr]()
          termlist.foreach(expr => fTrivialRules.byLeft(expr) match {
            case Some(it) => newList ++= it
            case None => newList += expr
          })
          // Splicing in expansions breaks the order, which is why the list is sorted again; (c, x)
          // with c := (a, b) gives (a, b, x) under an order where a < b < x.
          newList.toList.sorted(order)
        }
      case None =>
        // Without trivial rules for fct, the input is only sorted.
        termlist sorted order
    }
  }

  /**
   * Removes the part both sides share. Without a neutral element a side must not become empty,
   * since the empty monomial denotes that element, so when the shared part is an entire side one
   * copy of it is kept. Example: (a, a, b) and (a, a) share (a, a), only (a) is cancelled and the
   * result is (a, b) and (a); with (a, b) and (a) nothing is cancelled.
   */
  private def cancel(lhs: Monomial, rhs: Monomial, hasNeutralElt: Boolean): (Monomial, Monomial) = {
    var intersection = ListMultiset.intersectionIter(lhs, rhs, ConstOrder.withAps).toList
    if (!hasNeutralElt && intersection.nonEmpty &&
      (Primitive.lengthCompare(intersection, lhs) == 0 ||
        Primitive.lengthCompare(intersection, rhs) == 0)) {
      CongruenceDevUtils.logCC(s"AC: Cancellative, but has no neutral element. Cancelling partially.")
      intersection = intersection.tail
    }
    (ListMultiset.differenceIter(lhs, intersection, ConstOrder.withAps).toList,
      ListMultiset.differenceIter(rhs, intersection, ConstOrder.withAps).toList)
  }

  /**
   * Normalizes an incoming equation against the current state, including constant normalization
   * and trivial expansion. It returns None when the sides coincide, and otherwise the rule
   * oriented by the admissible order.
   */
  private def normalizeRule(fct: Expr, rule: ACRewriteRule, constRewrites: ConstRewrites, order: ConstOrder): Option[ACRewriteRule] = {
    var normLhs = termlistToNormalizedMonomial(fct, rule.lhs, constRewrites, order)
    var normRhs = termlistToNormalizedMonomial(fct, rule.rhs, constRewrites, order)
    if (Congruence.isCancellative(fct)) {
      val res = cancel(normLhs, normRhs, Congruence.neutralElt(fct).isDefined)
      normLhs = res._1
      normRhs = res._2
    }

    if (normLhs == normRhs) None
    else Some(ACRewriteRule.orientedFrom(normLhs, normRhs, AdmissibleOrder(order)))
  }

  /**
   * Lighter variant used for critical pairs: it only applies the rules, assuming that constants
   * are already normalized and that no trivial constants occur.
   */
  private def normalizeRuleWithNormalizedConstants(fct: Expr, rule: ACRewriteRule, order: ConstOrder): Option[ACRewriteRule] = {
    var normLhs = applyRules(fct, rule.lhs, order)
    var normRhs = applyRules(fct, rule.rhs, order)
    if (Congruence.isCancellative(fct)) {
      val res = cancel(normLhs, normRhs, Congruence.neutralElt(fct).isDefined)
      normLhs = res._1
      normRhs = res._2
    }

    if (normLhs == normRhs) None
    else Some(ACRewriteRule.orientedFrom(normLhs, normRhs, AdmissibleOrder(order)))
  }

  /**
   * Reduces a monomial with fct's rules, each time using the first rule whose lhs fits, and
   * applies postApply after every step. Callers pass the substitution they are carrying out, so
   * the result is reduced both by the stored rules and by that substitution.
   */
  private def interreduceRhs(fct: Expr, monomial: Monomial, constOrder: ConstOrder,
                             postApply: Monomial => Monomial): Monomial = {
    val fRules = rules.getOrElse(fct, Nil)
    @tailrec def rec(monomial: Monomial): Monomial = {
      fRules find { rule =>
        ListMultiset.isSubset(rule.lhs, monomial, constOrder)
      } match {
        case Some(rule) =>
          rec(postApply(
            ListMultiset.replaceMultisetByMultiset(
              monomial, rule.lhs, rule.rhs, constOrder)))
        case None => monomial
      }
    }
    rec(monomial)
  }

  /**
   * Rewrites a monomial to normal form under fct's rules, always with the first rule in the list
   * whose lhs is contained in the monomial.
   */
  private def applyRules(fct: Expr, monomial: Monomial, constOrder: ConstOrder): Monomial = {
    val fRules = rules.getOrElse(fct, Nil)
    @tailrec def rec(monomial: Monomial): Monomial = {
      fRules find { rule =>
        ListMultiset.isSubset(rule.lhs, monomial, constOrder)
      } match {
        case Some(rule) => rec(rewrite(monomial, rule, constOrder))
        case None => monomial
      }
    }
    rec(monomial)
  }

  /** Preserves the invariant that the constants to the left are completely reduced.
    * If this were not the case, then we'd have to interreduce both the lhs and rhs
    * with the new constant rewrite rules */
  def reduceConstant(toRewrite: Expr,
                     constRewrites: ConstRewrites,
                     constOrder: ConstOrder,
                     todos: CongruenceTodos): ACRewrites = {
    // Rebuilds every symbol's rules and trivial rules after toRewrite has been merged into another
    // constant; reduceConstantF holds the per-symbol cases.
    var newRules = rules
    var newTrivialRules = trivialRules
    (rules.keySet ++ trivialRules.keySet) foreach { fct =>
      // The loop covers symbols that have rules, trivial rules or both.
      val (fNewRules, fNewTrivialRules) =
        reduceConstantF(fct, toRewrite, constRewrites, constOrder, todos)
      val fRules = rules.get(fct)
      val fTrivialRules = trivialRules.get(fct)
      // An unchanged result, detected by reference, is not stored again, and an empty result
      // removes the symbol.
      if (fNewRules.isEmpty) newRules -= fct
      else if(fRules.forall(_ ne fNewRules))
        newRules += (fct -> fNewRules)
      if (fNewTrivialRules.isEmpty) newTrivialRules -= fct
      else if(fTrivialRules.forall(_ ne fNewTrivialRules))
        newTrivialRules += (fct -> fNewTrivialRules)
    }
    val res = ACRewrites(rules = newRules, trivialRules = newTrivialRules)
    CongruenceDevUtils.assertCC(res.allConstantsReduced(constRewrites))
    res
  }

  /**
   * Debug check run at the end of addEquation, reduceConstant and withNewTrivialRule. It requires
   * that every constant in rules and trivial rules is normalized, that no side of more than one
   * element contains the symbol's absorbing element, and that no trivial rule involves the neutral
   * element.
   */
  private def allConstantsReduced(constRewrites: ConstRewrites): Boolean = {
    rulesIter.forall { case (fct, rule) =>
      (rule.lhs.find(it => it != constRewrites.normalize(it)) orElse
        rule.rhs.find(it => it != constRewrites.normalize(it))) match {
        case Some(w) =>
          System.err.println(s"Found non-reduced constant $w (normalizes to ${constRewrites.normalize(w)}) in rule ${rule.pp(fct)}")
          false
        case None => true
      }
    } && rulesIter.forall { case (fct, rule) =>
      val normalAbs = Congruence.absorbingElt(fct)
      if(normalAbs.isDefined && ((rule.rhs.contains(normalAbs.get) && rule.rhs.length > 1)
        || (rule.lhs.contains(normalAbs.get) && rule.lhs.length > 1))) {
        System.err.println(s"Found non-absorbed rule ${rule.pp(fct)}")
        false
      } else true
    } && trivialRules.forall { case (fct, fTrivial) =>
      val normalId = Congruence.neutralElt(fct)
      fTrivial.forall { case (expr, rhs) =>
        if(normalId.isDefined &&
          (expr == normalId.get || rhs.contains(normalId.get))) {
          System.err.println(s"Found neutral element in trivial rule $expr = ${ACRewrites.ppf(fct, rhs)}")
          false
        } else true
      }
    }
  }

  /**
   * Per-symbol part of reduceConstant. toRewrite now normalizes to rewriteTo, and every rule or
   * trivial rule mentioning toRewrite has to change. The cases depend on which of the two
   * constants has a trivial rule, and rules that need renormalizing are removed and enqueued as
   * equations. Returns the new rule list and trivial-rule bimap for fct.
   */
  private def reduceConstantF(fct: Expr, toRewrite: Expr,
                              constRewrites: ConstRewrites, order: ConstOrder,
                              todos: CongruenceTodos)
  : (List[ACRewriteRule], BiMap[Expr, Monomial]) = {
    val admOrder = AdmissibleOrder(order)
    // rewriteTo is the new representative; toRewrite is no longer a normal form.
    val rewriteTo = constRewrites.normalize(toRewrite)
    val normalizedId = Congruence.neutralElt(fct) map constRewrites.normalize
    val normalizedAbsorber = Congruence.absorbingElt(fct) map constRewrites.normalize
    val cancellative = Congruence.isCancellative(fct)

    // A monomial containing the absorbing element collapses to it
    def absorbExpanded(monomial: Monomial): Monomial =
      if (normalizedAbsorber.isDefined &&
          ListMultiset.contains(monomial, normalizedAbsorber.get, order))
        List(normalizedAbsorber.get)
      else monomial

    // When the neutral and absorbing elements coincide, every product is equal, so all rules and
    // trivial rules for fct are discarded.
    if(normalizedId.isDefined && normalizedAbsorber.isDefined && normalizedId.get == normalizedAbsorber.get) {
      (Nil, BiMap.empty)
    } else {
      val fRules = this.rules.getOrElse(fct, Nil)
      val fTrivialRules = this.trivialRules.getOrElse(fct, BiMap.empty)

      val toRewriteExpansion = fTrivialRules.byLeft(toRewrite)
      val rewriteToExpansion = fTrivialRules.byLeft(rewriteTo)

      // Both constants abbreviate monomials, so their expansions are now equal. That equation is
      // enqueued and toRewrite's trivial rule is removed, and rules need no change because they
      // mention no trivially defined constant.
      if (toRewriteExpansion.isDefined && rewriteToExpansion.isDefined) {
        val nTrivialRules = fTrivialRules.removedLeft(toRewrite)
        // toRewrite is no longer a constant, so all rules containing it have to be reduced,
        // unfortunately rewriteTo could be contained in them, so we reduce it to rewriteTo too.
        todos.enqueueACEq(fct,
          ACRewriteRule.orientedFrom(toRewriteExpansion.get, rewriteToExpansion.get, admOrder))
        (fRules, nTrivialRules)
      } else if (toRewriteExpansion.isDefined && rewriteToExpansion.isEmpty) {
        // rewriteTo cannot take over the expansion if it is the neutral or absorbing element,
        // which trivial rules exclude, or if it occurs in the expansion itself; the expansion is
        // then turned back into an equation with rewriteTo.
        if (normalizedId.contains(rewriteTo) || normalizedAbsorber.contains(rewriteTo) ||
          ListMultiset.contains(toRewriteExpansion.get, rewriteTo, order)) {
          val newTrivialRules = fTrivialRules.removedLeft(toRewrite)
          todos.enqueueACEq(fct,
            ACRewriteRule.orientedFrom(toRewriteExpansion.get, List(rewriteTo), admOrder))
          (fRules, newTrivialRules)
        } else {
          // Otherwise rewriteTo inherits toRewrite's expansion, and because rewriteTo now has a
          // trivial rule, every occurrence of rewriteTo elsewhere has to be expanded.
          var newTrivialRules = fTrivialRules + (rewriteTo -> toRewriteExpansion.get)
          // Reduce all other trivial rules using c := toRewrite
          fTrivialRules foreach { case (expr, expanded) =>
            // toRewrite -> toRewriteExpansion is skipped
            if(expr != toRewrite) {
              // A trivial expansion containing rewriteTo is expanded, absorbed, removed and
              // re-enqueued as an equation with its constant; e := (rewriteTo, d) with expansion
              // (a, b) yields the equation between (a, b, d) and (e).
              if (ListMultiset.contains(expanded, rewriteTo, order)) {
                var newExpanded =
                  ListMultiset.replaceEltByMultiset(expanded, rewriteTo,
                    toRewriteExpansion.get, order)
                newExpanded = absorbExpanded(newExpanded)
                newTrivialRules = newTrivialRules.removedLeft(expr)
                todos.enqueueACEq(fct,
                  ACRewriteRule.orientedFrom(newExpanded, List(expr), admOrder))
              }
            }
          }
          // reduce all other rules using c := toRewrite
          val fNewRules = ListBuffer[ACRewriteRule]()
          fRules foreach { rule =>
            // A rule with rewriteTo in its lhs is expanded on both sides and re-enqueued, since
            // the expanded lhs may be reducible or no longer the larger side.
            if(ListMultiset.contains(rule.lhs, rewriteTo, order)) {
              var newLhs = ListMultiset.replaceEltByMultiset(rule.lhs, rewriteTo,
                toRewriteExpansion.get, order)
              newLhs = absorbExpanded(newLhs)
              var newRhs = ListMultiset.replaceEltByMultiset(rule.rhs, rewriteTo,
                toRewriteExpansion.get, order)
              newRhs = absorbExpanded(newRhs)
              val rewrittenRule = ACRewriteRule.orientedFrom(newLhs, newRhs, admOrder)
              todos.enqueueACEq(fct, rewrittenRule)
            } else if(ListMultiset.contains(rule.rhs, rewriteTo, order)) {
              var newRhs = ListMultiset.replaceEltByMultiset(rule.rhs, rewriteTo,
                toRewriteExpansion.get, order)
              // The expanded rhs is reduced by the stored rules, and postApply expands rewriteTo
              // again if a rule brings it back.
              newRhs = interreduceRhs(fct, newRhs, order,
                it => ListMultiset.replaceEltByMultiset(it, rewriteTo, toRewriteExpansion.get, order))
              newRhs = absorbExpanded(newRhs)
              // A rhs that became equal to the lhs makes the rule void.
              if(rule.lhs != newRhs) {
                val rewrittenRule = ACRewriteRule.orientedFrom(rule.lhs, newRhs, admOrder)
                todos.enqueueACEq(fct, rewrittenRule)
              } else {
                CongruenceDevUtils.logCC(s"AC: Dropping ${rule.pp(fct)}")
                // Drop rule
              }
            } else {
              fNewRules += rule
            }
          }
          (fNewRules.toList, newTrivialRules)
        }
      } else if (toRewriteExpansion.isEmpty && rewriteToExpansion.isDefined) {
        // Only rewriteTo has an expansion. When rewriteTo is the neutral element, its expansion
        // now equals the empty monomial; that equation is enqueued and the trivial rule is
        // dropped.
        if(normalizedId.contains(rewriteTo)) {
          val newFTrivialRules = fTrivialRules.removedLeft(rewriteTo)
          todos.enqueueACEq(fct,
            ACRewriteRule.orientedFrom(rewriteToExpansion.get, Nil, admOrder))
          (fRules, newFTrivialRules)
        } else if (normalizedAbsorber.contains(rewriteTo)) {
          // When rewriteTo is the absorber, its expansion is enqueued as equal to the absorber,
          // and any rule whose rhs mentions toRewrite gets the absorber as its whole rhs.
          var fNewTrivialRules = fTrivialRules.removedLeft(rewriteTo)
          todos.enqueueACEq(fct,
            ACRewriteRule.orientedFrom(rewriteToExpansion.get, List(rewriteTo), admOrder))

          // Reduce all rules involving toRewrite using c := toRewrite
          val fNewRules = ListBuffer[ACRewriteRule]()
          fRules foreach { rule =>
            CongruenceDevUtils.assertCC(!ListMultiset.contains(rule.lhs, toRewrite, order))
            if(ListMultiset.contains(rule.rhs, toRewrite, order))
              fNewRules += ACRewriteRule(rule.lhs, List(rewriteTo))
            else
              fNewRules += rule
          }

          // Reduce all trivial rules involving toRewrite using c := rewriteTo
          fNewTrivialRules foreach { case (expr, monomial) =>
            // Trivial expansions keep their constant but have toRewrite renamed to rewriteTo.
            if(ListMultiset.contains(monomial, toRewrite, order))
              fNewTrivialRules +=
                (expr -> ListMultiset.replaceEltByElt(monomial, toRewrite, rewriteTo, order))
          }

          (fNewRules.toList, fNewTrivialRules)
        } else {
          // General case: rewriteTo gives up its trivial rule, and the expansion is re-enqueued as
          // an equation, so that rules may mention rewriteTo once toRewrite has been renamed to
          // it.
          var fNewTrivialRules = fTrivialRules.removedLeft(rewriteTo)
          // Add rewriteTo -> rewriteToExpansion as a rewrite rule using c := toRewrite
          todos.enqueueACEq(fct,
            ACRewriteRule.orientedFrom(rewriteToExpansion.get, List(rewriteTo), admOrder))

          // Rewrite all rules containing toRewrite using c := rewriteTo
          val fNewRules = ListBuffer[ACRewriteRule]()
          fRules foreach { rule =>
            val newLhs = ListMultiset.replaceEltByElt(rule.lhs, toRewrite, rewriteTo, order)
            val newRhs = ListMultiset.replaceEltByElt(rule.rhs, toRewrite, rewriteTo, order)
            // Both sides being the same lists by reference is taken to mean that no renaming
            // happened, so the rule is kept as it is.
            if((rule.lhs eq newLhs) && (rule.rhs eq newRhs)) {
              fNewRules += rule
            } else {
              val newRule = ACRewriteRule.orientedFrom(newLhs, newRhs, admOrder)
              // If renaming did not flip the orientation, the renamed rule is kept directly;
              // otherwise it is enqueued to be normalized again.
              if(newRule.lhs eq newLhs) {
                fNewRules += newRule
              } else {
                todos.enqueueACEq(fct, newRule)
              }
            }
          }

          // Reduce all trivial rules containing toRewrite using c := rewriteTo
          fNewTrivialRules foreach { case (expr, monomial) =>
              if(ListMultiset.contains(monomial, toRewrite, order))
                fNewTrivialRules +=
                  (expr -> ListMultiset.replaceEltByElt(monomial, toRewrite, rewriteTo, order))
          }

          (fNewRules.toList, fNewTrivialRules)
        }
      } else {
        // toRewriteExpansion.isEmpty && rewriteToExpansion.isEmpty

        if(normalizedId.contains(rewriteTo)) {
          // Neither constant has a trivial rule and rewriteTo is the neutral element, so toRewrite
          // disappears from monomials. Rules with it in the lhs are rewritten and enqueued, and
          // rules with it only in the rhs are kept unless the shortened rhs qualifies for a
          // trivial rule.
          val fNewRules = ListBuffer[ACRewriteRule]()
          fRules foreach { rule =>
            if(ListMultiset.contains(rule.lhs, toRewrite, order)) {
              // Reduce both sides using c := 1
              val newLhs = ListMultiset.replaceEltByMultiset(rule.lhs, toRewrite, Nil, order)
              val newRhs = ListMultiset.replaceEltByMultiset(rule.rhs, toRewrite, Nil, order)
              val newRule = ACRewriteRule.orientedFrom(newLhs, newRhs, admOrder)
              todos.enqueueACEq(fct, newRule)
            } else if(ListMultiset.contains(rule.rhs, toRewrite, order)) {
              val newRhs = ListMultiset.replaceEltByMultiset(rule.rhs, toRewrite, Nil, order)
              // Example: rule (a, b) → (c, t), with t merged into the neutral element, gets rhs
              // (c), which may become a trivial rule and is therefore re-enqueued.
              if(ACRewrites.isCandidateForTrivialRule(rule.lhs, newRhs, normalizedId, normalizedAbsorber)) {
                val newRule =
                  ACRewriteRule.orientedFrom(rule.lhs, newRhs, admOrder)
                todos.enqueueACEq(fct, newRule)
              } else {
                fNewRules += ACRewriteRule(rule.lhs, newRhs)
              }
            } else {
              fNewRules += rule
            }
          }

          // Remove all trivial rules where c is on the lhs, add new equation
          var fNewTrivialRules = fTrivialRules
          // Each trivial expansion containing toRewrite is removed and re-enqueued as an equation
          // between the shortened expansion and its constant, since it may now be a single element
          // or match another expansion.
          fTrivialRules foreach { case (expr, monomial) =>
            if(ListMultiset.contains(monomial, toRewrite, order)) {
              fNewTrivialRules = fNewTrivialRules.removedLeft(expr)
              val newMonomial =
                ListMultiset.replaceEltByMultiset(monomial, toRewrite, Nil, order)
              val newRule = ACRewriteRule.orientedFrom(newMonomial, List(expr), admOrder)
              todos.enqueueACEq(fct, newRule)
            }
          }

          (fNewRules.toList, fNewTrivialRules)
        } else if (normalizedAbsorber.contains(rewriteTo)) {
          // rewriteTo is the absorber: a lhs containing toRewrite collapses to the absorber, and
          // so does the rhs if it also contains toRewrite.
          val fNewRules = ListBuffer[ACRewriteRule]()
          fRules foreach { rule =>
            if(ListMultiset.contains(rule.lhs, toRewrite, order)) {
              val newLhs = List(rewriteTo)
              val newRhs =
                if(ListMultiset.contains(rule.rhs, toRewrite, order)) newLhs
                else rule.rhs
              // When both sides collapsed, newRhs is the same list object as newLhs and the
              // equation is trivial, so nothing is enqueued.
              if(newLhs ne newRhs)
                todos.enqueueACEq(fct,
                  ACRewriteRule.orientedFrom(newLhs, newRhs, admOrder))
            } else if(ListMultiset.contains(rule.rhs, toRewrite, order)) {
              fNewRules += ACRewriteRule(rule.lhs, List(rewriteTo))
            } else {
              fNewRules += rule
            }
          }

          // Remove all trivial rules where c is on the lhs, add new equation
          var fNewTrivialRules = fTrivialRules
          // A trivial expansion containing toRewrite now equals the absorber, so its constant is
          // merged with the absorber through a constant equality.
          fTrivialRules foreach { case (expr, monomial) =>
              if(ListMultiset.contains(monomial, toRewrite, order)) {
                fNewTrivialRules = fNewTrivialRules.removedLeft(expr)
                todos.enqueueConstEq(rewriteTo, expr)
              }
          }

          (fNewRules.toList, fNewTrivialRules)
        } else {
          // General case with neither constant expanded: toRewrite is renamed to rewriteTo in the
          // rules.
          val fNewRules = ListBuffer[ACRewriteRule]()

          // Rewrite all rules using using c := rewriteTo
          fRules foreach { rule =>
            // Renaming inside the lhs can break interreduction or orientation, so the rule is
            // re-enqueued.
            if(ListMultiset.contains(rule.lhs, toRewrite, order)) {
              val newLhs =
                ListMultiset.replaceEltByElt(rule.lhs, toRewrite, rewriteTo, order)
              val newRhs =
                ListMultiset.replaceEltByElt(rule.rhs, toRewrite, rewriteTo, order)
              todos.enqueueACEq(fct,
                ACRewriteRule.orientedFrom(newLhs, newRhs, admOrder))
            } else if(ListMultiset.contains(rule.rhs, toRewrite, order)) {
              var newRhs =
                ListMultiset.replaceEltByElt(rule.rhs, toRewrite, rewriteTo, order)
              newRhs = interreduceRhs(fct, newRhs, order,
                it => ListMultiset.replaceEltByElt(it, toRewrite, rewriteTo, order))
              // For a cancellative symbol, elements shared by the lhs and the new rhs are
              // cancelled right away, and the result is enqueued unless the sides became equal.
              if(cancellative && ListMultiset.intersectionIter(
                  newRhs, rule.lhs, order).nonEmpty) {
                val (nnewLhs, nnewRhs) = cancel(rule.lhs, newRhs, normalizedId.isDefined)
                if(nnewLhs != nnewRhs) {
                  val newRule = ACRewriteRule.orientedFrom(nnewLhs, nnewRhs, admOrder)
                  todos.enqueueACEq(fct, newRule)
                }
              }
              else if(ACRewrites.isCandidateForTrivialRule(rule.lhs, newRhs,
                normalizedId, normalizedAbsorber)) {
                // A rhs that shrank to a single suitable constant is re-enqueued so that it can
                // become a trivial rule.
                val newRule = ACRewriteRule.orientedFrom(rule.lhs, newRhs, admOrder)
                todos.enqueueACEq(fct, newRule)
              } else if(rule.rhs != rule.lhs) {
                // Otherwise the rule stays, with the renamed and reduced rhs.
                fNewRules += ACRewriteRule(rule.lhs, newRhs)
              }
            } else {
              fNewRules += rule
            }
          }

          // New equation for each trivial rule containing toRewrite
          var fNewTrivialRules = fTrivialRules
          // Trivial rules whose expansion contains toRewrite are removed and re-enqueued as
          // equations, where normalization maps toRewrite to its representative.
          fTrivialRules foreach { case (expr, monomial) =>
            if(ListMultiset.contains(monomial, toRewrite, order)) {
              fNewTrivialRules = fNewTrivialRules.removedLeft(expr)
              todos.enqueueACEq(fct,
                ACRewriteRule.orientedFrom(List(expr), monomial, admOrder))
            }
          }

          (fNewRules.toList, fNewTrivialRules)
        }
      }
    }
  }

  /**
   * Registers newConstant as the name of newMonomial for fct. The assertions require a sorted
   * monomial without applications, and that neither the constant nor the monomial already has a
   * trivial rule. Existing rules are left untouched.
   */
  def withNewTrivialRule(fct: Expr, newConstant: Expr,
                         newMonomial: Monomial, constRewrites: ConstRewrites): ACRewrites = {
    CongruenceDevUtils.assertCC(Primitive.isSorted(newMonomial)(new ConstOrder))
    CongruenceDevUtils.assertCC(newMonomial forall {!_.app})
    var fTrivialRules = this.trivialRules.getOrElse(fct, BiMap.empty)
    CongruenceDevUtils.assertCC(fTrivialRules.byLeft(newConstant).isEmpty)
    CongruenceDevUtils.assertCC(fTrivialRules.byRight(newMonomial).isEmpty)
    fTrivialRules += (newConstant -> newMonomial)
    val nTrivialRules = this.trivialRules + (fct -> fTrivialRules)
    val res = ACRewrites(rules = this.rules, trivialRules = nTrivialRules)
    CongruenceDevUtils.assertCC(res.allConstantsReduced(constRewrites))
    res
  }

  /**
   * Number of stored rules plus trivial rules over all symbols.
   */
  def size: Int =
    rules.values.map{_.length}.sum + trivialRules.values.map{_.size}.sum

  /**
   * Lists every rule together with its symbol; trivial rules appear turned around as expansion →
   * (constant), the direction in which normalize uses them.
   */
  def rulesIter: Iterator[(Expr, ACRewriteRule)] = {
    val ruleIter = rules.iterator flatMap { case (fct, fRules) =>
      fRules.iterator map { rule => (fct, rule) } }
    val trivialIter = trivialRules.iterator flatMap { case (fct, fTrivial) =>
      fTrivial.iterator map { rule => (fct, ACRewriteRule(rule._2, List(rule._1))) } }
    ruleIter ++ trivialIter
  }

}
