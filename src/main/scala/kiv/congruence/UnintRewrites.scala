package kiv.congruence

import kiv.congruence.CongruenceDevUtils._
import kiv.expr.{Ap, Expr}
import kiv.rewrite.NumeralFct
import kiv.signature.GlobalSig

object UnintRewrites {
  /**
   * Shared starting state with no rules.
   */
  val empty = new UnintRewrites(Map())
}

/** Maps `lhs` to `rhs`, where `lhs` is an [[kiv.expr.Ap]] whose head symbol
  * is an uninterpreted function symbol.  Also, say [[ConstRewrites#normalize]]
  * maps each element of `lhs` to the respective element of `rhs`. */
final case class UnintRewrites(private val map : Map[Expr, Expr]) {
  import Congruence.{isAssociative, isSymmetric, isCommutative, isEquality, isReflexive, isIrreflexive}

  {
    // No head symbol of a rule should be associative.
    // Symmetry, Commutativity, being an equality, being (ir)reflexive, and having a
    // definition by numeral fct are all okay.
    assertCC(map.forall(it =>
      !isAssociative(it._1.fct)))
    }

  /** If numeral fct is defined for `fct` and only numbers are passed as
    * arguments, apply and return the numeral fct. */
  private def tryOptNumFun(fct: Expr, args: List[Expr]): Option[Expr] = {
    if (args.exists(x => !x.numeralp))
      return None

    if (fct.eqopp)
      return Some(NumeralFct.numequal(args.head, args(1)))

    if (fct.opp && !fct.rawop.optnumfun.isEmpty)
      // Option turns a null result of the numeral function into None.
      return Option(fct.rawop.optnumfun.get.apply(args))

    None
  }

  /** Adds the equation `lhs` = `rhs`.
    * 
    * PRE: `lhs` consists of an uninterpreted function symbol applied to
    * n arguments and n other expressions.  None of the expressions contain
    * variables or binders.
    * `lhs` and `rhs` are fully reduced wrt. `constRewrites`.
    * 
    * `constRewrites` has precedence over `this` for the reduction of both
    * `lhs` and `rhs`.
    * 
    * POST: Returns a state in which `lhs` -> `rhs` has been added, and whose
    * `todos` increased correspondingly.  That is
    * 
    * - The resulting state's `unintRewrites` will not be applicable with
    *   the respective `constRewrites`.
    * - Either the resulting state's `unintRewrites` normalizes `lhs` to `rhs`, or
    *   the `todos` contain work whose task it is to make this happen in the future.
    * - All previous `unintRewrites` remain.
    * - All previous `todos` remain.
    * - All previous `constRewrites` remain.
    * - The model relation to [[equivModulo]] holds.
    * - No elements of `lhs` and `rhs` are normalized, further than specified
    *   in PRE.  In particular, the `constRewrites` may have further applicable
    *   rules than before. */
  def addEquation(lhs: Expr, rhs: Expr, constRewrites: ConstRewrites, todos: CongruenceTodos) : UnintRewrites = {

    /////////////////////////
    // Normalizing the input
    /////////////////////////

    def normalize(c : Expr) = constRewrites.normalize(c)

    val lhsFctNormalized = normalize(lhs.fct)
    var lhsTermsNormalized = lhs.termlist map normalize
    if (isCommutative(lhs.fct))
      // Commutative arguments are sorted so that f(a,b) and f(b,a) give the same map key;
      // normalize sorts the same way before its lookup.
      lhsTermsNormalized = lhsTermsNormalized.sorted(new ConstOrder)
    val rhsNormalized = normalize(rhs)

    /////////////////////////////////////////////////////////////////
    // Extra: Symbol with optnumfun applied to numbers
    /////////////////////////////////////////////////////////////////

    tryOptNumFun(lhsFctNormalized, lhsTermsNormalized) map normalize match {
      case Some(newLhs) =>
        logCC(s"U: Optnum found const equality $newLhs=$rhsNormalized (from $lhs=$rhs)")
        // A value computed from numerals becomes a constant equality, and no rule is stored.
        todos.enqueueConstEq(newLhs, rhsNormalized)
        return this
      case _ => ()
    }

    //////////////////////////////////////////////////////////////////////
    // Extra: Reflexivity, Irreflexivity, and Equation to congruence rule
    //////////////////////////////////////////////////////////////////////

    val normalTrue = normalize(GlobalSig.true_op)
    val normalFalse = normalize(GlobalSig.false_op)
    val isRefl = isReflexive(lhsFctNormalized)
    val isIrrefl = isIrreflexive(lhsFctNormalized)
    // Both (ir)reflexivity checks read the first two arguments, so such symbols must have at least
    // two.
    if ((isRefl || isIrrefl) &&
        lhsTermsNormalized.head == lhsTermsNormalized(1)) {
      // The equation is dropped only if the rhs already equals the value forced by
      // (ir)reflexivity. Otherwise the rhs constant must equal that value, and this is queued
      // instead of storing a rule.
      if ((!isRefl || rhsNormalized != normalTrue) &&
          (!isIrrefl || rhsNormalized != normalFalse)) {
        logCC(s"U: ${if (isRefl) "Reflexivity" else "Irreflexivity"}"+
              s" found const equality $rhs = "+
              s"${if (isRefl) "true" else "false"} "+
              s" (from $lhs = $rhs)")
        todos.enqueueConstEq(rhsNormalized, if (isRefl) normalTrue else normalFalse)
        return this
      }
      // the equation already holds by (ir)reflexivity
      logCC(s"U: Dropping (ir)reflexive equation '$lhs = $rhs'.")
      return this
    }

    // Only an equality known to be true is turned into a congruence of its arguments. An equality
    // equal to anything else is stored as an ordinary rule.
    if (isEquality(lhsFctNormalized) && rhsNormalized == normalize(GlobalSig.true_op)) {
      logCC(s"U: Converting equality to congruence: '$lhs' = $rhs")
      todos.enqueueConstEq(lhsTermsNormalized.head, lhsTermsNormalized(1))
      return this
    }

    //////////////////////////////////////////////
    // Fallback: Generic Uninterpreted Functions
    //////////////////////////////////////////////

    val lhsNormalized = Ap(lhsFctNormalized, lhsTermsNormalized)
    this.map.get(lhsNormalized) match {

      case None =>
        logCC(s"U: Adding $lhsNormalized -> $rhsNormalized")
        /////////////////////////////////////////////////////////////
        // Special case: Symmetry
        /////////////////////////////////////////////////////////////
        if (isSymmetric(lhsFctNormalized)) {
          // A symmetric symbol takes exactly one argument: from f(a) -> b the reverse f(b) -> a is
          // queued.
          assert(lhsTermsNormalized.length == 1)
          val reverseLhs = Ap(lhsFctNormalized, List(rhsNormalized))
          val reverseRhs = lhsTermsNormalized.head

          // The reverse is not queued when it is already stored, so adding it later does not queue
          // this rule again.
          if (!map.get(reverseLhs).contains(reverseRhs)) {
            logCC(s"U: Queuing reverse $reverseLhs -> $reverseRhs")
            todos.enqueueUnintEq(reverseLhs, reverseRhs)
          }
        }

        return UnintRewrites( map + (lhsNormalized -> rhsNormalized) )

      // Two constants for the same lhs must be equal. The stored rule is kept and the equality of
      // the two rhs is queued.
      case Some(otherRhs) if otherRhs != rhsNormalized =>
        logCC(s"U: Found const equality $rhsNormalized=$otherRhs  "+
              s"(from $lhs=$rhs")
        assertCC(otherRhs == normalize(otherRhs),
                 s"RHS was not normalized: $otherRhs "+
                 s"!= ${normalize(otherRhs)}")
        todos.enqueueConstEq(otherRhs, rhsNormalized)

      case Some(_) => // tried to add an equation which is already here
        logCC(s"U: Dropping $lhsNormalized -> $rhsNormalized")

    }

    return this
  }

  /** Remove rules whose lhs is or contains `toRewrite`.  Remove rules whose rhs
   *  is `toRewrite`, for those rules, return `rewriteTo` instead.
   *  In other words: Rewrite `toRewrite` to `rewriteTo`.
   *  Also, cast any rules whose lhs contains `toRewrite` into
   *  [[CongruenceTodos]].
   *  
   *  POST: [[normalize]] will not mention [[toRewrite]] any more.  Then,
   *  also [[equivModulo]] with respect to the returned state is no other
   *  state than when this function was called.  In other words, model equivalence
   *  is preserved. */
  def reduceConstant(toRewrite: Expr, rewriteTo : Expr,
                     constRewrites: ConstRewrites,
                     todos: CongruenceTodos) : UnintRewrites = {

    // The loop reads the unchanged this.map while it edits newMap, so removals do not disturb the
    // iteration.
    var newMap = map
    val rewriteToIsTrue = (rewriteTo == constRewrites.normalize(GlobalSig.true_op))

    for ( (ruleLhs, ruleRhs) <- this.map) {

      // Only the head and the direct arguments are compared, since arguments are constants. The
      // removed rule is queued so it can be added again after normalization.
      if (ruleLhs.fct == toRewrite || ruleLhs.termlist.contains(toRewrite)) {
        // Delete the rule
        newMap -= ruleLhs
        // and remember the original equality for future completion
        todos.enqueueUnintEq(ruleLhs, ruleRhs)
      }

      else if (ruleRhs == toRewrite) {
        // This matches addEquation: an equality rewritten to true becomes a congruence of its two
        // arguments, not a rule.
        if (isEquality(ruleLhs.fct) && rewriteToIsTrue) {
          // Turn this into a const equality
          newMap -= ruleLhs
          todos.enqueueConstEq(ruleLhs.term1, ruleLhs.term2)
        }

        else
          // Just rewrite.
          newMap += ((ruleLhs, rewriteTo))
      }

      else {}
    }

    return UnintRewrites(newMap)
  }

  /** Returns [[ap]] when rewritten with the [[map]], normalizing along the way.
    * 
    * PRE: [[ap]] is fully reduced with respect to [[Congruence.rewrite]], and `order`.
    * 
    * POST: For all [[ConstRewrites]] `constRewrites` which are compatible
    * with `this`, and for all [[CongruenceTodos]] `todos` and [[ConstOrder]]
    * `order`, the returned [[kiv.expr.Expr]] is fully reduced with respect to
    * [[Congruence.rewrite]], and `order`, when combined with `constRewrites`.
    */
  def normalize(ap: Expr, constRewrites: ConstRewrites,
                order : ConstOrder) : Expr = {
    val sortedAp =
      if (!isCommutative(ap.fct)) ap
      else Ap(ap.fct, ap.termlist.sorted(order))

    // Order of precedence: a stored rule, then the numeral function, then (ir)reflexivity, and
    // finally the sorted term itself.
    this.map.get(sortedAp)
      .orElse {
        tryOptNumFun(sortedAp.fct, sortedAp.termlist).map( constRewrites.normalize )
      }
      .orElse {
        val isRefl = isReflexive(sortedAp.fct)
        val isIrrefl = isIrreflexive(sortedAp.fct)
        if ( (isRefl || isIrrefl) &&
             sortedAp.termlist.head == sortedAp.termlist(1) ) {
          val reduced = if (isRefl) GlobalSig.true_op else GlobalSig.false_op
          Some(constRewrites.normalize(reduced))
        }

        else
          None
      }
      .getOrElse( sortedAp )
  }

  /**
   * The caller must ensure that the addition keeps both rewrite systems convergent
   */
  def withNewTrivialRule(normalizedAp : Expr, constant: Expr) : UnintRewrites = {

    logCC(s"U: Adding trivial rule $normalizedAp -> $constant")
    // Map addition would silently replace an existing rule with the same lhs.
    assertCC(!this.map.contains(normalizedAp))
    UnintRewrites(this.map + ((normalizedAp, constant)))
  }

  /** Number of rewrite rules */
  def size = map.size

  /** Returns an Iterator over all rewrite rules */
  def rulesIter : Iterator[(Expr, Expr)] = map.iterator

}
