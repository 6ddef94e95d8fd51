package kiv.parser

/**
 * Mixed into parse trees (and errors) that know where they come from. A parse tree's location is
 * the one set explicitly with pp_mixin, or else the span of the located parts it is built from.
 */
trait SourceLocation {
  var pp_mixin: Location = null

  /** The locations of the parts; parse tree leaves override it with their own location. */
  def locations: List[Location] = this match {
    case p: Product => SourceLocation.locations_of(p.productIterator.toList)
    case _ => Nil
  }

  /**
   * The explicit location, else the span of the locations, else (for objects that list no
   * locations of their own, such as errors) the first location among their parts.
   */
  def location: Option[Location] =
    if (pp_mixin != null) Some(pp_mixin)
    else {
      val locs = SourceLocation.known(locations)
      if (locs.nonEmpty) Some(locs.reduce(_ union _))
      else this match {
        case p: Product => SourceLocation.known(SourceLocation.locations_of(p.productIterator.toList)).headOption
        case _ => None
      }
    }
}

object SourceLocation {
  /** The locations that are known (not null and not ZeroLocation). */
  def known(locs: List[Location]): List[Location] = locs filter (loc => loc != null && loc != ZeroLocation)

  /** The locations found in the given parts, looking into lists, options and tuples. */
  def locations_of(parts: List[Any]): List[Location] = parts flatMap {
    case loc: Location => List(loc)
    case sl: SourceLocation => sl.location.toList
    case l: List[_] => locations_of(l)
    case o: Option[_] => locations_of(o.toList)
    case t: Product if t.productPrefix.startsWith("Tuple") => locations_of(t.productIterator.toList)
    case _ => Nil
  }
}
