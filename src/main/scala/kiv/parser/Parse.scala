package kiv.parser

import kiv.automaton.AutomatonParserActions
import kiv.dataasm.DataASMParserActions
import kiv.expr.{Expr, NumOp, TyCo, Type, Xov}
import kiv.heuristic.PatternEntries
import kiv.module.Module
import kiv.mvmatch.{PatExpr, PatProg, PatSeq}
import kiv.prog.{Fpl, Proc, Prog}
import kiv.proof.Seq
import kiv.signature.{Csignature, Currentsig, GlobalSig, Parsersig, SigConstrsParserActions, Sigentry}
import kiv.spec.{Datasortdef, LabelRange, Spec, Theorem}
import kiv.util.{KivType, Parsererror}

/**
 * The parser. It reads the tokens of its lexer against the parser signature parsersig (the
 * symbols of the current signature plus the declared variables defvars) and builds located parse
 * trees, from which type inference makes expressions, programs, sequents and specifications.
 * specmap gives the specifications a specification text may use by name. optfilename and
 * optinfo name the file and text being parsed, for error messages.
 */
class Parse(var lexer: Lexer, val defvars: List[Xov], val specmap: Map[String, Spec], var parser_sig: Parsersig,
            val optfilename: Option[String] = None, val optinfo: Option[String] = None)
  extends AutomatonParserActions with DataASMParserActions with SigConstrsParserActions {

  /** Types of the variables of an expression during type inference. */
  type Environment = Map[Symbol, PreType]
  /** A substitution for the system type variables introduced during type inference. */
  type Substitution = Map[PreSysTyOv, PreType]

  /** Locations of the signature entries installed while parsing a specification. */
  var savedLocations: List[Location] = Nil

  def saveLocation(loc: Location): Unit = savedLocations = loc :: savedLocations

  /** Runs the grammar on the text for the given goal and returns the parse result. */
  def parse(goal: Int, text: String): Any = {
    lexer = new Lexer(new java.io.StringReader(text), this)
    Grammar.parse_goal(this, goal)
  }

  /** Parses a file of the old format for the goal and returns its text in the current syntax (for file conversion). */
  def parseConvert(goal: Int, text: String): String = ???

  /**
   * Makes the pattern (PatExpr, PatProg or PatSeq) of a parse tree of a pattern text: meta
   * variables become the meta variables of the signature, everything else is type checked as in
   * expressions.
   */
  def pre_to_pattern(pre: KivType): Any = ???

  /** Parses a whole file (specification, sequents, patterns, module, abbreviations) for the goal. */
  def parse_file(goal: Int, grammar: Grammar): Any = ???

  // ---------------- type inference ----------------

  def infer_seq(preseq: PreSeq): Seq = ???

  def inferExpr(env: Environment, substlist: List[Substitution], preexpr: PreExpr): (Environment, List[Substitution], PreType) =
    ???

  def inferExprs(env: Environment, substlist: List[Substitution], preexprs: List[PreExpr]): (Environment, List[Substitution], List[PreType]) =
    preexprs.foldLeft((env, substlist, List[PreType]())) { case ((env0, substs0, types), pe) =>
      val (env1, substs1, ty) = inferExpr(env0, substs0, pe)
      (env1, substs1, types :+ ty)
    }

  def inferExprOfType(env: Environment, substlist: List[Substitution], preexpr: PreExpr, typ: Type): (Environment, List[Substitution]) =
    ???

  def inferFormula(env: Environment, substlist: List[Substitution], preexpr: PreExpr): (Environment, List[Substitution]) =
    inferExprOfType(env, substlist, preexpr, GlobalSig.bool_type)

  def makeExpr(env: Environment, substlist: List[Substitution])(preexpr: PreExpr): Expr =
    ???

  def makeExpr(env: Environment, substlist: List[Substitution], preexpr: PreExpr): Expr = makeExpr(env, substlist)(preexpr)

  def infer_formula(preexpr: PreExpr): Expr = {
    val (env, substlist) = inferFormula(Map(), List(Map()), preexpr)
    makeExpr(env, substlist)(preexpr)
  }

  def infer_expr(preexpr: PreExpr): Expr = {
    val (env, substlist, _) = inferExpr(Map(), List(Map()), preexpr)
    makeExpr(env, substlist)(preexpr)
  }

  def infer_xov(prexov: PreAnyXov): Xov = prexov match {
    case PreXov(xov, _) => xov
    case _ => infer_expr(prexov) match {
      case xov: Xov => xov
      case e => throw Parsererror(kiv.printer.Prettyprint.xformat("~A is not a variable.", e), prexov.location)
    }
  }

  def infer_anyop(preop: PreOp): NumOp = infer_expr(preop) match {
    case kiv.expr.InstOp(op, _) => op
    case _ => throw Parsererror("Operation expected.", preop.location)
  }

  def tinfer_procdecl(optproc: Option[Proc], procsymloc: SymbolAndLocation, preprog: PrePExpr, prefpl: PreFpl,
                      env: Environment, substlist: List[Substitution], procmap: Map[Symbol, Fpl]): (Prog, Fpl, Environment) =
    ???

  def preLabExprToLabExpr(prelabexpr: PreLabExpr): (List[LabelRange], Expr) =
    (prelabexpr.labels, infer_expr(prelabexpr.preexpr))

  def pretypetotype(pretype: PreType): Type = ???

  // ---------------- signature installation ----------------

  def mkparsedxov(sym: Symbol): Xov = ???

  def mkparsedproc(sym: Symbol, optloc: Option[Location]): Proc = ???

  def vardeftovar(vardef: PreSigVar): Xov = ???

  def add_parser_entry(entry: Sigentry, top: Boolean): Either[String, Proc] = ???

  def create_proc_entry(procdef: PreSigProc): Sigentry = ???

  def install_presorts(tycodefs: List[PreSigTyCo]): (List[String], List[TyCo]) = ???

  def install_presigdefs(tycodefs: List[PreSigTyCo], opdefs: List[PreSigOp], procdefs: List[PreSigProc],
                         vardefs: List[PreSigVar]): (List[String], Csignature) =
    ???

  def install_presignature(presig: PreSignature): (List[String], Csignature) = {
    val res = install_presigdefs(presig.tycodeflist, presig.opdeflist ++ presig.popdeflist, presig.procdeflist, presig.vardeflist)
    presig.csignature = res._2
    res
  }

  def install_datasortdefs(datasortdefs: List[PreDatasortdef]): Unit = ???

  def allpredatatycodef_topdefs(datasortdef: PreDatasortdef): List[PreSigOp] = ???

  def allpredatasortdef_popdefs(datasortdef: PreDatasortdef, rigvars: List[Xov]): (List[PreSigOp], List[PreSigOp]) =
    ???

  def installPOpDefs(popdefs: List[PreSigOp]): (List[String], Csignature) = install_presigdefs(Nil, popdefs, Nil, Nil)

  def predatasortdef_to_datasortdef(datasortdef: PreDatasortdef): Datasortdef = ???

  def install_premorphism(premorphism: PreMorphism): Unit = ???
}

object Parse {
  import GeneratedParser.AltGoals._

  /** The abbreviations the parser expands: a symbol stands for one of the expressions. */
  private var parser_abbreviations: List[(Symbol, List[Expr])] = Nil

  def set_parser_abbreviations(abbs: List[(Symbol, List[Expr])]): Unit = parser_abbreviations = abbs

  def get_parser_abbreviations(): List[(Symbol, List[Expr])] = parser_abbreviations

  /** The text and file name of the file being parsed, for error messages. */
  private var parserinfo: (String, String) = ("", "")

  def set_parserinfo(text: String, filename: String): Unit = parserinfo = (text, filename)

  def get_parserinfo: (String, String) = parserinfo

  private def parser(defvars: List[Xov], sig: Currentsig, specs: List[(String, Spec)] = Nil): Parse =
    new Parse(null, defvars, specs.toMap, sig.toParsersig(defvars), Some(parserinfo._2), Some(parserinfo._1))

  private def current_parser(defvars: List[Xov] = Nil): Parse = parser(defvars, GlobalSig.readcurrentsig)

  /** Parses a pattern expression (with meta variables) over the current signature. */
  def parse_patexpr(str: String): PatExpr = current_parser().parse(goal_patexpr, str).asInstanceOf[PatExpr]

  def parse_patprog(str: String): PatProg = current_parser().parse(goal_patprog, str).asInstanceOf[PatProg]

  def parse_patseq(str: String): PatSeq = current_parser().parse(goal_patseq, str).asInstanceOf[PatSeq]

  def parse_expr(str: String, defvars: List[Xov], sig: Currentsig): Expr =
    parser(defvars, sig).parse(goal_expr, str).asInstanceOf[Expr]

  def parse_seq(str: String, defvars: List[Xov], sig: Currentsig): Seq =
    parser(defvars, sig).parse(goal_seq, str).asInstanceOf[Seq]

  /** Parses any of expressions, sequents, programs or lists of them (as in an expressions file). */
  def parse_any(str: String, defvars: List[Xov], sig: Currentsig): Any = parser(defvars, sig).parse(goal_any, str)

  /** Parses a specification text whose used specifications are among specs. */
  def parse_spec(str: String, specname: String, specs: List[(String, Spec)]): Spec =
    parser(Nil, GlobalSig.empty_sig, specs).parse(goal_specification_file, str).asInstanceOf[Spec]

  /**
   * Parses a specification text for the language server: returns the located parse tree and a
   * function that gives the specification for its name.
   */
  def parse_prespec(str: String, specs: List[(String, Spec)]): (PreSpec, String => Spec) = {
    val prespec = parser(Nil, GlobalSig.empty_sig, specs).parse(goal_prespecification_file, str).asInstanceOf[PreSpec]
    (prespec, (specname: String) => prespec.tospec(specname))
  }

  def parse_theoremlist(str: String, sig: Currentsig, specs: List[(String, Spec)]): List[Theorem] =
    parser(Nil, sig, specs).parse(goal_sequents_file, str).asInstanceOf[List[Theorem]]

  def parse_pretheoremlist(str: String, sig: Currentsig, specs: List[(String, Spec)]): PreTheoremList =
    parser(Nil, sig, specs).parse(goal_presequents_file, str).asInstanceOf[PreTheoremList]

  def parse_patterns(str: String, sig: Currentsig): PatternEntries =
    parser(Nil, sig).parse(goal_patterns_file, str).asInstanceOf[PatternEntries]

  def parse_prepatterns(str: String, sig: Currentsig): PrePatternList =
    parser(Nil, sig).parse(goal_prepatterns_file, str).asInstanceOf[PrePatternList]

  def parse_module(str: String, specs: List[(String, Spec)]): Module =
    parser(Nil, GlobalSig.empty_sig, specs).parse(goal_module_file, str).asInstanceOf[Module]

  def parse_parserabbrevs(str: String, sig: Currentsig): List[(Symbol, Expr)] =
    parser(Nil, sig).parse(goal_parserabbrevs_file, str).asInstanceOf[List[(Symbol, Expr)]]
}
