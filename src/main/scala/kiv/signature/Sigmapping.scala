/*
 * Combines, splits and inspects the maps of a mapping, which are kept as five lists by kind.
 * Appending and flattening keep that kind order, with partial operation maps last. Domain and
 * codomain turn the maps into signatures; the codomain gets its operations and procedures by
 * building a current signature of the targets. Identity maps can be added for the unmapped entries
 * of a signature, or dropped using the private identity tests.
 */
package kiv.signature

import kiv.expr._
import kiv.module.Isexpr
import kiv.spec.{Opmap, Procmap, Sortmap, Symmap, Varmap}

/** The maps of a mapping (actualization), split by kind; partial operations come last. */
case class Sigmapping(sigmap_sortmaps: List[Sortmap], sigmap_opmaps: List[Opmap], sigmap_procmaps: List[Procmap],
                      sigmap_varmaps: List[Varmap], sigmap_popmaps: List[Opmap]) {
  /**
   * Concatenates kind by kind, so this mapping's maps stay before those of that. Duplicates are
   * kept.
   */
  def sigmapping_append(that: Sigmapping): Sigmapping =
    Sigmapping(sigmap_sortmaps ::: that.sigmap_sortmaps, sigmap_opmaps ::: that.sigmap_opmaps,
      sigmap_procmaps ::: that.sigmap_procmaps, sigmap_varmaps ::: that.sigmap_varmaps,
      sigmap_popmaps ::: that.sigmap_popmaps)
  /**
   * Same order as sigmapping_to_symmaplist, minus the variable maps.
   */
  def sigmapping_to_symmaplist_novars: List[Symmap] =
    sigmap_sortmaps ::: sigmap_opmaps ::: sigmap_procmaps ::: sigmap_popmaps
  def sigmapping_to_symmaplist: List[Symmap] =
    sigmap_sortmaps ::: sigmap_opmaps ::: sigmap_procmaps ::: sigmap_varmaps ::: sigmap_popmaps

  /** The signature of the mapped entries. */
  def sigmapping_domain: Signature =
    Signature(sigmap_sortmaps.map(_.sort.tyco).distinct, sigmap_opmaps.map(_.op), sigmap_procmaps.map(_.proc),
      sigmap_varmaps.map(_.vari), sigmap_popmaps.map(_.op))

  /** The signature of the targets of the maps. */
  def sigmapping_codomain: Signature = {
    // Procedure targets go into an empty current signature first, then the targets of both
    // operation lists are added. Its totaloplist, proclist and partialoplist become the codomain's
    // lists.
    val csig = Currentsig.cursig_list((om: Opmap, cs: Currentsig) => Currentsig.cursig(om.mapexprorproclist, cs),
      sigmap_opmaps ::: sigmap_popmaps,
      Currentsig.cursig_list((pm: Procmap, cs: Currentsig) => pm.mapproc.cursig(cs),
        sigmap_procmaps, Currentsig.empty_currentsig))
    // Sorts come from the sorts of the target types, not from the current signature, with
    // duplicates dropped.
    val sorts = sigmap_sortmaps.flatMap(_.maptypelist.flatMap(_.sorts_of_type)).distinct
    Signature(sorts, csig.totaloplist, csig.proclist, sigmap_varmaps.flatMap(_.mapvarlist).distinct, csig.partialoplist)
  }

  /**
   * A sort map is the identity only when it maps to exactly its own sort and both its restriction
   * and equality expressions are the true operation.
   */
  private def idsortmapp(sm: Sortmap): Boolean =
    sm.maptypelist == List(sm.sort) && sm.restrexpr == GlobalSig.true_op && sm.eqexpr == GlobalSig.true_op
  /**
   * An operation map is the identity only when its single target is the same operation object
   * (reference equality) instantiated at that operation's own type. Any other shape, such as
   * several targets, is not.
   */
  private def idopmapp(om: Opmap): Boolean = om.mapexprorproclist match {
    case List(Isexpr(InstOp(op, ty))) => (op eq om.op) && (ty == om.op.typ)
    case _ => false
  }

  /** Adds identity maps for the operations and procedures of sig that are not mapped. */
  def sigmapping_add_idrenamed(sig: Signature): Sigmapping = {
    // Unmapped operations get a map to their own instance, with an empty string as the last
    // argument. Operations that are already mapped are found by equality and left unchanged.
    val newops = sig.oplist.filterNot(op => sigmap_opmaps.exists(_.op == op)).map(op => Opmap(op, List(Isexpr(op.toInstOp)), ""))
    val newprocs = sig.proclist.filterNot(p => sigmap_procmaps.exists(_.proc == p)).map(p => Procmap(p, p, ""))
    val newpops = sig.poplist.filterNot(op => sigmap_popmaps.exists(_.op == op)).map(op => Opmap(op, List(Isexpr(op.toInstOp)), ""))
    copy(sigmap_opmaps = sigmap_opmaps ::: newops, sigmap_procmaps = sigmap_procmaps ::: newprocs,
      sigmap_popmaps = sigmap_popmaps ::: newpops)
  }

  /** Drops the maps that map an entry to itself. */
  def sigmapping_remove_if_idrenamed: Sigmapping =
    // A variable map counts as the identity only when its target list is exactly that one
    // variable.
    Sigmapping(sigmap_sortmaps.filterNot(idsortmapp), sigmap_opmaps.filterNot(idopmapp),
      sigmap_procmaps.filterNot(pm => pm.mapproc == pm.proc),
      sigmap_varmaps.filterNot(vm => vm.mapvarlist == List(vm.vari)), sigmap_popmaps.filterNot(idopmapp))
}
