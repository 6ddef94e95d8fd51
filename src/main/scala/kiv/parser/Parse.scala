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
  extends AutomatonParserActions with DataASMParserActions with SigConstrsParserActions with ParseInference
  with ParseSignature {

  /** The name of the specification being parsed (empty where the caller names it later). */
  var current_specname: String = ""

  /** Locations of the signature entries installed while parsing a specification. */
  var savedLocations: List[Location] = Nil

  def saveLocation(loc: Location): Unit = savedLocations = loc :: savedLocations

  /** Runs the grammar on the text for the given goal and returns the parse result. */
  def parse(goal: Int, text: String): Any = {
    lexer = new Lexer(new java.io.StringReader(text), this)
    Grammar.parse_goal(this, goal)
  }

  /**
   * Parses a file of the old format for the goal and returns its text in the current syntax (for
   * file conversion). The grammar reads the old and the current spellings alike (the ASCII
   * spellings of the logical symbols among them), so a text that parses is returned as it is.
   */
  def parseConvert(goal: Int, text: String): String = {
    parse(goal, text)
    text
  }

  /** Parses a whole file (specification, sequents, patterns, module, abbreviations) for the goal. */
  def parse_file(goal: Int, grammar: Grammar): Any = {
    import GeneratedParser.AltGoals._
    goal match {
      case `goal_specification_file` => make_spec(grammar.parse_to_end(grammar.specification()))
      case `goal_prespecification_file` =>
        val prespec = grammar.parse_to_end(grammar.specification())
        make_spec(prespec)
        prespec
      case `goal_sequents_file` =>
        grammar.parse_to_end(grammar.theoremlist()).pretheoremlist collect { case t: PreSeqTheorem => t.theorem }
      case `goal_presequents_file` => grammar.parse_to_end(grammar.theoremlist())
      case `goal_any` => grammar.any()
      case `goal_patterns_file` => PatternEntries(grammar.parse_to_end(grammar.patterns())._2)
      case `goal_prepatterns_file` => grammar.parse_to_end(grammar.patterns())._1
      case `goal_module_file` => grammar.parse_to_end(grammar.module())
      case `goal_parserabbrevs_file` => grammar.parse_to_end(grammar.parserabbrevs())
      case _ => throw Parsererror("Unknown parser goal " + goal)
    }
  }

  /** Makes the parser signature know the symbols of a used specification. */
  def install_usedspec(spec: Spec): Unit = {
    val sig = spec.specsignature
    (sig.sortlist ++ sig.oplist ++ sig.poplist ++ sig.proclist ++ sig.varlist).foreach { entry =>
      val old = Option(parser_sig.get(entry.entrysym)).getOrElse(Nil)
      if (!old.exists(_._1 == entry)) parser_sig.put(entry.entrysym, (entry, false) :: old)
    }
  }

  /** The signature of the declarations of a specification or module (set as its csignature). */
  def make_csignature(presig: PreSignature): Csignature = {
    val tycos = presig.tycodeflist.map(d => kiv.expr.Type.mkrawtyco(d.symloc.sym, d.arity))
    val procs = presig.procdeflist.map(d => create_proc_entry(d).asInstanceOf[Proc])
    val csig = Csignature(tycos.map((_, "")), presig.opdeflist.map(d => (opdeftoop(d), "")), procs.map((_, "")),
      presig.vardeflist.map(d => (vardeftovar(d), "")), presig.popdeflist.map(d => (opdeftoop(d), "")))
    presig.csignature = csig
    csig
  }

  /** The specification of a specification text (without its name, which the caller gives it). */
  def make_spec(prespec: PreSpec): Spec = prespec match {
    case p: PreEnrSpec => make_enrspec(p)
    case p @ (_: PreDataASMSpec | _: PreDataASMRefinementSpec | _: PreDataASMRenamingSpec | _: PreDataASMReductionSpec |
              _: PreReducedDataASMSpec) => p.spec // made while it was parsed
    case p: PreRenamedSpec =>
      val spec = kiv.spec.RenspecConstr.mkrenamedspec(current_specname, p.renspec.spec, p.morphism, "")
      p.spec = spec
      spec
    case p: PreActualizedSpec =>
      val spec = kiv.spec.RenspecConstr.mkactualizedspec(current_specname, p.parameterizedspec.spec, p.actualspecs.map(_.spec), p.morphism, "")
      p.spec = spec
      spec
    case p: PreInstantiatedSpec =>
      def union(specs: List[Spec], keepvars: Boolean): Spec =
        if (specs.length == 1) specs.head else kiv.spec.EnrGenspecConstrs.mk_unionspec("", specs, "", keepvars)
      val params = p.parameterspecs.map(_.spec)
      val actuals = p.actualspecs.map(_.spec)
      // unmapped symbols of the parameter are mapped to themselves, the others renamed to themselves
      val (mapping, errs) = kiv.spec.CheckInstspec.check_mapping_and_extend_domain(p.mapping,
        if (params.isEmpty) p.genspec.spec else union(params, false), p.genspec.spec, union(actuals, true))
      if (errs.nonEmpty) throw kiv.util.Typeerror(errs)
      val spec = kiv.spec.InstspecConstr.mkinstantiatedspec(current_specname, params, p.genspec.spec, actuals, mapping, "")
      p.spec = spec
      spec
  }

  private def make_enrspec(prespec: PreEnrSpec): Spec = {
    val presig = prespec.presignature
    val used = prespec.specifications.map(_.spec)
    val csig = make_csignature(presig)
    val vars = csig.varcommentlist.map(_._1)
    def theorems(l: List[PreTheorem]): List[Theorem] = l collect { case t: PreSeqTheorem => t.theorem }
    val spec = prespec.kind match {
      case "data" =>
        val dsdefs = prespec.predatasortdefs.map(predatasortdef_to_datasortdef)
        kiv.spec.DataspecConstrs.mkbasicdataspec(current_specname, used, dsdefs, vars.map((_, "")), prespec.sizefcts.map(d => (opdeftoop(d), "")),
          prespec.lessprds.map(d => (opdeftoop(d), "")), "", Some(presig))
      case "gendata" =>
        val dsdefs = prespec.predatasortdefs.map(predatasortdef_to_datasortdef)
        kiv.spec.DataspecConstrs.mkgendataspec(current_specname, used.head, used.tail, dsdefs, vars.map((_, "")),
          prespec.sizefcts.map(d => (opdeftoop(d), "")), prespec.lessprds.map(d => (opdeftoop(d), "")), "", Some(presig))
      case "generic" =>
        kiv.spec.EnrGenspecConstrs.mkgenspec(current_specname, used.head, used.tail, csig, prespec.cgens, theorems(prespec.axioms),
          theorems(prespec.theorems), prespec.decllist, "", Nil, Some(presig))
      case "automaton" => prespec.spec // made while it was parsed
      case "enrich" =>
        kiv.spec.EnrGenspecConstrs.mkenrichedspec(current_specname, used, csig, prespec.cgens, theorems(prespec.axioms), theorems(prespec.theorems),
          prespec.decllist, "", Nil, Some(presig))
      case _ =>
        kiv.spec.BasicspecConstr.mkbasicspec(current_specname, csig, prespec.cgens, theorems(prespec.axioms), theorems(prespec.theorems),
          prespec.decllist, "", Nil)
    }
    prespec.spec = spec
    spec
  }

  // ---------------- type inference ----------------

  def inferExprs(env: Environment, substlist: List[Substitution], preexprs: List[PreExpr]): (Environment, List[Substitution], List[PreType]) =
    preexprs.foldLeft((env, substlist, List[PreType]())) { case ((env0, substs0, types), pe) =>
      val (env1, substs1, ty) = inferExpr(env0, substs0, pe)
      (env1, substs1, types :+ ty)
    }

  def inferFormula(env: Environment, substlist: List[Substitution], preexpr: PreExpr): (Environment, List[Substitution]) =
    inferExprOfType(env, substlist, preexpr, GlobalSig.bool_type)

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

  def preLabExprToLabExpr(prelabexpr: PreLabExpr): (List[LabelRange], Expr) =
    (prelabexpr.labels, infer_expr(prelabexpr.preexpr))

  // ---------------- signature installation ----------------

  def install_presignature(presig: PreSignature): (List[String], Csignature) = {
    val (errs, csig) = install_presigdefs(presig.tycodeflist, presig.opdeflist ++ presig.popdeflist, presig.procdeflist, presig.vardeflist)
    // the operations of the pop definitions are the partial ones of the signature
    val popsyms = presig.popdeflist.map(_.symloc.sym).toSet
    val (pops, ops) = csig.opcommentlist.partition(p => popsyms(p._1.opsym))
    val res = (errs, csig.copy(opcommentlist = ops, popcommentlist = pops))
    presig.csignature = res._2
    res
  }

  def installPOpDefs(popdefs: List[PreSigOp]): (List[String], Csignature) = {
    val (errs, csig) = install_presigdefs(Nil, popdefs, Nil, Nil)
    (errs, csig.copy(opcommentlist = Nil, popcommentlist = csig.opcommentlist))
  }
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
  def parse_spec(str: String, specname: String, specs: List[(String, Spec)]): Spec = {
    val p = parser(Nil, GlobalSig.empty_sig, specs)
    p.current_specname = specname
    p.parse(goal_specification_file, str).asInstanceOf[Spec].setSpecname(specname)
  }

  /**
   * Parses a specification text for the language server: returns the located parse tree and a
   * function that gives the specification for its name.
   */
  def parse_prespec(str: String, specs: List[(String, Spec)]): (PreSpec, String => Spec) = {
    val prespec = parser(Nil, GlobalSig.empty_sig, specs).parse(goal_prespecification_file, str).asInstanceOf[PreSpec]
    (prespec, (specname: String) => prespec.tospec(specname).setSpecname(specname))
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
