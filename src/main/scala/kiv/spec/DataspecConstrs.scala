/*
 * Builds basic and generic data specifications from data sort definitions. Each builder first runs
 * the matching check and throws its messages as a Typeerror. It then joins the new top signature
 * with the signatures of the specifications it builds on and derives one freely generated gen per
 * data sort. The data axioms are generated while that joined signature is the current one. The
 * generated gens and axioms are added to the inherited ones, and the parameter parts are collected
 * apart from the own parts.
 */
package kiv.spec

import kiv.expr.{Expr, ExprConstrs, Exprfuns, FormulaFct, InstOp, Op, Variables, Xov}
import kiv.parser.PreSignature
import kiv.prog.SpecAssertions
import kiv.proof.Seq
import kiv.signature.{GlobalSig, Signature}
import kiv.util.{Primitive, Typeerror}
import kiv.util.MoreStringFct.sym_name

object DataspecConstrs {
  /**
   * The generated axioms of data sorts: the constructors are free (see GenerateAxioms), each
   * selector gives its argument of the constructor, and each test predicate holds exactly for
   * its constructor; an order predicate of a data sort is irreflexive, and below a constructor
   * term are exactly its arguments of the sort and what is below them.
   */
  def generate_dataaxioms(datasortdeflist: List[Datasortdef], gens: List[Gen], lessprds: List[Op], sig: Signature): List[Theorem] = {
    // Fresh variables are chosen so that they avoid every variable of the signature.
    val specvars = sig.varlist
    val free = GenerateAxioms.generate_freeaxioms(sig, gens)
    // For every constructor of every data sort, this builds a term from the constructor and fresh
    // variables, then states the selector and test axioms about that term; a constant has no
    // argument types, so its term is the bare constructor.
    val others = datasortdeflist.flatMap(ds => ds.constructordeflist.flatMap(cd => {
      val c = cd.constructorop
      val tys = if (c.typ.funtypep) c.typ.typelist else Nil
      val xs = Variables.get_new_vars_for_types(tys, tys.map(_ => false), specvars, Nil, false)
      val term: Expr = if (xs.isEmpty) InstOp(c, c.typ) else ExprConstrs.mkap(InstOp(c, c.typ), xs)
      // zip pairs the i-th selector with the i-th argument, so a selector beyond the argument
      // count gets no axiom; c(x1, x2) with selectors s1 and s2 gives s1(c(x1, x2)) = x1 and
      // s2(c(x1, x2)) = x2.
      val sels = cd.selectorlist.zip(xs).map { case (sel, x) =>
        Theorem(sym_name(sel.selectorfct.opsym) + "-" + sym_name(c.opsym),
                Seq(Nil, List(Exprfuns.mkeq(ExprConstrs.mkopap(sel.selectorfct, List(term)), x))), Nil, "")
      }
      // Every test predicate of the same sort is stated for this constructor, positively for its
      // own and negated for the others; with a tested by pa and b(x) tested by pb, the term b(x)
      // yields not pa(b(x)) and pb(b(x)).
      val tests = ds.constructordeflist.filter(_.hasprd).map(td => {
        val app = ExprConstrs.mkopap(td.constructorprd, List(term))
        Theorem(sym_name(td.constructorprd.opsym) + "-" + sym_name(c.opsym),
                Seq(Nil, List(if (td.constructorop == c) app else FormulaFct.mk_t_f_neg(app))), Nil, "")
      })
      sels ::: tests
    }))
    // A less predicate is tied to every data sort equal to its first argument type; a predicate
    // that matches no sort yields no order axioms.
    val orders = for (lt <- lessprds; ds <- datasortdeflist if lt.typ.typelist.head == ds.polysort) yield order_axioms(ds, lt, specvars)
    free ::: others ::: orders.flatten
  }

  private def order_axioms(ds: Datasortdef, lt: Op, specvars: List[Xov]): List[Theorem] = {
    val ltname = sym_name(lt.opsym)
    // One fresh variable y of the sort is the lower argument in every axiom of this predicate, and
    // the argument variables below are chosen to avoid it.
    val y = Variables.get_new_vars_for_types(List(ds.polysort), List(false), specvars, Nil, false).head
    val irrefl = Theorem("irrefl-" + ltname, Seq(Nil, List(FormulaFct.mk_t_f_neg(ExprConstrs.mkopap(lt, List(y, y))))), Nil, "")
    val constrs = ds.constructordeflist.map(cd => {
      val c = cd.constructorop
      val tys = if (c.typ.funtypep) c.typ.typelist else Nil
      val xs = Variables.get_new_vars_for_types(tys, tys.map(_ => false), specvars, List(y), false)
      val term: Expr = if (xs.isEmpty) InstOp(c, c.typ) else ExprConstrs.mkap(InstOp(c, c.typ), xs)
      // Only arguments of the data sort itself contribute, each one giving "y = x or y below x".
      val below = xs.filter(_.typ == ds.polysort).map(x => Exprfuns.mkdis(Exprfuns.mkeq(y, x), ExprConstrs.mkopap(lt, List(y, x))))
      val app = ExprConstrs.mkopap(lt, List(y, term))
      // A constructor with no such argument has nothing below it; otherwise below the term means
      // equal to or below one of those arguments, e.g. lt(y, succ(x)) iff y = x or lt(y, x), and
      // not lt(y, zero).
      Theorem(ltname + "-" + sym_name(c.opsym),
              Seq(Nil, List(if (below.isEmpty) FormulaFct.mk_t_f_neg(app) else Exprfuns.mkequiv(app, FormulaFct.mk_t_f_disjunction(below)))), Nil, "")
    })
    irrefl :: constrs
  }

  /** A data specification over the used specifications with the data sorts, variables, size functions and less predicates. */
  /** The generation principles of the data sorts: constants and constructor functions, freely generated. */
  private def data_gens(datasortdeflist: List[Datasortdef]): List[Gen] = datasortdeflist.map(ds => {
    // Constructors without selectors count as constants, numerals included; for the others,
    // constructoroplist drops any constructor that is not an operation.
    val (consts, fcts) = ds.constructordeflist.partition(_.selectorlist.isEmpty)
    Gen(List(ds.polysort), consts.map(_.constructorop), fcts.flatMap(_.constructoroplist), true)
  })

  def mkbasicdataspec(specname: String, usedspeclist: List[Spec], datasortdeflist: List[Datasortdef],
                      varclist: List[(Xov, String)], sizefctclist: List[(Op, String)], lessprdclist: List[(Op, String)],
                      speccomment: String, presignature: Option[PreSignature] = None): Spec = {
    val (msgs, _) = CheckEnrGenDataspec.check_basicdataspec(usedspeclist, datasortdeflist, varclist, sizefctclist, lessprdclist, presignature)
    if (msgs.nonEmpty) throw Typeerror(msgs)
    val topsig = CheckEnrGenDataspec.topsignature_dataspec(datasortdeflist, sizefctclist, lessprdclist, varclist)
    // Each used specification's signature is joined onto the top signature in list order.
    val specsig0 = usedspeclist.foldLeft(topsig)((s, sp) => sp.specsignature.rawsignature_union(s))
    val gens = data_gens(datasortdeflist)
    // specsig0 is made the current signature while generate_dataaxioms runs.
    val genaxioms = GlobalSig.withCurrentSig(specsig0, () => generate_dataaxioms(datasortdeflist, gens, lessprdclist.map(_._1), specsig0))
    val paramsig = usedspeclist.foldLeft(Signature.empty_signature)((s, sp) => s.rawsignature_union(sp.specparamsignature))
    // The own signature receives the distinct prefix variables of the new variables through
    // replvars, and the own axioms add the generated axioms' sequents to those of the used
    // specifications.
    BasicdataSpec4(specname, usedspeclist, datasortdeflist, varclist, sizefctclist, lessprdclist, speccomment, genaxioms,
      paramsig.replvars(Nil),
      Primitive.detunionmap((s: Spec) => s.specparamaxioms, usedspeclist),
      Primitive.detunionmap((s: Spec) => s.specparamdecls, usedspeclist),
      specsig0.replvars(topsig.varlist.map(_.prefixvar).distinct),
      Primitive.detunion(gens, Primitive.detunionmap((s: Spec) => s.specgens, usedspeclist)),
      Primitive.detunion(genaxioms.map(_.theoremseq), Primitive.detunionmap((s: Spec) => s.specaxioms, usedspeclist)),
      Primitive.detunionmap((s: Spec) => s.specdecls, usedspeclist),
      SpecAssertions.labvars_speclist(usedspeclist),
      SpecAssertions.annotations_speclist(usedspeclist))
  }

  /**
   * A generic data specification: the data sorts, variables, size functions and less predicates
   * over the parameter specification and the used specifications; the parameter signature is the
   * parameter specification's signature with the used specifications' parameter signatures.
   */
  def mkgendataspec(specname: String, parameterspec: Spec, usedspeclist: List[Spec], datasortdeflist: List[Datasortdef],
                    varclist: List[(Xov, String)], sizefctclist: List[(Op, String)], lessprdclist: List[(Op, String)],
                    speccomment: String, presignature: Option[PreSignature] = None): Spec = {
    val (msgs, _) = CheckEnrGenDataspec.check_gendataspec(parameterspec, usedspeclist, datasortdeflist, varclist, sizefctclist, lessprdclist, presignature)
    if (msgs.nonEmpty) throw Typeerror(msgs)
    val topsig = CheckEnrGenDataspec.topsignature_dataspec(datasortdeflist, sizefctclist, lessprdclist, varclist)
    // The parameter specification heads this list, so its signature, gens, axioms, declarations,
    // labels and annotations count the same way as a used specification's.
    val specs = parameterspec :: usedspeclist
    val specsig0 = specs.foldLeft(topsig)((s, sp) => sp.specsignature.rawsignature_union(s))
    val gens = data_gens(datasortdeflist)
    val genaxioms = GlobalSig.withCurrentSig(specsig0, () => generate_dataaxioms(datasortdeflist, gens, lessprdclist.map(_._1), specsig0))
    // Unlike the basic case, the parameter signature starts from the whole signature of
    // parameterspec, not from its parameter signature.
    val paramsig = usedspeclist.foldLeft(parameterspec.specsignature)((s, sp) => s.rawsignature_union(sp.specparamsignature))
    // The parameter axioms and declarations are parameterspec's own ones plus the used
    // specifications' parameter ones.
    GendataSpec5(specname, parameterspec, usedspeclist, Primitive.detunion(parameterspec.availablesubmachines, usedspeclist.flatMap(_.availablesubmachines)),
      datasortdeflist, varclist, sizefctclist, lessprdclist, speccomment, genaxioms,
      paramsig.replvars(Nil),
      Primitive.detunion(parameterspec.specaxioms, Primitive.detunionmap((s: Spec) => s.specparamaxioms, usedspeclist)),
      Primitive.detunion(parameterspec.specdecls, Primitive.detunionmap((s: Spec) => s.specparamdecls, usedspeclist)),
      specsig0.replvars(topsig.varlist.map(_.prefixvar).distinct),
      Primitive.detunion(gens, Primitive.detunionmap((s: Spec) => s.specgens, specs)),
      Primitive.detunion(genaxioms.map(_.theoremseq), Primitive.detunionmap((s: Spec) => s.specaxioms, specs)),
      Primitive.detunionmap((s: Spec) => s.specdecls, specs),
      SpecAssertions.labvars_speclist(specs),
      SpecAssertions.annotations_speclist(specs))
  }
}
