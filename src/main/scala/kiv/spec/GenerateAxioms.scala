package kiv.spec

import kiv.expr.{Expr, ExprConstrs, Exprfuns, FormulaFct, InstOp, NumOp, Type, Variables, Xov}
import kiv.prog.Anydeclaration
import kiv.proof.Seq
import kiv.signature.Signature
import kiv.util.MoreStringFct.sym_name

/**
 * The axioms that the generation clauses of a specification imply: for a freely generated sort,
 * different constructors give different values ("free-c-d") and a constructor gives equal values
 * only for equal arguments ("free-c").
 */
object GenerateAxioms {
  private def argtypes(c: NumOp): List[Type] = if (c.typ.funtypep) c.typ.typelist else Nil

  private def apply_constr(c: NumOp, args: List[Xov]): Expr =
    if (args.isEmpty) InstOp(c, c.typ) else ExprConstrs.mkap(InstOp(c, c.typ), args)

  def generate_freeaxioms(sig: Signature, gens: List[Gen]): List[Theorem] = {
    val specvars = sig.varlist
    gens.filter(_.freep).flatMap(gen => {
      val constrs: List[NumOp] = gen.genconstlist ::: gen.genfctlist
      def newvars(tys: List[Type], forbs: List[Xov]): List[Xov] =
        Variables.get_new_vars_for_types(tys, tys.map(_ => false), specvars, forbs, false)
      val distinct = for ((c, i) <- constrs.zipWithIndex; d <- constrs.drop(i + 1)) yield {
        val xs = newvars(argtypes(c), Nil)
        val ys = newvars(argtypes(d), xs)
        Theorem("free-" + sym_name(c.opsym) + "-" + sym_name(d.opsym),
                Seq(Nil, List(FormulaFct.mk_t_f_neg(Exprfuns.mkeq(apply_constr(c, xs), apply_constr(d, ys))))), Nil, "")
      }
      val inject = for (c <- gen.genfctlist) yield {
        val xs = newvars(argtypes(c), Nil)
        val ys = newvars(argtypes(c), xs)
        Theorem("free-" + sym_name(c.opsym),
                Seq(Nil, List(Exprfuns.mkequiv(Exprfuns.mkeq(apply_constr(c, xs), apply_constr(c, ys)),
                                               FormulaFct.mk_t_f_conjunction(xs.zip(ys).map(p => Exprfuns.mkeq(p._1, p._2)))))), Nil, "")
      }
      distinct ::: inject
    })
  }

  /** the free axioms of the generation clauses of an enrichment (over its signature sig) */
  def generate_freeaxioms_enrichedspec(speclist: List[Spec], sig: Signature, gens: List[Gen], axiomlist: List[Theorem],
                                       rawdecllist: List[Anydeclaration]): List[Theorem] =
    generate_freeaxioms(sig, gens)

  /** the free axioms of the generation clauses of a generic specification */
  def generate_freeaxioms_genspec(parameterspec: Spec, usedspeclist: List[Spec], sig: Signature, gens: List[Gen]): List[Theorem] =
    generate_freeaxioms(sig, gens)
}
