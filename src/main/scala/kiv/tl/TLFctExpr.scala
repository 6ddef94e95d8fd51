/*
 * Adds syntactic classification and traversal helpers to Expr, in three groups. Boolean predicates
 * pattern-match on the constructors (variables, primes, applications, binders, Pall/Pex, box and
 * diamond forms with their exception specifications) and recurse into subterms. Collectors gather
 * unprimed, primed and double-primed variables or LastExc nodes, merging the results of subterms
 * with Primitive's detunion functions. A second group combines the rely, guar, inv and run
 * components of rely/guarantee constructs into composite formulas, once with FormulaFct's t_f
 * connectives and once with plain Exprfuns connectives. Several collectors and mapping_apply_expr
 * report any constructor they do not list through Basicfuns.print_error_anyfail, and tlclosp,
 * tl_staticp and tl_wtaup are lazy vals cached per expression instance.
 */
package kiv.tl

import kiv.expr.{All, Alw, Ap, Blocked, Boxe, DefaultExceptionSpecification, Diae, Dprime, Ev, Ex, Expr, ExprConstrs, Exprfuns, FormulaFct, InstOp, Lambda, LastExc, Laststep, Numexpr, OldXov, Op, OpExceptionSpecification, Pall, Pex, Prime, Rgbox0, Rgdia0, Sdiae, Snx, Star, Sustains, Unless, Until, Varprogexpr, Wnx, Xov}
import kiv.expr.ExprConstrs.{mkall, mkap, mkex, mklambda}
import kiv.expr.FormulaPattern.Eq
import kiv.printer.Prettyprint.lformat
import kiv.prog.{Proc, Procdecl}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.{Basicfuns, GlobalOptions, ListFct, Primitive, Usererror}

/**
 * Self-typed to Expr, so every member reads Expr accessors such as term1, fma, apexprs or
 * exceptions directly on this.
 */
trait TLFctExpr {
  this: Expr =>
  /**
    * Expressions call no procedures.
    *
    * @return the empty list
    */
  def calledprocs_without_step: List[Proc] = List()

  /**
   * A pure expression counts as nonblocking whatever pdecls and okprocs hold; the parameters only
   * exist to match the abstract declaration in TLFctPExpr.
   */
  def nonblockingp(pdecls: List[Procdecl], okprocs: List[Proc]): Boolean = true

  /**
   * True only for an equation whose two sides reduce to the same variable after stripping at most
   * one Prime or Dprime. For example, x' = x'' reduces to (x, x) and holds, while x' = f(x)
   * reduces to (x, null) and yields false.
   */
  def frameeqp: Boolean = {
    //helpfun to destruct the terms: strips primes, anything else must be a variable
    def destruct_term(term: Expr): Expr =
      // null marks a side that is neither a variable nor a primed or double-primed one; the type
      // patterns below never match null, so such a pair falls through to false.
      if (term.primep) term.fma
      else if (term.dprimep) term.fma
      else if (term.xovp) term
      else null

    if (this.eqp) {
      val (x, y) = (destruct_term(this.term1), destruct_term(this.term2))
      (x, y) match {
        case (x: Expr, y: Expr) => x == y
        case _ => false
      }
    } else false
  }

  def framefmap: Boolean = {
    // Every conjunct must pass frameeqp, so x' = x'' together with y = y'' passes, but adding any
    // conjunct such as z = 0 makes the whole formula fail.
    val conjuncts = this.split_conjunction
    conjuncts.forall(_.frameeqp)
  }

  def nump: Boolean = this.numintp || this.numstringp || this.numexprp

  /**
   * Holds for a Pall or Pex none of whose free variables is flexible. It is cached because
   * tl_staticp and the default case of tl_wtaup both fall back on it.
   */
  lazy val tlclosp: Boolean = (this.pallp || this.pexp) && Basicfuns.orl(!this.free.exists(_.flexiblep), false)

  //dnf
  def tl_dnfp: Boolean = this.app && GlobalSig.tl_dnf_op == this.fct

  //cnf
  def tl_cnfp: Boolean = this.app && GlobalSig.tl_cnf_op == this.fct

  /**
   * Positional accessors into the argument list of a normal-form application (tl_dnfp or tl_cnfp):
   * arguments 0, 1 and 2. They throw on a termlist with fewer than three arguments.
   */
  def tl_nf_tau: Expr = termlist.head

  def tl_nf_blck: Expr = termlist(1)

  def tl_nf_phi: Expr = termlist(2)

  def evlcallp: Boolean = this.varprogexprp && this.prog.callp

  def vlitlletp: Boolean = this.varprogexprp && this.prog.itlletp

  def vlletp: Boolean = this.varprogexprp && this.prog.letp

  /**
   * Matches exactly the negation of a Blocked formula.
   */
  def progressp: Boolean = this.negp && this.fma.blockedp

  /**
   * Operators and statxovp variables are static outright. Applications need every part static, and
   * quantifiers and lambdas need no flexible bound variable and a static body. A WPFmap needs a DL
   * program and a static formula. Numbers and tlclosp formulas also count. Cached lazily because
   * the check recurses over the whole tree.
   */
  lazy val tl_staticp: Boolean = this.opp || this.statxovp ||
    ((this.app && this.apexprs.forall(_.tl_staticp)) ||
      ((this.allp || this.exp) && !this.vl.exists(_.flexiblep) && this.fma.tl_staticp) ||
      (this.lambdap && !this.vl.exists(_.flexiblep) && this.lambdaexpr.tl_staticp) ||
      (this.WPFmap && this.prog.DLp && this.fma.tl_staticp) ||
      (this.numexprp && this.numexpr.tl_staticp) ||
      this.numintp ||
      this.numstringp ||
      this.tlclosp
      )

  /**
   * Unlike tl_staup, a single Prime or Dprime anywhere makes the result false, while Pall and Pex
   * are accepted without inspecting their body. For example, x = y' fails because the Prime
   * argument returns false.
   */
  def tl_condp: Boolean = this match {
    case InstOp(_, _) | _: Xov => true
    case Ap(_, _) => this.apexprs.forall(_.tl_condp)
    case All(_, fma) => fma.tl_condp
    case Ex(_, fma) => fma.tl_condp
    case Lambda(_, ex) => ex.tl_condp
    case Numexpr(ex) => ex.tl_condp
    case _: Prime => false
    case Dprime(_) => false
    case Pall(_) => true
    case Pex(_) => true
    case Boxe(_, fma, exceptions) => fma.tl_condp && exceptions.forall(_.fma.tl_condp)
    case Diae(_, fma, exceptions) => fma.tl_condp && exceptions.forall(_.fma.tl_condp)
    case Sdiae(_, fma, exceptions) => fma.tl_condp && exceptions.forall(_.fma.tl_condp)
    case _ => false
  }

  def tl_staup: Boolean = this match {
    // The two normal-form operators are excluded by comparing this with them, so a tl_dnf_op
    // application fails even when its arguments pass.
    case InstOp(_, _) => GlobalSig.tl_dnf_op != this && GlobalSig.tl_cnf_op != this
    case _: Xov => true
    case Ap(_, _) => this.apexprs.forall(_.tl_staup)
    case Lambda(vl, ex) => ex.tl_staup
    case Numexpr(ex) => ex.tl_staup
    // Binding a flexible variable disqualifies a quantifier here. Laststep, LastExc and Blocked
    // reach the default case and make the result false.
    case All(vl, fma) => !vl.exists(_.flexiblep) && fma.tl_staup
    case Ex(vl, fma) => !vl.exists(_.flexiblep) && fma.tl_staup
    case _: Prime => true
    case Dprime(_) => true
    case Boxe(_, fma, exceptions) => fma.tl_staup && exceptions.forall(_.fma.tl_staup)
    case Diae(_, fma, exceptions) => fma.tl_staup && exceptions.forall(_.fma.tl_staup)
    case Sdiae(_, fma, exceptions) => fma.tl_staup && exceptions.forall(_.fma.tl_staup)
    case _ => false
  }

  /**
   * Weaker than tl_staup: it also admits Laststep, LastExc and Blocked, ignores whether bound
   * variables are flexible, and for any other constructor falls back to tlclosp, so a closed Pall
   * or Pex is accepted. tl_taup and tl_wtau_strongp call it on subterms, hence the caching.
   */
  lazy val tl_wtaup: Boolean = this match {
    case InstOp(_, _) => GlobalSig.tl_dnf_op != this && GlobalSig.tl_cnf_op != this
    case _: Xov => true
    case Ap(_, _) => this.apexprs.forall(_.tl_wtaup)
    case Laststep | LastExc(_) | Blocked => true
    case _: Prime => true
    case Dprime(_) => true
    case Lambda(vl, ex) => ex.tl_wtaup
    case Numexpr(ex) => ex.tl_wtaup
    case All(vl, fma) => fma.tl_wtaup
    case Ex(vl, fma) => fma.tl_wtaup
    case Boxe(_, fma, exceptions) => fma.tl_wtaup && exceptions.forall(_.fma.tl_wtaup)
    case Diae(_, fma, exceptions) => fma.tl_wtaup && exceptions.forall(_.fma.tl_wtaup)
    case Sdiae(_, fma, exceptions) => fma.tl_wtaup && exceptions.forall(_.fma.tl_wtaup)
    case _ => this.tlclosp
  }

  /**
   * Only the top constructor is checked more strictly. Blocked is accepted, but Laststep, LastExc,
   * box and diamond forms and closed Pall/Pex are not at this level. Arguments and bodies are
   * still checked with the laxer tl_wtaup.
   */
  def tl_wtau_strongp: Boolean = this match {
    case InstOp(_, _) => GlobalSig.tl_dnf_op != this && GlobalSig.tl_cnf_op != this
    case _: Xov => true
    case Ap(_, _) => this.apexprs.forall(_.tl_wtaup)
    case _: Prime => true
    case Dprime(_) => true
    case Lambda(vl, ex) => ex.tl_wtaup
    case Numexpr(ex) => ex.tl_wtaup
    case All(vl, fma) => fma.tl_wtaup
    case Ex(vl, fma) => fma.tl_wtaup
    case Blocked => true
    case _ => false
  }

  /**
   * Like tl_wtaup but without the tlclosp fallback, so Pall, Pex and any unlisted constructor make
   * it false.
   */
  def tl_steptaup: Boolean = this match {
    case InstOp(_, _) => GlobalSig.tl_dnf_op != this && GlobalSig.tl_cnf_op != this
    case _: Xov | _: Prime | Dprime(_) | Laststep | LastExc(_) | Blocked => true
    case Ap(_, _) => this.apexprs.forall(_.tl_steptaup)
    case Lambda(vl, ex) => ex.tl_steptaup
    case Numexpr(ex) => ex.tl_steptaup
    case All(vl, fma) => fma.tl_steptaup
    case Ex(vl, fma) => fma.tl_steptaup
    case Boxe(_, fma, exceptions) => fma.tl_steptaup && exceptions.forall(_.fma.tl_steptaup)
    case Diae(_, fma, exceptions) => fma.tl_steptaup && exceptions.forall(_.fma.tl_steptaup)
    case Sdiae(_, fma, exceptions) => fma.tl_steptaup && exceptions.forall(_.fma.tl_steptaup)
    case _ => false
  }

  /**
   * Unlike the checks above, this accepts every operator, including the normal-form ones. It
   * rejects Dprime, Laststep, LastExc, Blocked and box and diamond forms, and for Ap it checks fct
   * and every argument separately.
   */
  def tl_systemstepp: Boolean = this match {
    case InstOp(_, _) => true
    case _: Xov => true
    case Ap(fct, termlist) => fct.tl_systemstepp && termlist.forall(_.tl_systemstepp)
    case _: Prime => true
    case Lambda(vl, ex) => ex.tl_systemstepp
    case Numexpr(ex) => ex.tl_systemstepp
    case All(vl, fma) => fma.tl_systemstepp
    case Ex(vl, fma) => fma.tl_systemstepp
    case _ => false
  }

  //tau or a conjunction of taus
  def tl_taup: Boolean = {
    // Laststep and Blocked alone are rejected. A negation passes only if its body is a tl_wtaup
    // formula that is neither Laststep nor Blocked. Conjunctions are checked conjunct by conjunct,
    // and anything else defers to tl_wtaup. For example, not Blocked fails, while x' = x passes
    // through tl_wtaup.
    if (this.lastp) false else {
      if (this.blockedp) false else {
        if (this.negp) !this.fma.lastp && !this.fma.blockedp &&
          this.fma.tl_wtaup else {
          if (this.conp) this.split_conjunction.forall(_.tl_taup) else
            this.tl_wtaup
        }
      }
    }
  }

  //should contain a dynamic operator
  def tl_dynp: Boolean = this match {
    // Operators are never dynamic and variables only when flexible. Applications and binders are
    // dynamic if any part or bound variable is. Every constructor not matched, such as Prime,
    // Laststep or Alw, counts as dynamic.
    case InstOp(_, _) => false
    case _: Xov => this.flexiblep
    case Ap(_, _) => this.apexprs exists (_.tl_dynp)
    case All(vl, fma) => vl.exists(_.tl_dynp) || fma.tl_dynp
    case Ex(vl, fma) => vl.exists(_.tl_dynp) || fma.tl_dynp
    case Lambda(vl, ex) => vl.exists(_.tl_dynp) || ex.tl_dynp
    case Boxe(_, fma, exceptions) => fma.tl_dynp && exceptions.forall(_.fma.tl_dynp)
    case Diae(_, fma, exceptions) => fma.tl_dynp && exceptions.forall(_.fma.tl_dynp)
    case Sdiae(_, fma, exceptions) => fma.tl_dynp && exceptions.forall(_.fma.tl_dynp)
    case _ => true
  }

  /**
   * An application whose function position holds a variable rather than an operator.
   */
  def vd_indhypp: Boolean = this.app && this.fct.xovp

  def any_indhypp: Boolean = this.split_conjunction
    .forall(phi => phi.vd_indhypp)

  /**
   * Collects the dynxovp variables that occur unprimed, merged with detunion_eq. Binders add their
   * dynamic bound variables instead of removing them, and the bodies of Wnx and Snx contribute
   * nothing. For example, x = y' with x and y dynamic gives List(x). Unlisted constructors end in
   * print_error_anyfail.
   */
  def unprimedvars: List[Xov] = this match {
    case InstOp(_, _) | _: Prime | Dprime(_) => List()
    case x: Xov => if (x.dynxovp) List(x) else List()
    case Ap(fct, termlist) => Primitive.detunion_eq(fct.unprimedvars, Primitive.detunionmap_eq[Expr, Xov](_.unprimedvars, termlist))
    case Ex(vl, fma) => Primitive.detunion_eq(vl filter (_.dynxovp), fma.unprimedvars)
    case All(vl, fma) => Primitive.detunion_eq(vl filter (_.dynxovp), fma.unprimedvars)
    case Lambda(vl, ex) => Primitive.detunion_eq(vl filter (_.dynxovp), ex.unprimedvars)
    case Pall(fma) => fma.unprimedvars
    case Pex(fma) => fma.unprimedvars
    case Laststep | LastExc(_) => List()
    case Blocked => List()
    case Wnx(fma) => List()
    case Snx(fma) => List()
    // Unites the body's variables with those of every exception specification's formula, folding
    // from an empty list; the Boxe and Sdiae cases repeat this.
    case Diae(_, fma, exceptions) => {
      val unprimed = fma.unprimedvars
      Primitive.detunion_eq(unprimed, exceptions.foldLeft(Nil: List[Xov])((vars, exception) => Primitive.detunion_eq(vars, exception.fma.unprimedvars)))
    }
    case Boxe(_, fma, exceptions) => {
      val unprimed = fma.unprimedvars
      Primitive.detunion_eq(unprimed, exceptions.foldLeft(Nil: List[Xov])((vars, exception) => Primitive.detunion_eq(vars, exception.fma.unprimedvars)))
    }
    case Sdiae(_, fma, exceptions) => {
      val unprimed = fma.unprimedvars
      Primitive.detunion_eq(unprimed, exceptions.foldLeft(Nil: List[Xov])((vars, exception) => Primitive.detunion_eq(vars, exception.fma.unprimedvars)))
    }
    case _ => Basicfuns.print_error_anyfail(lformat("Unknown expr in 'unprimedvars': ~%~A", this))

  }

  /**
   * Returns the variable under each Prime. Bound variables are not subtracted, so a quantified x'
   * still reports x. Dprime, Numexpr and the bodies of Wnx and Snx yield nothing.
   */
  def primedvars: List[Xov] = this match {
    case InstOp(_, _) | _: Xov => List()
    case _: Prime => List(this.vari)
    case Ap(fct, termlist) => Primitive.detunion_eq(fct.primedvars, Primitive.detunionmap_eq[Expr, Xov](_.primedvars, termlist))
    case All(vl, fma) => fma.primedvars
    case Ex(vl, fma) => fma.primedvars
    case Pall(fma) => fma.primedvars
    case Pex(fma) => fma.primedvars
    case Lambda(vl, ex) => ex.primedvars
    case Dprime(_) => List()
    case Numexpr(e) => List()
    case Laststep | LastExc(_) => List()
    case Blocked => List()
    case Wnx(fma) => List()
    case Snx(fma) => List()
    case Diae(_, fma, exceptions) => {
      val primed = fma.primedvars
      Primitive.detunion_eq(primed, exceptions.foldLeft(Nil: List[Xov])((vars, exception) => Primitive.detunion_eq(vars, exception.fma.primedvars)))
    }
    case Boxe(_, fma, exceptions) => {
      val primed = fma.primedvars
      Primitive.detunion_eq(primed, exceptions.foldLeft(Nil: List[Xov])((vars, exception) => Primitive.detunion_eq(vars, exception.fma.primedvars)))
    }
    case Sdiae(_, fma, exceptions) => {
      val primed = fma.primedvars
      Primitive.detunion_eq(primed, exceptions.foldLeft(Nil: List[Xov])((vars, exception) => Primitive.detunion_eq(vars, exception.fma.primedvars)))
    }
    case _ => Basicfuns.print_error_anyfail(lformat("Unknown expr in 'primedvars': ~%~A", this))
  }

  /**
   * Unlike primedvars, binders subtract their bound variables with detdifference_eq: for all x.
   * x'' = y'' collects (x, y), removes x and returns List(y). OldXov is matched explicitly and
   * yields nothing.
   */
  def dprimedvars: List[Xov] = this match {
    case InstOp(_, _) | _: Xov => List()
    case Ap(fct, termlist) => Primitive.detunion_eq(fct.dprimedvars, Primitive.detunionmap_eq[Expr, Xov](_.dprimedvars, termlist))
    case All(vl, fma) => Primitive.detdifference_eq(fma.dprimedvars, vl)
    case Ex(vl, fma) => Primitive.detdifference_eq(fma.dprimedvars, vl)
    case Pall(fma) => fma.dprimedvars
    case Pex(fma) => fma.dprimedvars
    case Lambda(vl, ex) => Primitive.detdifference_eq(ex.dprimedvars, vl)
    case _: Prime => List()
    case Dprime(_) => List(this.vari)
    case _: OldXov => List()
    case Laststep | LastExc(_) => List()
    case Blocked | Wnx(_) | Snx(_) => List()
    case Diae(_, fma, exceptions) => {
      val dprimed = fma.dprimedvars
      Primitive.detunion_eq(dprimed, exceptions.foldLeft(Nil: List[Xov])((vars, exception) => Primitive.detunion_eq(vars, exception.fma.dprimedvars)))
    }
    case Boxe(_, fma, exceptions) => {
      val dprimed = fma.dprimedvars
      Primitive.detunion_eq(dprimed, exceptions.foldLeft(Nil: List[Xov])((vars, exception) => Primitive.detunion_eq(vars, exception.fma.dprimedvars)))
    }
    case Sdiae(_, fma, exceptions) => {
      val dprimed = fma.dprimedvars
      Primitive.detunion_eq(dprimed, exceptions.foldLeft(Nil: List[Xov])((vars, exception) => Primitive.detunion_eq(vars, exception.fma.dprimedvars)))
    }
    case _ => Basicfuns.print_error_anyfail(lformat("Unknown expr in 'dprimedvars': ~%~A", this))
  }

  /**
    * Returns a list of all the last exceptions occurring in the expression
    *
    * @return A list of last exception in this
    */
  def tl_lastexcs: List[LastExc] = this match {
    // Leaves contribute no LastExc, and neither does an Snx body, although a Wnx body is searched.
    case InstOp(_, _) | _: Xov | _: Prime | Dprime(_) | Snx(_) | Blocked | Laststep => List()
    case le: LastExc => List(le)
    case _: Alw | _: Ev | _: Star | _: Wnx => this.fma.tl_lastexcs
    // Binary temporal operators join their two sides with ::: rather than detunion, so a LastExc
    // found on both sides appears twice.
    case _: Until | _: Unless | _: Sustains => this.fma1.tl_lastexcs ::: this.fma2.tl_lastexcs
    case Ap(fct, termlist) => Primitive.detunion(fct.tl_lastexcs, Primitive.detunionmap[Expr, LastExc](_.tl_lastexcs, termlist))
    case All(vl, fma) => fma.tl_lastexcs
    case Ex(vl, fma) => fma.tl_lastexcs
    case Pall(fma) => fma.tl_lastexcs
    case Pex(fma) => fma.tl_lastexcs
    case Lambda(vl, ex) => ex.tl_lastexcs
    case Diae(_, fma, exceptions) => {
      val fmaelems = fma.tl_lastexcs
      Primitive.detunion(fmaelems, exceptions.foldLeft(Nil: List[LastExc])((les, exception) => Primitive.detunion(les, exception.fma.tl_lastexcs)))
    }
    case Boxe(_, fma, exceptions) => {
      val fmaelems = fma.tl_lastexcs
      Primitive.detunion(fmaelems, exceptions.foldLeft(Nil: List[LastExc])((les, exception) => Primitive.detunion(les, exception.fma.tl_lastexcs)))
    }
    case Sdiae(_, fma, exceptions) => {
      val fmaelems = fma.tl_lastexcs
      Primitive.detunion(fmaelems, exceptions.foldLeft(Nil: List[LastExc])((les, exception) => Primitive.detunion(les, exception.fma.tl_lastexcs)))
    }
    // For a program formula, only the program's prog_non_step_lastexc_exprs are searched.
    case vpe: Varprogexpr => {
      vpe.prog.prog_non_step_lastexc_exprs.flatMap(_.tl_lastexcs)
    }
    // Combines rely, guar and inv, the program's non-step LastExc expressions, the body and every
    // exception formula. The diamond variant below also adds run.
    case rgbox: Rgbox0 => {
      val rgielems = Primitive.detunion(rgbox.rely.tl_lastexcs, Primitive.detunion(rgbox.guar.tl_lastexcs, rgbox.inv.tl_lastexcs))
      val progelems = rgbox.prog.prog_non_step_lastexc_exprs.flatMap(_.tl_lastexcs)
      val rest = Primitive.detunion(rgbox.fma.tl_lastexcs,
        this.exceptions.foldLeft(Nil: List[LastExc])((les, exception) => Primitive.detunion(les, exception.fma.tl_lastexcs)))
      Primitive.detunion(rgielems, Primitive.detunion(progelems, rest))
    }
    case rgdia: Rgdia0 => {
      val rgielems = Primitive.detunion(rgdia.rely.tl_lastexcs, Primitive.detunion(rgdia.guar.tl_lastexcs, Primitive.detunion(rgdia.inv.tl_lastexcs, rgdia.run.tl_lastexcs)))
      val progelems = rgdia.prog.prog_non_step_lastexc_exprs.flatMap(_.tl_lastexcs)
      val rest = Primitive.detunion(rgdia.fma.tl_lastexcs,
        this.exceptions.foldLeft(Nil: List[LastExc])((les, exception) => Primitive.detunion(les, exception.fma.tl_lastexcs)))
      Primitive.detunion(rgielems, Primitive.detunion(progelems, rest))
    }
    case _ => Basicfuns.print_error_anyfail(lformat("Unknown expr in 'tl_lastexcs': ~%~A", this))
  }

  // applies the mapping theta: directly if this is in its domain, otherwise structurally
  def mapping_apply_expr(theta: List[(Expr, Expr)]): Expr = {

    // A hit in theta replaces the whole subterm without descending further, so theta = List((f(x),
    // c)) turns f(x) into c but leaves g(x) unchanged. Variables, primes, LastExc and Numexpr are
    // never entered.
    Basicfuns.orl(ListFct.assocsnd(this, theta), this match {
      case InstOp(_, _) => this
      case _: Xov => this
      case LastExc(_) => this
      case Numexpr(_) => this
      case _: Prime | Dprime(_) => this
      case Ap(fct, termlist) => {
        val newfct = fct mapping_apply_expr theta
        val newterms = TLFct.mapping_apply_exprs(termlist, theta)
        mkap(newfct, newterms)
      }
      case Ex(vs, fma) => {
        // Flexible bound variables are reported through print_error_fail. Otherwise the bound
        // variables are renamed to fresh ones that avoid the free variables of theta and this
        // expression, so theta can neither capture nor substitute a bound name.
        if (vs exists (_.flexiblep))
          Basicfuns.print_error_fail(lformat("mapping-apply-expr: Flexible variables '~A' are illegal in mapping-apply-expr", vs))
        val pats = Primitive.detunion_eq(TLFct.mapping_freevars(theta), this.vars)
        val forbs = pats
        val vs2 = DefNewSig.new_xov_list(vs, pats, forbs, true)
        val repl_body = fma.replace(vs, vs2, true)
        val new_body = repl_body mapping_apply_expr theta
        mkex(vs2, new_body)
      }
      case All(vs, fma) => {
        if (vs exists (_.flexiblep))
          Basicfuns.print_error_fail(lformat("mapping-apply-expr: Flexible variables '~A' are illegal in mapping-apply-expr", vs))
        val pats = Primitive.detunion_eq(TLFct.mapping_freevars(theta), this.vars)
        val forbs = pats
        val vs2 = DefNewSig.new_xov_list(vs, pats, forbs, true)
        val repl_body = fma.replace(vs, vs2, true)
        val new_body = repl_body mapping_apply_expr theta
        mkall(vs2, new_body)
      }
      case Lambda(vs, expr) => {
        if (vs exists (_.flexiblep))
          Basicfuns.print_error_fail(lformat("mapping-apply-expr: Flexible variables '~A' are illegal in mapping-apply-expr", vs))
        val pats = Primitive.detunion_eq(TLFct.mapping_freevars(theta), this.vars)
        val forbs = pats
        val vs2 = DefNewSig.new_xov_list(vs, pats, forbs, true)
        val repl_body = expr.replace(vs, vs2, true)
        val new_body = repl_body mapping_apply_expr theta
        mklambda(vs2, new_body)
      }
      // Theta is mapped over each exception formula and the body. The program part goes through
      // mapping_apply_dl, which uses only theta's entries keyed by variables.
      case Boxe(dl, fma, exceptions) => {
        val rex = exceptions map ({
          case OpExceptionSpecification(op, phi) =>
            OpExceptionSpecification(op, phi mapping_apply_expr theta)
          case DefaultExceptionSpecification(phi) =>
            DefaultExceptionSpecification(phi mapping_apply_expr theta)
        })
        val newbox = dl mapping_apply_dl theta
        val newfma = fma mapping_apply_expr theta
        kiv.expr.ExprConstrs.mkbox(newbox, newfma, rex)
      }
      case Diae(dl, fma, exceptions) => {
        val rex = exceptions map ({
          case OpExceptionSpecification(op, phi) =>
            OpExceptionSpecification(op, phi mapping_apply_expr theta)
          case DefaultExceptionSpecification(phi) =>
            DefaultExceptionSpecification(phi mapping_apply_expr theta)
        })
        val newbox = dl mapping_apply_dl theta
        val newfma = fma mapping_apply_expr theta
        kiv.expr.ExprConstrs.mkdia(newbox, newfma, rex)
      }
      case Sdiae(dl, fma, exceptions) => {
        val rex = exceptions map ({
          case OpExceptionSpecification(op, phi) =>
            OpExceptionSpecification(op, phi mapping_apply_expr theta)
          case DefaultExceptionSpecification(phi) =>
            DefaultExceptionSpecification(phi mapping_apply_expr theta)
        })
        val newbox = dl mapping_apply_dl theta
        val newfma = fma mapping_apply_expr theta
        kiv.expr.ExprConstrs.mksdia(newbox, newfma, rex)
      }
      case _ => Basicfuns.print_error_anyfail(lformat("Unknown expr in 'mapping-apply-expr': ~2%~A", this))
    })
  }

  /**
    * Checks whether this is an equation between a variable and itself,
    * where either side may be primed or double primed.
    */
  def is_trivial_last: Boolean = {
    // For example, x = x'' and x' = x hold, while x = y' and x'' = f(x) do not. A primed side is
    // compared through its vari.
    if (this.eqp) {
      val t1 = this.term1
      val t2 = this.term2
      if (t1.xovp) {
        if (t2.xovp && (t1 == t2)) true
        else if (t2.primep || t2.dprimep)
          if (t1 == t2.vari) true else false
        else
          false
      } else if (t1.primep || t1.dprimep) {
        if (t2.xovp && (t1.vari == t2)) true
        else if (t2.primep || t2.dprimep)
          if (t1.vari == t2.vari) true else false
        else false
      } else false
    } else false
  }

  // -------------------- use t_f instead of and ------------------------------------

  //the T/F characterization of the guar
  def fullguar_t_f = FormulaFct.mk_t_f_con(this.guar, FormulaFct.mk_t_f_imp(this.inv, this.inv.prime_plfma))

  /**
   * Same shape as fullguar_t_f for the rely: rely conjoined with inv' implying inv'', built with
   * mk_t_f_con and mk_t_f_imp.
   */
  def fullrely_t_f = FormulaFct.mk_t_f_con(this.rely, FormulaFct.mk_t_f_imp(this.inv.prime_plfma, this.inv.dprime_plfma))

  // splits the conjuncts into those without unprimed variables, the countdown variables n
  // with n = n'' + 1 and the remaining (illegal) conjuncts
  def split_rely_countdownvars: (Expr, List[Xov], List[Expr]) = {
    // The natural-number literal 1 as an InstOp, built so the patterns below can compare an
    // argument with it by equality.
    val One = InstOp(ExprConstrs.mknumint(1, GlobalSig.nat_type), GlobalSig.nat_type)
    val (rely_nounprimed_fmas, rest) = this.split_conjunction.partition(_.unprimedvars.isEmpty)
    // A conjunct that mentions an unprimed variable counts as a countdown only as n = succ(n''), n
    // = n'' + 1 or n = 1 + n'', with the same n on both sides. For example, n = m'' + 1 goes to
    // illegal.
    val (countdownvars, illegal) = ListFct.PartitionMap[Expr, Xov]({
      case Eq(xov: Xov, Ap(GlobalSig.nat_succ_op, List(Dprime(m: Xov)))) if m == xov => Some(xov)
      case Eq(xov: Xov, Ap(GlobalSig.nat_add_op, List(Dprime(m: Xov), One))) if m == xov => Some(xov)
      case Eq(xov: Xov, Ap(GlobalSig.nat_add_op, List(One, Dprime(m: Xov)))) if m == xov => Some(xov)
      case _ => None
    }, rest)
    val casefmas = FormulaFct.mk_t_f_conjunction(rely_nounprimed_fmas)

    (casefmas, countdownvars, illegal)
  }

  /**
   * Drops the illegal conjuncts. It returns the t_f conjunction of the rely conjuncts without
   * unprimed variables, extended by inv' implying inv'', together with the countdown variables.
   */
  def fullrely_nounprimed_t_f: (Expr, List[Xov]) = {
    val (rely_nounprimedvars, decrvars, _) = this.rely.split_rely_countdownvars
    (FormulaFct.mk_t_f_con(rely_nounprimedvars, FormulaFct.mk_t_f_imp(this.inv.prime_plfma, this.inv.dprime_plfma)), decrvars)
  }

  //------------------- use and instead of t_f -------------------------

  //the T/F characterization of the guar
  def fullguar = Exprfuns.mkcon(this.guar, Exprfuns.mkimp(this.inv, this.inv.prime_plfma))

  def fullrely = Exprfuns.mkcon(this.rely, Exprfuns.mkimp(this.inv.prime_plfma, this.inv.dprime_plfma))

  /**
   * Repeats the countdown matching of split_rely_countdownvars inline with plain connectives.
   * Conjuncts that mention unprimed variables but match no pattern are dropped rather than
   * returned.
   */
  def fullrely_nounprimed: (Expr, List[Xov]) = {
    val One = InstOp(ExprConstrs.mknumint(1, GlobalSig.nat_type), GlobalSig.nat_type)
    val (rely_nounprimed_fmas, rest) = this.rely.split_conjunction.partition(_.unprimedvars.isEmpty)
    val decrvars =
      rest
        .flatMap({
          case Eq(xov: Xov, Ap(GlobalSig.nat_succ_op, List(Dprime(m: Xov)))) if m == xov => Some(xov)
          case Eq(xov: Xov, Ap(GlobalSig.nat_add_op, List(Dprime(m: Xov), One))) if m == xov => Some(xov)
          case Eq(xov: Xov, Ap(GlobalSig.nat_add_op, List(One, Dprime(m: Xov)))) if m == xov => Some(xov)
          case _ => None
        })

    (Exprfuns.mkcon(FormulaFct.mk_conjunction(rely_nounprimed_fmas), Exprfuns.mkimp(this.inv.prime_plfma, this.inv.dprime_plfma)), decrvars)
  }

  /**
   * Builds a sustains formula from fullrely and an if-then-else on Laststep: the body formula at
   * the last step, fullguar otherwise. When tlwithdefinedness is set, the body is first extended
   * by param_exc_phi_esl_app with the exception specifications.
   */
  def fullsus = {
    // The definedness version of TL
    val fma_excs = if (GlobalOptions.tlwithdefinedness) {
      RGbasic.param_exc_phi_esl_app((this.fma, this.exceptions))
    } else {
      this.fma
    }

    val sus_expr = if (!this.rgboxp) {
      // In the non-box case, steps must additionally satisfy run implying not Blocked. A second
      // conjunct states that if rely, inv and inv' always hold, then eventually Laststep holds, or
      // run is always false.
      val sus_expr = ExprConstrs.mksustains(fullrely,
        Exprfuns.mkite(Laststep,
          fma_excs,
          Exprfuns.mkcon(
            fullguar, Exprfuns.mkimp(this.run,
              Exprfuns.mkneg(Blocked)))))
      // When run is exactly the true operator, the disjunct about run is left out and only
      // Laststep is required eventually.
      val rundis = if (this.run == GlobalSig.true_op) Laststep else Exprfuns.mkdis(Laststep, ExprConstrs.mkalw(Exprfuns.mkneg(this.run)))
      val res_expr = Exprfuns.mkimp(ExprConstrs.mkalw(Exprfuns.mkcon(this.rely, Exprfuns.mkcon(this.inv, this.inv.prime_plfma))),
        ExprConstrs.mkev(rundis))
      Exprfuns.mkcon(sus_expr, res_expr)
    } else {
      ExprConstrs.mksustains(fullrely,
        (Exprfuns.mkite(Laststep,
          fma_excs,
          fullguar)))
    }
    sus_expr
  }

  /**
   * Rebuilds a box or diamond construct with new_rely in place of its rely and keeps all other
   * components. A Varprogexpr is returned unchanged, and anything else raises a Usererror.
   */
  def repl_rely_if_possible(new_rely: Expr) = this match {
    case _: Varprogexpr => this
    case rgbox: Rgbox0 => ExprConstrs.mkrgbox(rgbox.vl, new_rely, rgbox.guar, rgbox.inv, rgbox.prog, rgbox.fma, rgbox.exceptions)
    case rgdia: Rgdia0 => ExprConstrs.mkrgdia(rgdia.vl, new_rely, rgdia.guar, rgdia.inv, rgdia.run, rgdia.prog, rgdia.fma, rgdia.exceptions)
    case _ => throw new Usererror(List("unexpected formula in repl-frame"))
  }

  /**
    * Returns the condition phi under which a program may throw the exception throw_op[phi] after
    * successfully executing this expression.
    * @param throw_op The op of the exception in question
    * @return the condition phi of the first matching exception specification, false if there is none
    */
  def exc_spec_phi(throw_op: Op): Expr = this match {
    // The search runs in list order, and a DefaultExceptionSpecification matches any op. If it
    // comes before the specification for throw_op, its formula is returned instead.
    case _: Rgbox0 | _: Rgdia0 =>
      exceptions.find({
        case e: OpExceptionSpecification => e.op == throw_op
        case _: DefaultExceptionSpecification => true
      }) match {
        case Some(e) => e.fma
        case None => GlobalSig.false_op
      }
    case _ => throw new Usererror(List("unexpected formula in exc-spec-phi"))
  }
}
