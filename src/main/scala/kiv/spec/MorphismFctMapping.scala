package kiv.spec

import kiv.expr.Type

trait MorphismFctMapping {
  self: Mapping =>

  /** the types the sort is mapped to */
  def map_sort_to_sortlist(so: Type): List[Type] = so.ap_hmap(sortmap)
}
