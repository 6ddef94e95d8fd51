package kiv.dataasm

import kiv.expr.{Expr, Xov}
import kiv.parser.{Parse, PreASMDeclaration, PreASMDeclsWithAssertions, PreAnyXov, PreAuxiliaryOperation, PreExpr,
  PreFpl, PreInitializationOperation, PreInterfaceOperation, PreRecoveryOperation, PreSysTyOv, PreType, SymbolAndLocation}
import kiv.prog.{AuxiliaryOperation0, Contract0, InitializationOperation, InterfaceOperation0, Opdeclaration0,
  OpdeclsWithAssertions, Proc, ProcType, Procdecl, Prog, RecoveryOperation}
import kiv.signature.GlobalSig
import kiv.spec.{DataASMOption, LabelRangedAssertions0}
import kiv.printer.Prettyprint.xformat
import kiv.util.{Parsererror, Typeerror}

/**
 * The operation declarations of the data ASM asmname (of specification specname) as the parser
 * reads them: its state, thread id, options, whether it is concurrent, the state and interface of
 * its submachines, the procedures of its subspecifications, the invariant names, the state
 * environment for type inference, the label assertions of each group of declarations and the
 * parser; and the checks of the declarations.
 */
class Declarations(val specname: String, val asmname: Symbol, val statevars: List[Xov], val localstatevars: List[Xov],
                   val ghoststatevars: List[Xov], val threadid: Option[Xov], val options: List[DataASMOption],
                   val concurrentp: Boolean, val submachineState: List[Xov], val submachineInterface: List[Proc],
                   val subspecsProcdecls: List[Procdecl], val invariantNames: List[String],
                   val stateenv: Map[Symbol, PreType], val stateSubstlist: List[Map[PreSysTyOv, PreType]],
                   val labassertionslist: List[List[LabelRangedAssertions0]], val parser: Parse) {

  /** Whether ghost-free copies of the declarations are generated: when the ASM has ghost state (besides its thread id). */
  def generateGhostFreeDeclsp: Boolean = ghoststatevars.exists(x => !threadid.contains(x))

  /** The declarations of each group inferred, with the label assertions of the group. */
  def makeOperationDeclarationsWA(predecls: List[PreASMDeclsWithAssertions]): List[OpdeclsWithAssertions] = {
    // all procedures are known before the bodies are inferred, so that operations may call each other
    predecls.flatMap(_.preASMDecls).foreach(operationProc)
    predecls.zipWithIndex.map { case (group, i) =>
      OpdeclsWithAssertions(group.preASMDecls.map(makeOperationDeclaration), labassertionslist.lift(i).getOrElse(Nil))
    }
  }

  /** The procedure of the declaration (see Declarations.operation_proc). */
  private def operationProc(predecl: PreASMDeclaration): Proc = Declarations.operation_proc(parser, predecl.procsym, predecl.fpl)

  /** The declaration inferred in the state environment; its conditions may also use its parameters. */
  private def makeOperationDeclaration(predecl: PreASMDeclaration): Opdeclaration0 = {
    val proc = operationProc(predecl)
    val (prog, fpl, _) = parser.tinfer_procdecl(Some(proc), predecl.procsym, predecl.preprog, predecl.fpl, stateenv, stateSubstlist, Map())
    val paramenv = stateenv ++ fpl.allparams.map(x => (x.xovsym, x.typ.typetopretype))
    def condition(optfma: Option[PreExpr]): Expr =
      optfma.map(parser.infer_state_formula(_, paramenv, stateSubstlist)).getOrElse(GlobalSig.true_op)
    val decltype = predecl.typ match {
      case PreInitializationOperation(_, cond) => InitializationOperation(condition(cond))
      case PreRecoveryOperation(_, cond) => RecoveryOperation(condition(cond))
      case PreAuxiliaryOperation(tokens, invnames) =>
        for (n <- invnames if !invariantNames.contains(n.str))
          throw Typeerror(xformat("Operation ~A establishes the invariant ~A, which does not exist.", predecl.declname.str, n.str), n.loc)
        AuxiliaryOperation0(tokens.exists(_.str == "invariants"), invnames.map(_.str), threadid)
      case PreInterfaceOperation(_) => InterfaceOperation0(threadid)
      case t => throw Parsererror(xformat("Unknown kind of operation ~A.", t), predecl.declname.loc)
    }
    val contract = predecl.contract.map { c =>
      if (c.exceptions.nonEmpty)
        throw Parsererror(xformat("Exceptions in the contract of operation ~A are not supported.", predecl.declname.str), predecl.declname.loc)
      Contract0(condition(Some(c.pre)), condition(Some(c.guar)), c.atomicguards.map(g => condition(Some(g))), condition(Some(c.post)), Nil)
    }
    Opdeclaration0(predecl.declname.str, Procdecl(proc, fpl, prog), decltype, contract, predecl.comment.str)
  }

  /** The operations that run in a thread use the thread id of the ASM. */
  def checkThreadidsDecls(decls: List[Opdeclaration0]): Unit =
    for (decl <- decls; tid <- decl.decltype.threadId if !threadid.contains(tid))
      throw Typeerror(xformat("Operation ~A uses the thread id ~A, but the thread id of ~A is ~A.", decl.declname, tid, asmname,
        threadid.getOrElse("undefined")))

  /** Primed and unprimed variables are used only where the kind of operation allows them. */
  def checkPrePostVariableUsages(decls: List[Opdeclaration0]): Unit =
    for (decl <- decls) {
      val conditions = decl.decltype match {
        case InitializationOperation(cond) => List(cond)
        case RecoveryOperation(cond) => List(cond)
        case _ => Nil
      }
      val contractpres = decl.contract.toList.flatMap(c => c.pre :: c.atomicguards)
      for (fma <- conditions ++ contractpres if !fma.unprimedplfmap)
        throw Typeerror(xformat("The condition ~A of operation ~A is not a predicate logic formula without primed variables.", fma, decl.declname))
      for (c <- decl.contract) {
        if (!c.guar.tl_systemstepp)
          throw Typeerror(xformat("The guarantee ~A of operation ~A is no formula over unprimed and primed variables.", c.guar, decl.declname))
        if (!c.post.assertionp)
          throw Typeerror(xformat("The postcondition ~A of operation ~A is not a predicate logic formula.", c.post, decl.declname))
      }
    }

  /** The declarations don't clash with each other or with the procedures of the submachines and subspecifications. */
  def checkClashesDecls(decls: List[Opdeclaration0]): Unit = {
    val procsyms = decls.map(_.declprocdecl.procsym)
    val others = submachineInterface.map(_.procsym) ++ subspecsProcdecls.map(_.procsym)
    val clashes = procsyms.diff(procsyms.distinct).distinct ++ procsyms.filter(others.contains).distinct
    if (clashes.nonEmpty)
      throw Typeerror(xformat("Procedures ~{~A~^, ~} of ~A are declared more than once.", clashes.map(_.name), asmname))
  }

  /** The actual parameters of the calls in the declarations fit the called procedures. */
  def checkAplsDecls(decls: List[Opdeclaration0]): Unit =
    for (decl <- decls; call <- calls(decl)) {
      val refs = call.apl.avarparams ++ call.apl.aoutparams
      val nonvars = refs.filterNot(_.isInstanceOf[Xov])
      if (nonvars.nonEmpty)
        throw Typeerror(xformat("Operation ~A calls ~A with the reference or output parameters ~{~A~^, ~}, which are no variables.",
          decl.declname, call.proc.procsym, nonvars))
      if (refs.distinct.length != refs.length)
        throw Typeerror(xformat("Operation ~A calls ~A with a variable twice as reference or output parameter.", decl.declname, call.proc.procsym))
      // the state of a submachine is changed by its own operations only
      if (submachineInterface.contains(call.proc)) {
        val passed = call.apl.avalueparams.flatMap(_.free) ++ refs.flatMap(_.free)
        val substate = passed.filter(submachineState.contains).distinct
        if (substate.nonEmpty)
          throw Typeerror(xformat("Operation ~A passes the submachine state ~{~A~^, ~} to ~A.", decl.declname, substate, call.proc.procsym))
      }
    }

  private def calls(decl: Opdeclaration0): List[kiv.prog.Call] = decl.declprocdecl.prog match {
    case p: Prog => p.calls
    case _ => Nil
  }
}

object Declarations {

  /**
   * The procedure of an operation declaration with the formal parameters fpl: the one of its name
   * in the parser signature, else a new deterministic procedure with the types of the formal
   * parameters (installed in the parser signature, so that the operations can call each other).
   */
  def operation_proc(parser: Parse, procsym: SymbolAndLocation, fpl: PreFpl): Proc =
    parser.sig_entries(procsym.sym).collectFirst { case p: Proc => p }.getOrElse {
      def types(params: List[PreExpr]) = params.map {
        case x: PreAnyXov => parser.infer_xov(x).typ
        case e => throw Parsererror(xformat("The parameter ~A of operation ~A is not a variable.", e, procsym.sym.name), e.location)
      }
      val proc = kiv.prog.ProcPdlConstrs.mkcachedproc(procsym.sym,
        ProcType(types(fpl.valueparams), types(fpl.varparams), types(fpl.outparams), GlobalSig.unit_type), true)
      parser.add_parser_entry(proc, true) match {
        case Left(err) => throw Parsererror(err, procsym.loc)
        case Right(_) => proc
      }
    }
}
