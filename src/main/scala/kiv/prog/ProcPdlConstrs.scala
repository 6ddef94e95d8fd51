package kiv.prog

import kiv.expr.{Expr, PExpr, Xov}
import kiv.printer.Prettyprint
import kiv.signature._
import kiv.util.Basicfuns._
import kiv.util.{Parsererror, Typeerror}
import kiv.util.Primitive._

object ProcPdlConstrs {

  /**
   * Checks run in a fixed order and the first failing one throws. Type errors come first, then
   * legality, then global variables, then output assignment.
   */
  def mkprocdecl(proc: Proc, fpl: Fpl, prog: PExpr): Procdecl = {
    val optprogtyp =
      // Without a declared return type the program's own type is used. Otherwise the two types are
      // unified, and a failed unification yields None.
      if (prog.optreturntype.isEmpty) Some (prog.typ) else
      orl({val tysub = prog.typ.unify_type(prog.optreturntype.get)
           Some(prog.typ.tysubst(tysub))},
           None)
    // The message may call optreturntype.get because the undeclared case always yields Some.
    if (optprogtyp.isEmpty)
        throw Typeerror(List(Prettyprint.lformat(
            "Illegal program with resulttype ~%~A~% of program ~A but program type ~%~A~%~\n                       " +
            "of procedure in procedure declaration", prog.typ, proc, prog.optreturntype.get)))
    if (optprogtyp.get != proc.proctype.resulttype)
      throw Typeerror(List(Prettyprint.lformat(
            "resulttype ~%~A~% of program ~A does not match result type ~%~A~%~\n                       " +
            "of procedure in procedure declaration", optprogtyp.get, proc, proc.proctype.resulttype)))
    // Argument types must match in order across the value, var and out lists.
    if (proc.procargtypes != fpl.procargtypes)
      throw Typeerror(List(Prettyprint.lformat(
            "type ~%~A~% of procedure symbol ~A and type ~%~A~%~\n                       " +
            "of procedure declaration are different.", proc.procargtypes, proc, fpl.procargtypes)))
    // A nondeterministic procedure may have a deterministic body, but not the reverse.
    if (proc.determp && !prog.determp)
        throw Typeerror(List(Prettyprint.lformat(
            "procedure symbol ~A is declared deterministic,~%~\n                       " +
            "but program nondeterministic in procedure declaration", proc)))
    if (!fpl.legalp)
        throw Typeerror(List(Prettyprint.lformat(
            "procedure symbol ~A contains duplicated variables (~A)", proc, fpl.allparams)))
    val optmsg = prog.legalp
    if (!optmsg.isEmpty)
      throw Typeerror(List(Prettyprint.lformat(
            "Illegal program of procedure symbol ~A.~%~A", proc, optmsg.get)))
    //Check globality of program and procedure.
    val valuevars = detunionmap_eq((x:Expr)=>x.vars, fpl.fvalueparams)
    val varvars = detunionmap_eq((x:Expr)=>x.vars, fpl.fvarparams)
    val outvars = detunionmap_eq((x:Expr)=>x.vars, fpl.foutparams)
    val globvars = detdifference_eq(prog.vars, valuevars ::: varvars ::: outvars)
    if (!globvars.isEmpty)
      throw Typeerror(Prettyprint.xformat(
            "procedure ~A has global variables ~{~A~^,~}", proc, globvars))
    //Output parameters must be set.
    val funct = prog.functionalp(Some(fpl.fvalueparams ++ fpl.fvarparams))
    val output = fpl.foutparams
    val functp = funct._1.isEmpty && (funct._2.isEmpty || subsetp_eq(output, funct._2.get))
    // Both output checks are skipped for procedures without out parameters.
    if (!funct._1.isEmpty && !output.isEmpty)
      throw Parsererror(Prettyprint.xformat(
            "procedure symbol ~A reads illegal variables ~A", proc, funct._1.get))
    // Reaching here means the first component is empty, so the second is defined and .get cannot
    // fail.
    if (!functp && !output.isEmpty)
      throw Parsererror(Prettyprint.xformat(
            "procedure symbol ~A does not always assign the output parameters ~A",
            proc, detdifference_eq(output, funct._2.get)))
    Procdecl(proc, fpl, prog)
  }

  /**
   * Gets a procedure from the signature. If the signature does not contain exactly one
   * procedure entry of the desired name an error will be thrown.
   * @param sym symbol the name of the procedure
   * @return procedure with the name.
   */
  def mkproc(sym: Symbol) : Proc = {
    // The filter drops entries of the same name that are not procedures.
    val entries = GlobalSig.current_sig_entries(sym)
    val procentries = entries.filter(_.isInstanceOf[Proc])
    procentries.length match {
      case 1 => procentries.head.asInstanceOf[Proc] //if exactly one fun name of desired type found return it
      case 0 => throw Typeerror(List(Prettyprint.lformat("Procedure ~A not declared in the signature", sym)))
      case _ => throw Typeerror(List(Prettyprint.lformat("Procedure ~A overloaded in the signature (should not happen)", sym)))
    }
  }


  /**
   * Creates a procedure and adds it as a cached entry to the global signature.
   * @param procsym the name of the procedure
   * @param proctype the typ of the procedure
   * @param determp  flag if procedure is deterministic
   * @return the created procedure
   */
  def mkcachedproc(procsym : Symbol, proctype : ProcType, determp : Boolean) : Proc =
    GlobalSig.add_cached_entry[Proc](Proc(procsym, proctype, determp))


  def mkfpl(fvalueparams: List[Xov], fvarparams: List[Xov], foutparams: List[Xov]): Fpl = {
    // Duplicates are rejected across all three lists, so a name may not be both a value and an out
    // parameter.
    if (has_duplicates(fvalueparams ::: fvarparams ::: foutparams))
      throw Typeerror(List(Prettyprint.lformat(
            "no duplicates are allowed in formal parameters ~\n                                      " +
            "~A ; ~A ; ~A ", fvalueparams, fvarparams, foutparams)))
    Fpl(fvalueparams, fvarparams, foutparams)
  }

}
