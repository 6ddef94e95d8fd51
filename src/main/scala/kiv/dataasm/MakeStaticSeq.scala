/*
 * Rewrites a sequent so that its flexible variables become fresh static ones. static_seq_specvars
 * gathers the sequent's variables and asks DefNewSig for static replacements that avoid all of
 * them and the spec variables. It can also drop trivial formulas, then rewrites each formula
 * through the overloaded repl_flexible family, which descends through programs, assertions,
 * exception specifications and expressions. static_seq_specvars_step first replaces primed and
 * double-primed variables and Blocked, then hands the result to static_seq_specvars. Temporal
 * formulas make repl_flexible throw a Typeerror.
 */
package kiv.dataasm  //Karlsruhe Interactive Verifier

import kiv.expr._
import kiv.instantiation._
import kiv.prog._
import kiv.proof.Seq
import kiv.util._
import kiv.printer.Prettyprint
import kiv.signature.{GlobalSig, DefNewSig}
import Primitive._

object MakeStaticSeq {

  // replaces the flexible variables of the sequent by new static variables
  def static_seq_specvars(seq: Seq, specvars: List[Xov], removetrivial: Boolean = true): Seq = {
    // Every variable of the sequent is passed as forbidden, so the fresh static names cannot clash
    // with any existing one.
    val forbs = seq.allvars
    val vars = forbs.filter(x => x.flexiblep)
    val static_vars = DefNewSig.new_static_xov_list(vars, specvars, forbs)
    // zip pairs flexible and static variables by position; the map is the only link between an old
    // variable and its replacement.
    val map = vars.zip(static_vars).toMap
    val clearedant = removetrivial match {
      case false => seq.ant
      case true =>
        // With removetrivial, each true in the antecedent is dropped and every remaining formula
        // is replaced by the list split_conjunction returns, so one conjunction can yield several
        // antecedent formulas.
        val f = seq.ant.filter(x => x != GlobalSig.true_op)
        f.flatMap(x => x.split_conjunction)
    }
    val clearedsuc = removetrivial match {
      case false => seq.suc
      case true =>
        // Dually, each false is dropped from the succedent, since it contributes nothing to a
        // disjunction.
        seq.suc.filter(x => x != GlobalSig.false_op)
    }
    // Replacement runs on the filtered lists, so dropped formulas are never checked against the
    // map.
    Seq(clearedant.map(repl_flexible(_, map)), clearedsuc.map(repl_flexible(_, map)))
  }

  def static_seq_specvars_step(seq: Seq, specvars: List[Xov], removetrivial: Boolean = true): Seq = {
    // distinct ensures each primed variable gets exactly one static replacement even if it occurs
    // in several formulas.
    val primedxovs = (seq.ant ++ seq.suc).flatMap(_.primedvars).distinct
    val dprimedxovs = (seq.ant ++ seq.suc).flatMap(_.dprimedvars).distinct
    val (primedstaticxovs, dprimedstaticxovs) = 
      // One call for both lists keeps every new name distinct from all the others; splitAt then
      // separates them. For example, 2 primed and 1 double-primed variable yield 3 names, the
      // first 2 for the primed ones.
      DefNewSig.new_static_xov_list(primedxovs ++ dprimedxovs, specvars, seq.vars).splitAt(primedxovs.length)
    // Blocked is mapped to false, and each Prime or Dprime occurrence is mapped to its static
    // variable.
    val mapping =
       (Blocked, GlobalSig.false_op) ::
       (primedxovs.zip(primedstaticxovs).map{ case (primed, xov) => (Prime(primed), xov) }) ++
       (dprimedxovs.zip(dprimedstaticxovs).map{ case (dprimed, xov) => (Dprime(dprimed), xov) })
    Seq(seq.ant.map(_.mapping_apply_expr(mapping)),
         seq.suc.map(_.mapping_apply_expr(mapping))) match {
	  // The single-case match only binds the rewritten sequent; unprimed flexible variables are
	  // then replaced by static_seq_specvars.
	  case newseq =>
	      static_seq_specvars(newseq, specvars, removetrivial)
    }
  }

  /**
   * Only the formula is rewritten; the operation name stays as it is.
   */
  private def repl_flexible(e: ExceptionSpecification, map: Map[Xov, Xov]): ExceptionSpecification = e match {
    case OpExceptionSpecification(op, fma) => OpExceptionSpecification(op, repl_flexible(fma, map))
    case DefaultExceptionSpecification(fma) => DefaultExceptionSpecification(repl_flexible(fma, map))
  }

  /**
   * Call and SkipCall assertions are returned unchanged, and in a ContractAssertion only the
   * optional follow-up assertion is rewritten.
   */
  private def repl_flexible(a: Assertion, map: Map[Xov, Xov]): Assertion = a match {
    case StructAssertion(scope, bound) => StructAssertion(scope, repl_flexible(bound, map))
    case WfAssertion(scope, bound) => WfAssertion(scope, repl_flexible(bound, map))
    // A cut is rebuilt through the value's own AnyCutAssertion constructor with its scope kept.
    case cut: AnyCutAssertion => cut.AnyCutAssertion(cut.scope, repl_flexible(cut.cutfma, map))
    case InvariantAssertion(scope, fma, excspecs, optbound) =>
      InvariantAssertion(scope, repl_flexible(fma, map), excspecs.map(repl_flexible(_, map)), optbound.map(repl_flexible(_, map)))
    case AssumeInvariantAssertion(scope, fma, excspecs, optbound) =>
      AssumeInvariantAssertion(scope, repl_flexible(fma, map), excspecs.map(repl_flexible(_, map)), optbound.map(repl_flexible(_, map)))
    case CallAssertion(_) =>
      a
    case SkipCallAssertion(_) =>
      a
    case ContractAssertion(scope, specname, instname, lemmaname, inst, followupAssert) =>
      ContractAssertion(scope, specname, instname, lemmaname, inst, followupAssert.map(repl_flexible(_, map)))
  }

  // replaces the flexible variables in prog according to map
  def repl_flexible(prog: PExpr, map: Map[Xov, Xov]): PExpr = {
    // Precondition: the program must not already mention a target static variable, or renaming
    // could merge distinct variables; violating it fails the assertion.
    assert(detintersection_eq(prog.vars, map.values.toList).isEmpty)
    def repl_flexxov(xov: Xov, map: Map[Xov, Xov]) =
      // The cast holds because a variable is rewritten to map.getOrElse(xov, xov), which is always
      // an Xov.
      repl_flexible(xov, map).asInstanceOf[Xov]
     prog match {
       case Abort | Skip => prog
       case Await(guard) => Await(repl_flexible(guard, map))
       // Only Annotated values whose second field is None match here; any others reach the default
       // case and throw.
       case Annotated(optlab, None, assertionlist, optProg) =>
         Annotated(optlab, None, assertionlist.map(repl_flexible(_, map)), optProg.map(repl_flexible(_, map)))
       case Labeled3(label, proc, optaction, substlist, optprog) =>
         // Substitution variables are kept and only the substituted terms are rewritten.
         Labeled3(label, proc, optaction,
           Substlist(substlist.suvarlist, substlist.sutermlist.map(repl_flexible(_, map))),
           optprog.map(x => repl_flexible(x, map)))
       case If0(condition, prog1, optprog2) =>
         If0(repl_flexible(condition.toExpr, map), repl_flexible(prog1, map), optprog2.map(repl_flexible(_, map)))
       case While(bxp, prog) => While(repl_flexible(bxp.toExpr, map), repl_flexible(prog, map))
       case Comp(prog1, prog2) => Comp(repl_flexible(prog1, map), repl_flexible(prog2, map))
       case Atomic(movertype, simplebxp, prog) => Atomic(movertype, repl_flexible(simplebxp, map), repl_flexible(prog, map))
       case Choose(choosevl, simplebxp, prog, prog2) =>
         Choose(choosevl.map(repl_flexxov(_, map)), repl_flexible(simplebxp, map),
           repl_flexible(prog, map), repl_flexible(prog2, map))
       case Call(proc, apl) =>
         Call(proc, Apl(apl.avalueparams.map(avar => repl_flexible(avar.toExpr, map)),
           apl.avarparams.map(repl_flexible(_, map)), apl.aoutparams.map(repl_flexible(_, map))))
       case Let(vdl, prog) =>
         Let(vdl.map{
           case Vardecl(vari, term) => Vardecl(repl_flexxov(vari, map), repl_flexible(term.toExpr, map))
           case Rvardecl(vari) => Rvardecl(repl_flexxov(vari, map))}, repl_flexible(prog, map))
       case Por(prog1, prog2) => Por(repl_flexible(prog1, map), repl_flexible(prog2, map))
       case Parasg1(assignlist1) => Parasg1(assignlist1.map{
         case Rasg(vari) => Rasg(repl_flexxov(vari, map))
         case Casg(vari, chooseterm) => Casg(repl_flexxov(vari, map), repl_flexible(chooseterm, map))
         case Asg(vari, term) => Asg(repl_flexxov(vari, map), repl_flexible(term, map))
       })
       // Programs that are themselves expressions go to the Expr overload.
       case e: Expr => repl_flexible(e, map)
       case _ =>
         throw Typeerror(List(Prettyprint.xformat("invalid program ~A in repl_flexible", prog)))
     }
  }

  private def repl_flexible(e: Expr, map: Map[Xov, Xov]): Expr = {
    // Same capture check as for programs, but it throws a Typeerror that names the offending
    // variables.
    if (detintersection_eq(e.vars, map.values.toList).nonEmpty)
      throw Typeerror(List(Prettyprint.xformat("expression ~A contains variables ~A", e, detintersection_eq(e.vars, map.values.toList))))
    def exceptions_repl_flexible(exceptions: List[ExceptionSpecification], map: Map[Xov, Xov]) : List[ExceptionSpecification] =
      exceptions.map{
        case OpExceptionSpecification(op, fma) =>
          OpExceptionSpecification(op, repl_flexible(fma, map))
        case DefaultExceptionSpecification(fma) =>
          DefaultExceptionSpecification(repl_flexible(fma, map))
      }
    def repl(xov: Xov, map: Map[Xov, Xov]): Xov =
      // Variables absent from the map, such as ones already static, stay unchanged.
      map.getOrElse(xov, xov)
    def repls(xovs: List[Xov], map: Map[Xov, Xov]) = {
      xovs.map(repl(_, map))
    }
    e match {
      // Instantiated operations are left as they are.
      case _: InstOp => e
      case xov: Xov => repl(xov, map)
      case OldXov(xov) => OldXov(repl(xov, map))
      case Ap(lambda, terms) => Ap(repl_flexible(lambda, map), terms.map(repl_flexible(_, map)))
      case Numexpr(e) => Numexpr(repl_flexible(e, map))
      case Prime(xov) => Prime(repl(xov, map))
      case Dprime(xov) => Dprime(repl(xov, map))
      // Bound variables are renamed along with the body, so binders and their uses stay
      // consistent.
      case Lambda(vl, lambdaexpr) => Lambda(repls(vl, map), repl_flexible(lambdaexpr, map))
      case All(vl, fma) => All(repls(vl, map), repl_flexible(fma, map))
      case Ex(vl, fma) => Ex(repls(vl, map), repl_flexible(fma, map))
      case Boxe(prog, fma, excspecs) =>
        Boxe(repl_flexible(prog, map), repl_flexible(fma, map), exceptions_repl_flexible(excspecs, map))
      case Diae(prog, fma, excspecs) =>
        Diae(repl_flexible(prog, map), repl_flexible(fma, map), exceptions_repl_flexible(excspecs, map))
      case Sdiae(prog, fma, excspecs) =>
        Sdiae(repl_flexible(prog, map), repl_flexible(fma, map), exceptions_repl_flexible(excspecs, map))
      // Temporal operators have no static reading here, so they are rejected with a Typeerror.
      case Rgbox0(_, _, _, _, _, _, _) | Rgdia0(_, _, _, _, _, _, _, _) | Alw(_) | Star(_) | Ev(_) | Until(_, _) | Unless(_, _)
           | Sustains(_, _) | Snx(_) | Wnx(_) | Tlprefix(_, _) =>
        throw Typeerror(List(Prettyprint.xformat("repl_flexible called on temporal logic formula ~A", e)))
      case Pall(_) | Pex(_) | Blocked | Laststep => throw Typeerror(List(Prettyprint.xformat("repl_flexible called on temporal logic formula ~A", e)))
      case LastExc(excnames) => throw Typeerror(List(Prettyprint.xformat("repl_flexible called on temporal logic formula ~A", e)))
      case Varprogexpr(_, _) => throw Typeerror(List(Prettyprint.xformat("repl_flexible called on temporal logic formula ~A", e)))
    }
  }
}
