package kiv.project

/** Ordering of units for presentation. */
object Select {
  /** The specifications (by name) followed by the modules (by name). */
  def sort_units(units: List[Unitname]): List[Unitname] = {
    val (specs, others) = units.partition(_.specnamep)
    specs.sortBy(_.name) ::: others.sortBy(_.name)
  }
}
