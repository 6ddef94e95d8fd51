package kiv.prog

import kiv.expr.{Acmatch, TyCo, TyOv, Type}
import kiv.printer.{Prepenv, Prepobj}
import kiv.util.Primitive._
import kiv.util._
import kiv.expr.TypeSubst._
import kiv.signature.GlobalSig
import kiv.parser.PreProcType

/**
 * Procedure types.
 *
 * @param mvalueparams A list of types, specifying the implicit input parameters value of the
 *                    procedure.
 * @param mvarparams A list of types, specifying the explicit input parameters var of the
 *                    procedure.
 * @param moutparams A list of types, specifying the output parameters out of the procedure.
 * @param resulttype A type, specifying the type of the implicit output parameter result of the
 *                   procedure. It may be unit.
 */
case class ProcType(
  mvalueparams : List[Type],
  mvarparams : List[Type],
  moutparams : List[Type],
  resulttype : Type )
extends KivType
with kiv.latex.LatexSpecificationProcType
with kiv.signature.InstallsigProcType
with kiv.spec.ApplyMappingProcType
with kiv.spec.ApplyMorphismProcType
with kiv.signature.CurrentsigProcType
{
   override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_proctype(container, pos, this)

   def proctypeToPreProctype = PreProcType (mvalueparams.map (_.typetopretype), mvarparams.map (_.typetopretype),
                                            moutparams.map (_.typetopretype), resulttype.typetopretype)

   /**
    * Sorts are listed in the order value, var, out, then result, and duplicates are kept.
    */
   def sorts_of_proctype : List[TyCo] = {
       val valuesorts = Primitive.FlatMap((x:Type)=>x.sorts_of_type, mvalueparams)
       val varsorts = Primitive.FlatMap((x:Type)=>x.sorts_of_type, mvarparams)
       val outsorts = Primitive.FlatMap((x:Type)=>x.sorts_of_type, moutparams)
       val argsorts = valuesorts ::: varsorts ::: outsorts
       // eq compares identity, so the result type is skipped only when it is the very
       // GlobalSig.unit_type instance.
       if (resulttype eq GlobalSig.unit_type) argsorts else argsorts ::: resulttype.sorts_of_type
   }

   /** intuitively speaking, vars_of_proctype is dual to sorts_of_proctype. sorts_of_* method exists for all objects manipulated/constructed in the TIP
    *  vars_of_* method exists only for objects which have free occurences of ordinary logic variables
    */
   lazy val vars_of_proctype : List[TyOv] = {
       val valuevars = mvalueparams.flatMap((x:Type)=>x.vars_of_type)
       val varvars = mvarparams.flatMap((x:Type)=>x.vars_of_type)
       val outvars = moutparams.flatMap((x:Type)=>x.vars_of_type)
       val argsorts = (valuevars ::: varvars ::: outvars).distinct
       val restyp =   if (resulttype eq GlobalSig.unit_type) Nil else resulttype.vars_of_type
       (argsorts ::: restyp).distinct
   }

   /**
    * All four parts are matched as one flat list with the result type last, so a type only moved
    * between the value and var lists still lines up.
    */
   def typematch(other : ProcType) : Option[(List[TyOv], List[Type])] = {
       val params = mvalueparams ::: mvarparams ::: moutparams ::: List(resulttype)
       val otherparams = other.mvalueparams ::: other.mvarparams ::: other.moutparams ::: List(other.resulttype)
       typematch_list(params, otherparams)
   }

   def match_proctype(other : ProcType) : Option[Map[TyOv,Type]] = {
       val params = mvalueparams ::: mvarparams ::: moutparams ::: List(resulttype)
       val otherparams = other.mvalueparams ::: other.mvarparams ::: other.moutparams ::: List(other.resulttype)
       Acmatch.match_typelist(params, otherparams)
   }

   /**
    * Every part is substituted, including a unit result type.
    */
   def typesubst(mapping : Map[TyOv,Type]) =
      ProcType(
         tysubst_typelist(mvalueparams,mapping),
         tysubst_typelist(mvarparams,mapping),
         tysubst_typelist(moutparams,mapping),
         resulttype.typesubst(mapping) )

   /**
    * True if any sort of this type lies in domain. An empty domain always gives false.
    */
   def proctype_any_member(domain : List[TyCo]) : Boolean = !disjoint_eq(domain, sorts_of_proctype)

}
