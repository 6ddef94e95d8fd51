/*
 * Describes a procedure by its symbol, parameter types and a determinism flag, and turns it into
 * first-order functions registered through the GlobalSig cache, one per result.
 */
package kiv.prog

import kiv.expr.{Op, Type}
import kiv.util.KivType
import kiv.printer.{Prepobj, Prepenv}
import kiv.signature.{CurrentsigProc, GlobalSig, OpOrProc}
import kiv.latex.LatexSpecificationProc
import kiv.spec.{ApplyMappingProc, ApplyMorphismProc}



case class Proc(procsym:Symbol, proctype:ProcType, determp:Boolean) extends KivType with OpOrProc
 with LatexSpecificationProc with ApplyMappingProc with ApplyMorphismProc with CurrentsigProc
{
  def resulttype : Type = proctype.resulttype
  def procargtypes : (List[Type],List[Type],List[Type]) = (proctype.mvalueparams,proctype.mvarparams,proctype.moutparams)
  def entrysym : Symbol = procsym
  // one function per result (var/out parameters and a non-unit result type)
  def toFunctions : List[Op] =
  {
    val procname = procsym.name
    val argtys = proctype.mvalueparams ::: proctype.mvarparams
    // Var parameters are both arguments and results, followed by out parameters and a non-unit
    // result type; for example, one var, one out and a unit result give two results.
    val restys = proctype.mvarparams ::: proctype.moutparams :::
            (if (proctype.resulttype == GlobalSig.unit_type) Nil else List(proctype.resulttype))
    if (restys.length==1)
    {
      val op = GlobalSig.add_cached_entry(Op(Symbol("f_"+procname), Type.mkfuntype(argtys, restys.head), 0, None))
      List(op)
    }
    else
    {
      // Several results are numbered, as f0_p and f1_p; with zero results this yields an empty
      // list.
      for((resty,n) <- restys.zipWithIndex)
      yield GlobalSig.add_cached_entry(Op(Symbol("f"+n+"_"+procname), Type.mkfuntype(argtys, resty), 0, None))
    }
  }
  override def prep(container : Any, pos : Int, pe: Prepenv) : Prepobj = pe.prep_proc(container, pos, this)
}
