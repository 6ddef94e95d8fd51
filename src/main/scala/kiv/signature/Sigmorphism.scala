package kiv.signature

import kiv.expr.Op
import kiv.spec.{Sortmap, Symren}

/**
 * The renamings of a morphism, split by kind; partial operations come last. The renamings of
 * operations and variables may be extended ones, which rename to a list of entries.
 */
case class Sigmorphism(sigmorph_sortrens: List[Symren], sigmorph_oprens: List[Symren], sigmorph_procrens: List[Symren],
                       sigmorph_varrens: List[Symren], sigmorph_poprens: List[Symren]) {
  def sigmorphism_append(that: Sigmorphism): Sigmorphism =
    Sigmorphism(sigmorph_sortrens ::: that.sigmorph_sortrens, sigmorph_oprens ::: that.sigmorph_oprens,
      sigmorph_procrens ::: that.sigmorph_procrens, sigmorph_varrens ::: that.sigmorph_varrens,
      sigmorph_poprens ::: that.sigmorph_poprens)
  def sigmorphism_to_symrenlist_novars: List[Symren] =
    sigmorph_sortrens ::: sigmorph_oprens ::: sigmorph_procrens ::: sigmorph_poprens
  def sigmorphism_to_symrenlist: List[Symren] =
    sigmorph_sortrens ::: sigmorph_oprens ::: sigmorph_procrens ::: sigmorph_varrens ::: sigmorph_poprens

  /** The signature of the renamed entries. */
  def sigmorphism_domain: Signature =
    Signature(sigmorph_sortrens.map(_.sort.tyco).distinct, sigmorph_oprens.map(_.op), sigmorph_procrens.map(_.proc),
      sigmorph_varrens.map(_.vari), sigmorph_poprens.map(_.op))

  private def renops(rens: List[Symren]): List[Op] =
    rens.flatMap(r => if (r.oprenp) List(r.renop) else r.renoplist).collect { case op: Op => op }.distinct

  /** The signature of the targets of the renamings (an extended renaming has several). */
  def extsigmorphism_codomain: Signature =
    Signature(sigmorph_sortrens.flatMap(_.rentype.sorts_of_type).distinct, renops(sigmorph_oprens),
      sigmorph_procrens.map(_.renproc).distinct,
      sigmorph_varrens.flatMap(r => if (r.varrenp) List(r.renvar) else r.renvarlist).distinct,
      renops(sigmorph_poprens))

  /** Adds identity renamings for the operations and procedures of sig that are not renamed. */
  def sigmorphism_add_idrenamed(sig: Signature): Sigmorphism = {
    val newops = sig.oplist.filterNot(op => sigmorph_oprens.exists(_.op == op)).map(op => kiv.spec.Opren(op, op, ""))
    val newprocs = sig.proclist.filterNot(p => sigmorph_procrens.exists(_.proc == p)).map(p => kiv.spec.Procren(p, p, ""))
    val newpops = sig.poplist.filterNot(op => sigmorph_poprens.exists(_.op == op)).map(op => kiv.spec.Opren(op, op, ""))
    copy(sigmorph_oprens = sigmorph_oprens ::: newops, sigmorph_procrens = sigmorph_procrens ::: newprocs,
      sigmorph_poprens = sigmorph_poprens ::: newpops)
  }

  /** The renamings of the entries of sig. */
  def sigmorphism_of_domain(sig: Signature): Sigmorphism =
    Sigmorphism(sigmorph_sortrens.filter(r => sig.sortlist.contains(r.sort.tyco)),
      sigmorph_oprens.filter(r => sig.oplist.contains(r.op)), sigmorph_procrens.filter(r => sig.proclist.contains(r.proc)),
      sigmorph_varrens.filter(r => sig.varlist.contains(r.vari)), sigmorph_poprens.filter(r => sig.poplist.contains(r.op)))

  /**
   * Drops the renamings that rename an entry to itself, with a type that the sort maps leave
   * unchanged. A renaming to the same name whose type the sort maps change is kept: it is the
   * entry of the mapped type (an instantiation adds plain identity renamings for the entries that
   * have none, which would not fit the mapped sorts).
   */
  def extsigmorphism_remove_if_idrenamed(sortmaps: List[Sortmap]): Sigmorphism = {
    def idop(r: Symren) = r.oprenp && (r.renop.opsym == r.op.opsym) && r.renop.typ == r.op.typ &&
      List(r.renop.typ) == r.op.typ.ap_mapping(sortmaps)
    Sigmorphism(sigmorph_sortrens.filterNot(r => r.rentype == r.sort),
      sigmorph_oprens.filterNot(idop),
      sigmorph_procrens.filterNot(r => (r.renproc.procsym == r.proc.procsym) && r.renproc.proctype == r.proc.proctype &&
        r.renproc.proctype == r.proc.proctype.ap_mapping(sortmaps)),
      sigmorph_varrens.filterNot(r => r.varrenp && (r.renvar.xovsym == r.vari.xovsym) && r.renvar.typ == r.vari.typ &&
        List(r.renvar.typ) == r.vari.typ.ap_mapping(sortmaps)),
      sigmorph_poprens.filterNot(idop))
  }
}
