package kiv.tl

import kiv.expr.{Expr, Xov}
import kiv.expr.ExprConstrs.{mkalw, mkev, mksnx, mksustains, mkwnx}
import kiv.kivstate.Devinfo
import kiv.prog.{Abort, Anydeclaration, If, Let, Procdecl}
import kiv.prog.ProgConstrs.mkvardecl
import kiv.signature.DefNewSig
import kiv.signature.GlobalSig.{false_op, true_op, unit_type}
import kiv.util.Basicfuns.fail
import kiv.spec.{Morphism, Varren}
import kiv.util.Primitive.{detdifference_eq, detunion_eq}
import kiv.util.Usererror

/**
 * Functions on temporal formulas used by the calculus and by the program rules.
 */
object TLFct {

  /**
   * The formula "x = x' and ..." for the given variables (true for none).
   */
  object Primedeqs {
    def apply(vl: List[Xov]): Expr = Param.mkprimedeqs(vl)
  }

  def mapping_apply_exprs(exprs: List[Expr], theta: List[(Expr, Expr)]): List[Expr] =
    exprs.map(_.mapping_apply_expr(theta))

  /**
   * The free variables of the domain and the range of the mapping.
   */
  def mapping_freevars(theta: List[(Expr, Expr)]): List[Xov] =
    theta.foldLeft(List[Xov]())((vs, pair) => detunion_eq(vs, detunion_eq(pair._1.free, pair._2.free)))

  // constructors that simplify with true and false

  def mk_t_f_alw(phi: Expr): Expr = if (phi.truep || phi.falsep) phi else mkalw(phi)
  def mk_t_f_ev(phi: Expr): Expr = if (phi.truep || phi.falsep) phi else mkev(phi)
  def mk_t_f_snx(phi: Expr): Expr = if (phi.falsep) phi else mksnx(phi)
  def mk_t_f_wnx(phi: Expr): Expr = if (phi.truep) phi else mkwnx(phi)
  def mk_t_f_sustains(phi: Expr, psi: Expr): Expr = if (psi.truep) true_op else mksustains(phi, psi)

  // procedure calls in temporal formulas

  /**
   * The declaration of the procedure the formula calls first (its leading statement), with the
   * top variables of its reference and of its output arguments; fails if the call cannot be
   * unfolded: no call, no declaration in the specification, a result value (the call rules of
   * the calculus take calls as statements), or, unless allow_nonflatp, a reference or output
   * argument that is not a variable (call norm makes them variables first).
   */
  def test_callable(phi: Expr, devinfo: Devinfo, allow_nonflatp: Boolean, interactivep: Boolean,
                    contractp: Boolean): (Anydeclaration, List[Expr], List[Expr]) = {
    val stm = phi.leading_stm_tlphi
    if (!stm.callp) fail
    val proc = stm.proc
    if (proc.proctype.resulttype != unit_type) fail
    val decl = devinfo.devinfounit.specdecls
      .find(d => (d.declprocdecl.proc eq proc) || d.declprocdecl.procsym == proc.procsym).getOrElse(fail)
    val apl = stm.apl
    if (!allow_nonflatp && !(apl.avarparams ::: apl.aoutparams).forall(_.xovp)) fail
    (decl, apl.avarparams.map(_.top_fctvar), apl.aoutparams.map(_.top_fctvar))
  }

  /**
   * The formula with the first call replaced by the body of the procedure: the variables of the
   * declaration are renamed apart from those of the goal (vars, allvars), the value parameters
   * become local variables bound by a let to the value arguments, the reference and output
   * parameters are the argument variables, and the body is guarded by the precondition of the
   * procedure's contract (abort outside it), as the call rule of dynamic logic does.
   */
  def compute_call_result(phi: Expr, pdecl: Anydeclaration, specname: String, lemname: String, topys: List[Expr],
                          azs: List[Expr], vars: List[Xov], allvars: List[Xov], contractp: Boolean, leftp: Boolean): Expr = {
    val stm = phi.leading_stm_tlphi
    val apl = stm.apl
    val refargs = apl.avarparams ::: apl.aoutparams
    if (!refargs.forall(_.xovp))
      throw Usererror(List("A reference or output argument of the call is no variable: apply call norm first."))
    val pd0 = pdecl.declprocdecl
    // the global (state) variables of a data ASM operation are those of the goal and keep their names
    val dallvars = detunion_eq(pd0.fpl.allparams, pd0.prog.allvars)
    val dvars = detdifference_eq(dallvars, detdifference_eq(pd0.prog.vars, pd0.fpl.allparams))
    val newvars = DefNewSig.new_xov_list(dvars, vars, detunion_eq(allvars, dallvars), true, false)
    val mor = Morphism(dvars.zip(newvars).map { case (x, y) => Varren(x, y) })
    val pd = Procdecl(pd0.proc, pd0.fpl.ap_morphism(mor), pd0.prog.ap_morphism(mor))
    val body0 = pd.prog.removeIrrelevantAssertions(specname, lemname, pd.proc)
    val body1 = if (pdecl.pre == true_op) body0 else If(pdecl.pre.replace(dvars, newvars, true), body0, Abort)
    val fpl = pd.fpl
    val refformals = fpl.fvarparams ::: fpl.foutparams
    val body = if (refformals.isEmpty) body1 else body1.replace(refformals, refargs, true)
    val prog = if (fpl.fvalueparams.isEmpty) body
               else Let(fpl.fvalueparams.zip(apl.avalueparams).map { case (x, t) => mkvardecl(x, t) }, body)
    phi.repl_leading_stm_phi(Some(prog), true)
  }
}
