package kiv.command

import kiv.latex.Htmllink
import kiv.printer.Prettyprint.xpp
import kiv.spec.Spec
import kiv.util.MoreStringFct.escape_lsgt_really

trait HtmlSpec {
  self: Spec =>

  /**
   * The specification as HTML text, the used specifications aliased_specs shown as the links
   * aliased_links: one USEDSPEC element per used specification (its page as href, its name as
   * text), then the sorts, operations and procedures of its signature (with their types) and its
   * axioms (with their names).
   */
  def html_spec(aliased_specs: List[Spec], aliased_links: List[Htmllink]): String = {
    def esc(str: String): String = escape_lsgt_really(str)
    val sig = specsignature
    aliased_links.map(link => "<USEDSPEC href=\"" + esc(link.htmllinktarget) + "\">" + esc(link.htmllinkname) + "</USEDSPEC>").mkString +
      sig.sortlist.map(sort => "<SORT>" + esc(xpp(sort)) + "</SORT>").mkString +
      sig.opsofsig.map(op => "<OPERATION type=\"" + esc(xpp(op.typ)) + "\">" + esc(xpp(op)) + "</OPERATION>").mkString +
      sig.proclist.map(proc => "<PROCEDURE type=\"" + esc(xpp(proc.proctype)) + "\">" + esc(xpp(proc)) + "</PROCEDURE>").mkString +
      axiomlist.map(ax => "<AXIOM name=\"" + esc(ax.theoremname) + "\">" + esc(xpp(ax.theoremseq)) + "</AXIOM>").mkString
  }
}
