package kiv.spec

import kiv.signature.Sigmorphism

object CheckRenActspec {
  /** The renamings split by kind (sorts, total operations, procedures, variables, partial operations). */
  def extsymrenlist_to_extsigmorphism(symrenlist: List[Symren]): Sigmorphism = {
    val oprens = symrenlist.filter(r => r.oprenp || r.extoprenp)
    val (poprens, toprens) = oprens.partition(_.op.optdomain.nonEmpty)
    Sigmorphism(symrenlist.filter(_.sortrenp), toprens, symrenlist.filter(_.procrenp),
                symrenlist.filter(r => r.varrenp || r.extvarrenp), poprens)
  }
}
