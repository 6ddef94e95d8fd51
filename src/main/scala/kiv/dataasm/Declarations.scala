package kiv.dataasm

import kiv.expr.Xov
import kiv.parser.{Parse, PreASMDeclsWithAssertions, PreSysTyOv, PreType}
import kiv.prog.{Opdeclaration0, OpdeclsWithAssertions, Proc, Procdecl}
import kiv.spec.{DataASMOption, LabelRangedAssertions0}
import kiv.printer.Prettyprint.xformat
import kiv.util.Typeerror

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

  /** Whether ghost-free copies of the declarations are generated: when the ASM has ghost state. */
  def generateGhostFreeDeclsp: Boolean = ghoststatevars.nonEmpty

  /** The declarations of each group inferred, with the label assertions of the group. */
  def makeOperationDeclarationsWA(predecls: List[PreASMDeclsWithAssertions]): List[OpdeclsWithAssertions] = ???

  /** The operations that run in a thread use the thread id of the ASM. */
  def checkThreadidsDecls(decls: List[Opdeclaration0]): Unit =
    for (decl <- decls; tid <- decl.decltype.threadId if !threadid.contains(tid))
      throw Typeerror(xformat("Operation ~A uses the thread id ~A, but the thread id of ~A is ~A.", decl.declname, tid, asmname,
        threadid.getOrElse("undefined")))

  /** Primed and unprimed variables are used only where the kind of operation allows them. */
  def checkPrePostVariableUsages(decls: List[Opdeclaration0]): Unit = ???

  /** The declarations don't clash with each other or with the procedures of the submachines and subspecifications. */
  def checkClashesDecls(decls: List[Opdeclaration0]): Unit = {
    val procsyms = decls.map(_.declprocdecl.procsym)
    val others = submachineInterface.map(_.procsym) ++ subspecsProcdecls.map(_.procsym)
    val clashes = procsyms.diff(procsyms.distinct).distinct ++ procsyms.filter(others.contains).distinct
    if (clashes.nonEmpty)
      throw Typeerror(xformat("Procedures ~{~A~^, ~} of ~A are declared more than once.", clashes.map(_.name), asmname))
  }

  /** The actual parameters of the calls in the declarations fit the called procedures. */
  def checkAplsDecls(decls: List[Opdeclaration0]): Unit = ???
}
