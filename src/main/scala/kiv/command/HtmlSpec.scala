package kiv.command

import kiv.latex.Htmllink
import kiv.spec.Spec

trait HtmlSpec {
  self: Spec =>

  /** The specification as HTML text, the used specifications aliased_specs shown as the links aliased_links. */
  def html_spec(aliased_specs: List[Spec], aliased_links: List[Htmllink]): String = ???
}
