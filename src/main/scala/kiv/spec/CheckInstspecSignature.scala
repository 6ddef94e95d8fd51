package kiv.spec

import kiv.expr.{InstOp, Op}
import kiv.module.Isexpr
import kiv.parser.{Location, PreMapping}
import kiv.prog.Proc
import kiv.signature.{DefNewSig, Sigmapping, Sigmorphism, Signature}
import kiv.util.Primitive.{FlatMap2, Map2}

trait CheckInstspecSignature
{ this : Signature =>

 /**
  * Converts a signature to an identity sigmorphism (symbols that occur are mapped to themselves),
  * with the types of the operations and procedures mapped by the given sort maps.
  */
   def signature_to_idsigmorphism_map(sortmaps : List[Sortmap], premapping : Option[PreMapping] = None) : (Sigmorphism, List[(String, Option[Location])]) =
      {
        // Only operation errors stop the result; procedure types are mapped without a check.
        val (op_entries, opsokp) = CheckInstspec.create_op_entries_errmsgs(oplist, sortmaps, Nil, Nil, premapping)
        val proc_entries = proclist map {proc => val newpty = proc.proctype.ap_mapping(sortmaps)
                                     Proc(proc.procsym, newpty, proc.determp)}
        val allokp = opsokp
        if(!allokp.isEmpty) (Sigmorphism(Nil, Nil,Nil, Nil, Nil) ,allokp) else
        { val new_ops = DefNewSig.add_sig_entries(op_entries)
          val new_procs = DefNewSig.add_sig_entries(proc_entries)
          // Variables and partial operations are left empty; partial operations are added by
          // pops_to_idsigmorphism_map.
          val sigmorph_nopops=Sigmorphism(Nil,
                                 Map2((x : Op, y : Op)=>Opren(x,y,""),
                                   oplist, new_ops),
                                 Map2((x : Proc, y : Proc)=>Procren(x, y,""),
                                   proclist, new_procs),
                                 Nil,
                                 Nil)
          (sigmorph_nopops,Nil)}
      }

  /* Generates an identity sigmapping for this signature, where each
   * operation is mapped to the matching operation of asig (if any) and
   * symbols mapped to themselves are left out.
   * Signatures do not contain subsignatures, so for a spec with subspecs
   * all subspecs end up in a single identity mapping. */
  def signature_to_idsigmapping(sortmaps : List[Sortmap], asig : Signature, premapping : Option[PreMapping] = None) : (Sigmapping, List[(String, Option[Location])]) =
   { val(act_instops, opsokp) = CheckInstspec.create_ops_errmsgs(oplist, sortmaps, asig.oplist, premapping)
     val proc_entries = proclist map {proc => val newpty = proc.proctype.ap_mapping(sortmaps)
                                   Proc(proc.procsym, newpty, proc.determp)}
     val allokp = opsokp
     if(!allokp.isEmpty) (Sigmapping(Nil, Nil, Nil, Nil, Nil) ,allokp) else
     { val new_procs = DefNewSig.add_sig_entries(proc_entries)
       val new_opmaps=
         // Operations whose instantiated form is unchanged are dropped, so only real changes
         // become maps.
         FlatMap2((x:Op, y: InstOp)=>if(x.toInstOp==y) Nil else {List(Opmap(x,List(Isexpr(y)),""))},
                  oplist, act_instops)
       val new_procmaps =
         // A procedure is dropped only if add_sig_entries returned the very same object, since eq
         // compares references.
         FlatMap2((x:Proc, y: Proc)=>if(x eq y) Nil else {List(Procmap(x,y,""))},
                  proclist, new_procs)
       (Sigmapping(Nil, new_opmaps, new_procmaps,  Nil, Nil),Nil)}
   }

}
