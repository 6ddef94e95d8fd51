/*
 * Defines the shared interface of KIV expressions, programs and program applications, plus the PAp
 * class for applying a PExpr function to PExpr arguments. Kind predicates default to false and
 * component accessors throw a Typeerror naming the runtime class, so each concrete kind overrides
 * only what applies to it. The long list of mixed-in traits supplies the operations over these
 * nodes. terms_of_pexpr picks Expr, Prog or PAp by runtime class and, for a PAp, recurses into the
 * function and then each argument.
 */
package kiv.expr

import kiv.proofreuse.{MakePolymorphicPAp, MakePolymorphicPExpr}
import kiv.spec.{ApplyMappingPAp, ApplyMappingPExpr, ApplyMorphismPAp, ApplyMorphismPExpr}
import kiv.tl.{HasStepsPAp, HasStepsPExpr, SafePAp, SafePExpr, TLFctPAp, TLFctPExpr}
import kiv.tlrule.AtomicCallPExpr
import kiv.dataasm.refinement.{DeterminizePAp, DeterminizePExpr, LinearizePAp, LinearizePExpr}
import kiv.instantiation.{FindInstsBasicPExpr, FindInstsPExpr, FindSubstitutionsPExpr, Unify}
import kiv.latex.{LatexSequentPAp, LatexSequentPExpr}
import kiv.printer.Prepenv
import kiv.rule.{EquationPAp, EquationPExpr}
import kiv.signature.{CurrentsigPAp, CurrentsigPExpr}
import kiv.simplifier.{RewriteFctPExpr, SimplifyAuxPExpr}
import kiv.util.{ContextRewritePAp, ContextRewritePExpr, Typeerror}
import kiv.prog._
import kiv.util._

/**
 * Holds the members shared by expressions and patterns. A kind predicate stays false and a
 * component accessor throws Typeerror until a subclass overrides it, so callers should test the
 * predicate before calling the matching accessor.
 */
trait PExprorPatPExpr extends KivType {
  //everything that is syntactically an expression and also appears in patterns. easiest way to walk through paps as well.

  def typ: Type
  def xovp = false
  def opp = false
  /**
   * The cast to Xov runs only when xovp is true, because && short-circuits. So any class that
   * returns true from xovp must be an Xov, or the cast fails.
   */
  def statxovp = xovp && !this.asInstanceOf[Xov].flexiblep
  /**
   * Uses the same short-circuit guard as statxovp. Exactly one of statxovp and dynxovp is true for
   * a variable, chosen by flexiblep, and both are false for a non-variable.
   */
  def dynxovp = xovp && this.asInstanceOf[Xov].flexiblep
  def numintp = false
  def numstringp = false
  def instopp = false
  def totalopp = false
  def partialopp = false
  def lastp = false
  def lastexcp = false
  def blockedp = false
  /**
   * opsym is read only after opp is true. Without that guard, every non-operator would throw from
   * the default opsym instead of answering false.
   */
  def outfixopp = opp && Outfixsym.outfixsymp(opsym)
  def eqopp = false
  def parasgmvp = false
  def pblockedp = false
  def progmvp = false
  def skipp = false
  def abortp = false
  def iteopp = false
  def modfunopp = false
  /**
   * The error text is the runtime class name plus the member name. For example, an instance whose
   * simpleClassName is "Xov" would throw with the message "Xov.prioint undefined".
   */
  def prioint : Int = throw Typeerror(List(simpleClassName + ".prioint undefined"))
  def opsym : Symbol = throw Typeerror(List(simpleClassName + ".opsym undefined"))
  def numint : BigInt = throw Typeerror(List(simpleClassName + ".numint undefined"))
  def numstring : String = throw Typeerror(List(simpleClassName + ".numstring undefined"))
  def flexiblep : Boolean = throw Typeerror(List(simpleClassName + ".flexiblep undefined"))
  def vari : Xov = throw Typeerror(List(simpleClassName + ".vari undefined"))
  def returnlabel : Option[String] = throw Typeerror(List(simpleClassName + ".returnlabel undefined"))
  def proc : Proc = throw Typeerror(List(simpleClassName + ".proc undefined"))
}

/**
 * Base class of every expression, program and program application. Each mixed-in trait adds one
 * group of operations, and the concrete subclasses override the kind predicates and accessors
 * declared below.
 */
abstract class PExpr extends KivType with PExprorPatPExpr with ExprfunsPExpr with BoundPExpr
with RemnumexprPExpr with ACImatchPExpr with EqualmodACPExpr with EqualmodRenPExpr with VarsPExpr
with CurrentsigPExpr with AllvarsPExpr
with AcmatchPExpr with AsgvPExpr
with TypeSubstPExpr with ApplyMorphismPExpr with ApplyMappingPExpr with PrecalltocallPExpr
with DetermPExpr with LegalpPExpr with FuturevarsPExpr with CallstoChoosePExpr
with DLTLprogpPExpr with ThrowsPExpr
with InstPExpr with SubstReplPExpr with SimplifyAuxPExpr
with SubstTermPExpr with FormulaFctPExpr with FunctPExpr with TLFctPExpr with HasStepsPExpr
with ProgFctPExpr with TestsFctPExpr with FindSubstitutionsPExpr with FindInstsPExpr
with FindInstsBasicPExpr
with CalledprocsPExpr with FreePExprOld with FreePExpr with MakePolymorphicPExpr
with ReadvarsPExpr with extractAnnotationsPExpr with ContextRewritePExpr with EquationPExpr with RewriteFctPExpr with rmghostPExpr with DefOpArgsPExpr with SafePExpr with LatexSequentPExpr with RemoveAnnotationsPExpr
  with VariablesPExpr with EqualmodAssertionsPExpr
  with AtomicCallPExpr with DeterminizePExpr with LinearizePExpr
{

  /**
   * These two methods convert the node to a plain Expr or Prog. PAp refuses both, so a caller must
   * first rule out an application.
   */
  def toExpr : Expr
  def toProg : Prog
  /**
   * progp and exprp decide by runtime class alone. A PAp is neither a Prog nor an Expr, so both
   * are false for it.
   */
  def progp : Boolean = this.isInstanceOf[Prog]
  def exprp : Boolean = this.isInstanceOf[Expr]
  def typ : Type
  def optreturntype : Option[Type]

     def simplebxp : Expr = throw Typeerror(List(simpleClassName + ".simplebxp undefined"))
     def bxp : PExpr = throw Typeerror(List(simpleClassName + ".bxp undefined"))
     // Abstract, so every concrete subclass must say how it gathers variables into the list it is
     // given.
     def allvrs (vars : List[Xov]) : List[Xov]

     // general term,opterm functions for any expression
     def tupp = false
     def papp = false

     def app = false
         //op-term
     def anytupp = false;
     def allp = false
     def exp = false
     def lambdap = false
     def boxp =false
     def diap = false
     def sdiap = false   // strong version of diamond formula
     def typedapp=false
     def rgboxp = false
     def rgdiap = false
     def primep = false
     def dprimep = false
     def alwp = false
     def starp = false
     def evp = false
     def untilp = false
     def unlessp = false
     def sustainsp = false
     def snxp = false
     def wnxp = false
     def tlprefixp = false
     def pallp = false
     def pexp = false

     def numexprp = false;
     def varprogexprp = false;
     def oldxovp=false;

     // Same contract as the accessors above: a subclass without an operator throws Typeerror
     // rather than returning a default.
     def rawop : NumOp = throw Typeerror(List(simpleClassName + ".rawop undefined"))
          //returns the raw op of an app or ap
     def optdomain : Option[Expr] =  throw Typeerror(List(simpleClassName + ".optdomain undefined"))
     def domain : Expr =  throw Typeerror(List(simpleClassName + ".domain undefined"))
     def xovsym : Symbol =  throw Typeerror(List(simpleClassName + ".xovsym undefined"))
     def lambdaexpr : Expr =  throw Typeerror(List(simpleClassName + ".lambdaexpr undefined"))
     def matchflexiblep : Boolean =  throw Typeerror(List(simpleClassName + ".matchflexiblep undefined"))
     def matchrigidp : Boolean =  throw Typeerror(List(simpleClassName + ".matchrigidp undefined"))

     def fct : Expr = throw Typeerror(List(simpleClassName + ".fct undefined"))
     def termlist : List[Expr] = throw Typeerror(List(simpleClassName + ".termlist undefined"))
     def pfct : PExpr = throw Typeerror(List(simpleClassName + ".pfct undefined"))
     def ptermlist : List[PExpr] = throw Typeerror(List(simpleClassName + ".ptermlist undefined"))
     def aptypelist : List[Type] = throw Typeerror(List(simpleClassName + ".aptypelist undefined"))
     def rely : Expr = throw Typeerror(List(simpleClassName + ".rely undefined"))
     def guar : Expr = throw Typeerror(List(simpleClassName + ".guar undefined"))
     def inv : Expr = throw Typeerror(List(simpleClassName + ".inv undefined"))
     def run : Expr = throw Typeerror(List(simpleClassName + ".run undefined"))
     def fma1 : Expr = throw Typeerror(List(simpleClassName + ".fma1 undefined"))
     def fma2 : Expr = throw Typeerror(List(simpleClassName + ".fma2 undefined"))
     def fma : Expr = throw Typeerror(List(simpleClassName + ".fma undefined"))
     def exceptions : List[ExceptionSpecification] = throw Typeerror(List(simpleClassName + ".exceptions undefined"))
     def numexpr : Expr = throw Typeerror(List(simpleClassName + ".numexpr undefined"))
     def vl : List[Xov] = throw Typeerror(List(simpleClassName + ".vl undefined"))
     def prog : PExpr = throw Typeerror(List(simpleClassName + ".prog undefined"))

     def optop: Option[Op] = throw Typeerror(List(simpleClassName + ".optop undefined"))

     def parasgp = false // prog main operator is ||:=
     def compp = false  // prog main op is ;
     def ifp = false
     def itlifp = false
     // True for either kind of conditional, so callers can treat both alike without testing each
     // one.
     def anyifp: Boolean = ifp || itlifp
     def whilep = false
     def itlwhilep = false
     def pstarp = false
     def loopp = false
     def callp = false
     def bcallp = false
     // Combines the two call kinds in the same way that anyifp combines the two conditionals.
     def anycallp = callp || bcallp
     def letp = false
     def itlletp = false
     def choosep = false
     def itlchoosep = false
     // The optional flag is ignored by this default. The answer is false for every argument until
     // a subclass overrides it.
     def forallp(rgf : Option[Boolean]) = false  // of itl forall
     def ilvforallp = false
     def intparp : Boolean = false
     def rparp = false
     def sparp = false
     def aparp = false
     def awaitp = false
     def breakp = false
     def porp : Boolean = false
     def itlporp : Boolean = false
     def atomicp = false
     def exprprogp = false
     def trycatchp = false
     def throwp = false
     def matchprogp = false
     def precallp = false
     def whenp = false
     def labelledprogp = false
     def returnp = false
     def returnasgp = false
     def annotatedp = false
     def labeledp = false
     def returnexpr : Option[PExpr] = throw Typeerror(List(simpleClassName + ".returnexpr undefined"))

     def cxp : Expr = throw Typeerror(List(simpleClassName + ".cxp undefined"))
     def choosevl : List[Xov] = throw Typeerror(List(simpleClassName + ".choosevl undefined"))
     def forallvl : List[Xov] = throw Typeerror(List(simpleClassName + ".forallvl undefined"))
     def lbl1 : Expr =  throw Typeerror(List(simpleClassName + ".lbl1 undefined"))
     def lbl2 : Expr =  throw Typeerror(List(simpleClassName + ".lbl2 undefined"))
     def prog1 : PExpr = throw Typeerror(List(simpleClassName + ".prog1 undefined"))
     def prog2 : PExpr = throw Typeerror(List(simpleClassName + ".prog2 undefined"))

     def optprog2 : Option[PExpr] = throw Typeerror(List(simpleClassName + ".optprog2 undefined"))
     def optProg : Option[PExpr] = throw Typeerror(List(simpleClassName + ".optProg undefined"))
     def apl : Apl = throw Typeerror(List(simpleClassName + ".apl undefined"))
     def vdl : List[Vdecl] = throw Typeerror(List(simpleClassName + ".vdl undefined"))
     def assignlist1 : List[Assign] = throw Typeerror(List(simpleClassName + ".assignlist1 undefined"))

     // program terms to deal with new language features
     def handlers : List[ExceptionHandler] = throw Typeerror(List(simpleClassName + ".handlers undefined"))

     // program terms to deal with pattern matching
     def matchVar : Xov = throw Typeerror(List(simpleClassName + ".matchVar undefinded"))
     def matchCases : List[MatchCase] = throw Typeerror(List(simpleClassName + ".matchCases undefined"))


     // This overload, which takes a flag and a precedence, is separate from the parameterless
     // intparp above. Overriding one leaves the other at its false default.
     def intparp(f : Boolean, p : IntParPrecedence) : Boolean = false

     def movertype : AtomicMoverType = throw Typeerror(List(simpleClassName + ".movertype undefined"))

   // Each match case delegates to the walker for its kind with the same two flags. For PAp(f,
   // List(a, b)), the result is the terms of f, followed by those of a, then b, because the
   // function is placed in front of the arguments before flattening.
   def terms_of_pexpr(elimrulep : Boolean, elimheup : Boolean) : List[Expr] =
     this match {
      case e : Expr => e.terms_of_expr(elimrulep, elimheup)
      case p : Prog => p.terms_of_prog (elimrulep, elimheup)
      // Nested applications are handled by recursion, since each part is itself a PExpr.
      case pa : PAp => Primitive.FlatMap((x : PExpr) => x.terms_of_pexpr(elimrulep, elimheup), pa.pfct :: pa.ptermlist)
   }

   // The terms of the program prg of a temporal program formula.
   def terms_of_tlpexpr(prg : Prog, elimrulep : Boolean, elimheup : Boolean) : List[Expr] = prg.terms_of_prog(elimrulep, elimheup)

}

/*
 * Application of a PExpr function to a list of PExpr arguments.
 */
case class PAp(override val pfct : PExpr, override val ptermlist : List[PExpr]) extends PExpr with RemnumexprPAp with VarsPAp
with CurrentsigPAp with AllvarsPAp 
with TypeSubstPAp with ApplyMorphismPAp with ApplyMappingPAp with PrecalltocallPAp
with DLTLprogpPAp with CallstoChoosePAp with ThrowsPAp with InstPAp
with SubstReplPAp with SubstTermPAp with FunctPAp with TLFctPAp with HasStepsPAp
with ProgFctPAp with FreePApOld with FreePAp with MakePolymorphicPAp
with extractAnnotationsPAp with ContextRewritePAp
with EquationPAp with rmghostPAp
with CalledprocsPAp with DefOpArgsPAp with SafePAp
with RemoveAnnotationsPAp with TestsFctPAp with VariablesPAp
with LatexSequentPAp with EqualmodAssertionsPAp with ReadvarsPAp with DeterminizePAp with LinearizePAp
{

  /**
   * An application has no Expr or Prog form, so both conversions always fail with Typeerror.
   */
  override def toExpr : Expr = throw Typeerror("Cannot convert PAp to Expr")
  override def toProg : Prog = throw Typeerror("Cannot convert PAp to Prog")
  /**
   * The result type is derived from the function alone, as the typ of pfct's typ, without looking
   * at the arguments.
   */
  override def typ = pfct.typ.typ
  /**
   * Collects the optional return type of the function and of every argument, in papexprs order. It
   * then unifies them through Unify.unifyopttypes, passing this application as the context.
   */
  def optreturntype : Option[Type] = Unify.unifyopttypes(papexprs.map(_.optreturntype), this)
  
  /**
   * Lets callers tell an application apart, because both progp and exprp are false for it.
   */
  override def papp = true
  /**
   * rawop is reached only when pfct is an instantiated operator, because of the short-circuit.
   * This avoids the Typeerror that rawop throws for other functions. The result is true only when
   * that operator is a tuple constructor.
   */
  override def anytupp = pfct.instopp && pfct.rawop.tupconstropp

  /**
   * Always lists the function first, followed by the arguments in their given order. optreturntype
   * relies on this list.
   */
  def papexprs = pfct :: ptermlist

  /**
   * Hands printing preparation to the Prepenv, together with the enclosing container and this
   * node's position in it.
   */
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_pap(container, pos, this)

}
