/*
 * Filters a Morphism's symbol renamings by kind; oprenlist keeps extended operation renamings
 * together with plain ones.
 */
package kiv.spec

import kiv.util.ScalaExtensions.ListExtensions

trait MorphismConstrsMorphism {
  self: Morphism =>
  def sortrenlist = symrenlist.filterType[Sortren]

  def oprenlist = symrenlist filter (x => x.oprenp || x.extoprenp)

  def procrenlist = symrenlist.filterType[Procren]

  def varrenlist = symrenlist.filterType[Varren]
}
