package kiv.parser

import kiv.spec.Spec
import kiv.util.KivType

/**
 * A specification as written: its name, the used specifications, its signature, theorems and
 * declarations with their locations. spec is the specification made from it.
 */
abstract class PreSpec extends KivType with SourceLocation {
  def specname: StringAndLocation
  def specifications: List[SpecAndLocation]
  def optPresignature: Option[PreSignature]
  def axioms: List[PreTheorem]
  def theorems: List[PreTheorem]
  def declarations: List[PreDeclaration]

  var spec: Spec = null

  /** The specification of the given name that the text defines. */
  def tospec(name: String): Spec = spec

  def allPreTheorems: List[PreTheorem] = axioms ++ theorems

  def toplevelExprs: List[PreExpr] = allPreTheorems.flatMap(_.getAllPreExprs) ++ declarations.flatMap(_.getAllPreExprs)

  /** The data sort definitions of a (generic) data specification. */
  private def predatasortdefs: List[PreDatasortdef] = this match {
    case p: PreEnrSpec => p.predatasortdefs
    case _ => Nil
  }

  def toplevelTypeDefs: List[PreSigTyCo] = optPresignature.map(_.tycodeflist).getOrElse(Nil) ++
    predatasortdefs.map(d => PreSigTyCo(d.datatyco.pretycosymloc, d.pretypeargs.length, d.comment))

  /** The constructors, test predicates and selectors of the data sort definitions, typed as the specification made them. */
  private def datasortOpdefs: List[PreSigOp] = {
    val dsdefs = if (spec == null) Nil else spec.datasortdeflist
    predatasortdefs.flatMap(d => dsdefs.find(_.polysort.tyco.sortsym == d.datatyco.pretycosym).toList.flatMap(dsd =>
      d.preconstructordeflist.zip(dsd.constructordeflist).flatMap { case (pcd, cd) =>
        val cons = (pcd.constructorsym, cd.constructorop) match {
          case (sl: SymbolAndLocation, op: kiv.expr.Op) => List(PreSigOp(sl, op.typ, op.typ.typetopretype, pcd.prioint, pcd.comment))
          case _ => Nil
        }
        val prd = pcd.optprd.zip(cd.optconstructorprd).toList.map { case (sl, (op, _)) =>
          PreSigOp(sl, op.typ, op.typ.typetopretype, 1, StringAndLocation("", ZeroLocation)) }
        val sels = pcd.preselectorlist.zip(cd.selectorlist).map { case (ps, s) =>
          PreSigOp(ps.selectorsymloc, s.selectorfct.typ, ps.pretype, ps.prioint, StringAndLocation(ps.comment, ZeroLocation)) }
        cons ++ prd ++ sels
      }))
  }

  def toplevelOpdefs: List[PreSigOp] = optPresignature.map(p => p.opdeflist ++ p.popdeflist).getOrElse(Nil) ++ datasortOpdefs

  private def toplevelVardefs: List[PreSigVar] = optPresignature.map(_.vardeflist).getOrElse(Nil)

  def toplevelDeclaredVariables: List[PreXov] =
    toplevelVardefs.map(v => PreXov(kiv.expr.Xov(v.symloc.sym, v.typ, v.flexiblep), v.symloc.loc))

  def toplevelTypes: List[PreType] =
    optPresignature.toList.flatMap(p => p.opdeflist ++ p.popdeflist).map(_.pretype) ++
      predatasortdefs.flatMap(_.preconstructordeflist.flatMap(_.preselectorlist.map(_.pretype))) ++
      toplevelVardefs.map(_.pretype) ++ toplevelExprs.flatMap(_.getAllPreTypes)

  def toplevelNumerals: List[PreNumint] = toplevelExprs.flatMap(_.getAllPreNumint)

  def toplevelStrings: List[PreNumstring] = toplevelExprs.flatMap(_.getAllPreNumstring)

  /** The label assertions of the specification. */
  def specassertions: List[PreLabAssertion] = Nil

  def theoremNames: List[StringAndLocation] = allPreTheorems map (_.theoremname)

  /** Keywords of the specification text and comments, as the parser kept them. */
  var keywordTokens: List[StringAndLocation] = Nil
  var kivComments: List[StringAndLocation] = Nil

  /** Procedures named in procedure mappings (of refinements). */
  def mappedProcedures: List[SymbolAndLocation] = Nil

  def progTokens: List[StringAndLocation] = toplevelExprs.flatMap(_.progTokens) ++ declarations.flatMap(_.keywordTokens)

  def labelDefs: List[PreLabeled] = (toplevelExprs ++ declarations.map(_.preprog)).flatMap(_.labelTokens)

  def labelRefs: List[PreLabeled] = Nil

  def labelTokens: List[PreLabeled] = labelDefs ++ labelRefs

  def asmNames: List[SymbolAndLocation] = Nil
}
