/*
 * Defines the abstract base of every specification kind: a name, a set of kind predicates and a
 * large set of accessors that subclasses override. Most accessors by default throw a Typeerror
 * built from the runtime class name and the member name, so a request for data a kind does not
 * carry fails at once instead of yielding an empty value. A few members default to Nil or false
 * instead. The parameter and own-signature shortcuts read through specparamsignature and
 * specsignature, so they throw too unless a subclass supplies those. The companion object holds
 * one shared basic specification made of empty parts.
 */
package kiv.spec

import kiv.command.{HtmlSpec, ShowseqSpec}
import kiv.expr._
import kiv.latex.LatexSpecificationSpec
import kiv.lemmabase.{AddLemmaSpec, FindBaseContractsSpec, LemmaVariant}
import kiv.parser.Machine
import kiv.prog._
import kiv.project.SpecsSpec
import kiv.proof.Seq
import kiv.rule.ConstructorCutFctSpec
import kiv.signature.{Csignature, Signature, SignatureFctSpec}
import kiv.util.Typeerror
import kiv.util.{KivType, Primitive, StatisticSpec}
import kiv.dataasm.Reduction

/**
 * The mixed-in traits make their methods callable on every specification. Among the members
 * declared here, only specname, setSpecname, specparamdecls and specdecls have no body, so each
 * concrete subclass must give them.
 */
abstract class Spec extends KivType with SpecFctSpec with CheckEnrGenDataspecSpec with SignatureFctSpec with SpecsFctSpec with ShowseqSpec with SplitspecSpec with ConstructorCutFctSpec with StatisticSpec with SpecsSpec with AddLemmaSpec with HtmlSpec with LatexSpecificationSpec with FindBaseContractsSpec {
   

  /**
   * Always true here, unlike the kind predicates below, which all start at false and are switched
   * on by the matching subclass.
   */
  def specp: Boolean = true;
   // Each parameter shortcut reads one list of specparamsignature, so it throws that member's
   // Typeerror when a subclass leaves the parameter signature undefined.
   def specparamsorts : List[TyCo] = specparamsignature.sortlist
  def specparamconsts : List[Op] = specparamsignature.constlist
  def specparamfcts : List[Op] = specparamsignature.fctlist
  def specparamprds : List[Op] = specparamsignature.prdlist
  def specparamops : List[Op] = specparamsignature.oplist
  def specparamprocs : List[Proc] = specparamsignature.proclist
  def specparamvars : List[Xov] = specparamsignature.varlist
  def specparampops : List[Op] = specparamsignature.poplist
  /**
   * The same shortcuts over the specification's own signature; they depend on specsignature in the
   * same way.
   */
  def specsorts : List[TyCo] = specsignature.sortlist
  def specops : List[Op] = specsignature.oplist
  def specprocs : List[Proc] = specsignature.proclist
  def specvars : List[Xov] = specsignature.varlist
  def specpops : List[Op] = specsignature.poplist

  /**
   * Uses specname, so printing works for every subclass, including ones whose other accessors
   * throw.
   */
  override def toString = "** specification " + specname + " **";
  
  //Predicates, which specification; default return false.
  def genspecp: Boolean = false
  def basicspecp: Boolean = false
  def enrichedspecp: Boolean = false
  def actualizedspecp: Boolean = false
  def renamedspecp: Boolean = false
  def automatonspecp: Boolean = false 
  def automatonproofsp: Boolean = false
  def automatonrefinementp: Boolean = false

  /**
   * True for an enrichment that adds nothing of its own: an empty constructor signature, no
   * generation clauses and no axioms. Because && stops at the first false, csignature, cgenlist
   * and axiomlist are read only when enrichedspecp holds. A basic specification therefore gets
   * false without reaching those default throwing bodies.
   */
  def unionenrspecp: Boolean = enrichedspecp && (csignature == Csignature.empty_csignature) && (cgenlist == Nil) && (axiomlist == Nil);

  def basicdataspecp: Boolean = false
  def gendataspecp: Boolean = false
  def instantiatedspecp: Boolean = false
  def asmspecp: Boolean = false
  def dataasmspecp: Boolean = false
  def reduceddataasmspecp: Boolean = false
  def dataasmreductionspecp: Boolean = false
  def dataasmrefinementspecp: Boolean = false
  def dataasmrenamingspecp: Boolean = false
  def rulespecp : Boolean = false
  def complexspecp : Boolean = false
  def dataasmsubstitutionspecp = false
  def specname: String
  /**
   * Returns a Spec, so callers should use the returned value; the base class does not say whether
   * it is this object or another.
   */
  def setSpecname(name: String) : Spec

  //the submachines that can be seen directly, not the transitively seen ones.
  def availablesubmachines_direct: List[Machine] = Nil

  /**
   * Joins the direct submachines with everything each of them sees, recursing through
   * Machine.availablesubmachines. The final distinct removes repeats. For example, if A and B are
   * direct and both see C, the result holds A, B and C once each.
   */
  def availablesubmachines : List[Machine] = Primitive.detunion(availablesubmachines_direct, availablesubmachines_direct.flatMap(x => x.availablesubmachines)).distinct

  /**
   * Default bodies like these throw a Typeerror whose message is the class name plus the member.
   * For example, a subclass named X yields "X.exportspec undefined". Only kinds that override a
   * member can answer it.
   */
  def exportspec: DataASMSpec7 = throw Typeerror(List(simpleClassName + ".exportspec undefined"))
  def importspec: DataASMSpec7 = throw Typeerror(List(simpleClassName + ".importspec undefined"))
  def abstraction: Expr = throw Typeerror(List(simpleClassName + ".abstraction undefined"))

  /**
   * Generation clauses and free axioms. Only the overriding kinds answer these; the rest throw.
   */
  def cgenlist: List[Cgen] = throw Typeerror(List(simpleClassName + ".cgenlist undefined"))
  def freeaxiomlist: List[Theorem] = throw Typeerror(List(simpleClassName + ".freeaxiomlist undefined"))
  
  def renspec: Spec = throw Typeerror(List(simpleClassName + ".renspec undefined"))
  def morphism: Morphism = throw Typeerror(List(simpleClassName + ".morphism undefined")) 
  def parameterspec: Spec = throw Typeerror(List(simpleClassName + ".parameterspec undefined"))
  def usedspeclist: List[Spec] = throw Typeerror(List(simpleClassName + ".usedspeclist undefined"))
  def extintusedspeclist: List[(Spec, Boolean)] = throw Typeerror(List(simpleClassName + ".extintusedspeclist undefined"))
  def extusedspeclist: List[Spec] = throw Typeerror(List(simpleClassName + ".extusedspeclist undefined"))
  def intusedspeclist: List[Spec] = throw Typeerror(List(simpleClassName + ".intusedspeclist undefined"))
  /**
   * Unlike its neighbours, this member defaults to Nil, so any specification can be asked without
   * catching a Typeerror.
   */
  def datasortdeflist: List[Datasortdef] = Nil;
  def sizefctcommentlist: List[(Op, String)] = throw Typeerror(List(simpleClassName + ".sizefctcommentlist undefined"))
  def lessprdcommentlist: List[(Op, String)] = throw Typeerror(List(simpleClassName + ".lessprdcommentlist undefined"))
  
  /**
   * Axioms, theorems and their generated, contract and derived variants. Each throws unless the
   * concrete kind supplies it.
   */
  def axiomlist: List[Theorem] = throw Typeerror(List(simpleClassName + ".axiomlist undefined"))
  def theoremlist: List[Theorem] = throw Typeerror(List(simpleClassName + ".theoremlist undefined"))
  def genaxiomlist: List[Theorem] = throw Typeerror(List(simpleClassName + ".genaxiomlist undefined"))
  def gentheoremlist: List[Theorem] = throw Typeerror(List(simpleClassName + ".gentheoremlist undefined"))
  def lemmavariantlist : List[LemmaVariant] = throw Typeerror(List(simpleClassName + ".lemmavariantlist undefined"))
  def contracttheoremlist : List[ContractTheorem]  = throw Typeerror(List(simpleClassName + ".contracttheoremlist undefined"))
  def derivedtheoremlist : List[DerivedTheorem] = throw Typeerror(List(simpleClassName + ".derivedtheoremlist undefined"))
  /**
   * Members for parameterized and actualized specifications, together with the mapping between
   * them.
   */
  def parameterspeclist: List[Spec] = throw Typeerror(List(simpleClassName + ".parameterspeclist undefined"))
  def parameterizedspec: Spec = throw Typeerror(List(simpleClassName + ".parameterizedspec undefined"))
  def actualspeclist: List[Spec] = throw Typeerror(List(simpleClassName + ".actualspeclist undefined"))
  def mapping: Mapping = throw Typeerror(List(simpleClassName + ".mapping undefined"))
  
  /**
   * Proof-obligation lists for definitions. They are undefined here and throw for kinds that do
   * not produce them.
   */
  def termination_conditions: List[Theorem] = throw Typeerror(List(simpleClassName + ".termination_conditions undefined"))
  def existence_conditions: List[Theorem] = throw Typeerror(List(simpleClassName + ".existence_conditions undefined"))
  def congruence_conditions: List[Theorem] = throw Typeerror(List(simpleClassName + ".congruence_conditions undefined"))
  def uniform_conditions: List[Theorem] = throw Typeerror(List(simpleClassName + ".uniform_conditions undefined"))
  def decl_conditions: List[Theorem] = throw Typeerror(List(simpleClassName + ".decl_conditions undefined"))
  def noethpred_conditions: List[Theorem] = throw Typeerror(List(simpleClassName + ".noethpred_conditions undefined"))

  /**
   * ASM members: the step procedure, the constructor signature, inputs, state variables and the
   * initial and final predicates.
   */
  def asmproc: Proc = throw Typeerror(List(simpleClassName + ".asmproc undefined"))
  def csignature: Csignature = throw Typeerror(List(simpleClassName + ".csignature undefined"))
  def inputvarlist: List[Xov] = throw Typeerror(List(simpleClassName + ".inputvarlist undefined"))
  def state: List[Xov] = throw Typeerror(List(simpleClassName + ".state undefined"))
  def initpred: Expr = throw Typeerror(List(simpleClassName + ".initpred undefined"))
  def finalpred: Expr = throw Typeerror(List(simpleClassName + ".finalpred undefined"))
  def asmruleproc: Proc = throw Typeerror(List(simpleClassName + ".asmruleproc undefined"))

  /**
   * Raw and processed declarations and labelled assertions. All throw here.
   */
  def rawdecllist: List[Anydeclaration] = throw Typeerror(List(simpleClassName + ".rawdecllist undefined"))
  def decllist: List[Anydeclaration] = throw Typeerror(List(simpleClassName + ".decllist undefined"))
  def labassertions: List[LabelRangedAssertions0] = throw Typeerror(List(simpleClassName + ".labassertions undefined"))

  def specparamaxioms: List[Seq] = throw Typeerror(List(simpleClassName + ".specparamaxioms undefined"))
  /**
   * No default body, so every concrete specification must give its parameter declarations, even if
   * the list is empty.
   */
  def specparamdecls: List[Anydeclaration]

  def speclist: List[Spec] = throw Typeerror(List(simpleClassName + ".speclist undefined"))
  def ruleopcommentlist: List[(Op, String)] = throw Typeerror(List(simpleClassName + ".ruleopcommentlist undefined"))
  def varcommentlist: List[(Xov, String)] = throw Typeerror(List(simpleClassName + ".varcommentlist undefined"))
  def rulelist: List[Theorem] = throw Typeerror(List(simpleClassName + ".rulelist undefined"))
  def speccomment: String  = throw Typeerror(List(simpleClassName + ".speccomment undefined"))
  def specparamsignature: Signature =  throw Typeerror(List(simpleClassName + ".specparamsignature undefined"))
  def all_paramaxioms_rulespec: List[Seq] = throw Typeerror(List(simpleClassName + ".all_paramaxioms_rulespec undefined"))
  def all_paramdecls_rulespec: List[Anydeclaration] = throw Typeerror(List(simpleClassName + ".all_paramdecls_rulespec undefined"))
  def specsignature: Signature =  throw Typeerror(List(simpleClassName + ".specsignature undefined"))
  def specgens: List[Gen] = throw Typeerror(List(simpleClassName + ".specgens undefined"))
  def specaxioms: List[Seq] = throw Typeerror(List(simpleClassName + ".specaxioms undefined"))
  /**
   * No default body either; every concrete specification must list its own declarations.
   */
  def specdecls: List[Anydeclaration] 

  def speclabels : List[LabelVars1]  = throw Typeerror(List(simpleClassName + ".speclabels undefined"))
  def annotations : List[LabelAssertions2]  = throw Typeerror(List(simpleClassName + ".annotations undefined"))

  def obligations: List[Theorem] = throw Typeerror(List(simpleClassName + ".obligations undefined"))

  /**
   * Defaults to Nil, so callers that gather reductions can ask any specification without guarding
   * against a Typeerror.
   */
  def aggregatedASMReductions : List[Reduction] = Nil
}

object Spec{
   /**
    * Built once when the object is first used, from an empty name, an empty constructor signature,
    * empty lists and an empty comment. The same value is shared by every caller.
    */
   val null_spec = BasicspecConstr.mkbasicspec("", Csignature.empty_csignature, Nil, Nil, Nil, Nil, "", Nil)
}
