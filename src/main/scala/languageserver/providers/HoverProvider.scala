/*
 * Builds the markdown text of a hover for a KIV document. getHoverContent builds the document's
 * tokens, finds the token at the position and joins two parts. hoverLines names the token's kind,
 * its name and its printed type, and adds the kept comment for definitions. definingSpecLine asks
 * the workspace project which specification defines a used operation, sort or procedure. Names
 * pass through code, and types through printed, which falls back to the plain string when the
 * pretty printer throws.
 */
package languageserver.providers

import kiv.expr.TyCo
import kiv.parser.{PreXov, PrePolyXov, StringAndLocation}
import kiv.printer.Prettyprint
import kiv.signature.Sigentry
import languageserver.documents.KIVDocument
import languageserver.parser._
import languageserver.project.KIVWorkspace
import org.eclipse.lsp4j.{MarkupContent, MarkupKind, Position}

import scala.util.Try

object HoverProvider {
  /** The content of a hover where there is nothing to show. */
  def noHoverContent: MarkupContent = new MarkupContent(MarkupKind.PLAINTEXT, "")

  /**
   * Joins with a blank line so that markdown shows each entry as its own paragraph.
   */
  def markdown(lines: List[String]): MarkupContent = new MarkupContent(MarkupKind.MARKDOWN, lines.mkString("\n\n"))

  /** The printed form of an object of the prover, or its plain form if it can't be printed. */
  def printed(obj: Any): String = Try(Prettyprint.xpp(obj)).getOrElse(String.valueOf(obj)).trim

  /**
   * Wraps text as inline code, turning each backtick into a quote so that it cannot end the span
   * early; a`b gives `a'b`.
   */
  def code(s: String): String = "`" + s.replace("`", "'") + "`"
}

/** A capability giving the kind, type and origin of the symbol at a position. */
trait HoverProvider { self: KIVDocument =>
  import HoverProvider._

  def getHoverContent(position: Position): MarkupContent = {
    // Builds the tokens first, since the lookup below searches among them.
    buildKIVTokens()
    findEntryAtPosition(position) match {
      case None => noHoverContent
      // A token with no defining specification gets only its own lines, because the empty Option
      // adds nothing.
      case Some(token) => markdown(hoverLines(token) ++ definingSpecLine(token).toList)
    }
  }

  private def commentLine(comment: StringAndLocation): List[String] =
    if (comment == null || comment.str.trim.isEmpty) Nil else List(comment.str.trim)

  private def hoverLines(token: KIVToken): List[String] = token match {
    case VariableToken(_, prexov) =>
      // The pattern binds only the fields, so the token is cast back to read its declared flag.
      val decl = if (token.asInstanceOf[VariableToken].declared) "variable" else "undeclared variable"
      val typ = prexov match {
        case PreXov(xov, _) => " : " + printed(xov.typ) + (if (xov.flexiblep) " (flexible)" else "")
        case PrePolyXov(_, pretype, _) => " : " + printed(pretype)
        case _ => ""
      }
      List("**" + decl + "** " + code(prexov.xovsym.name + typ))
    case OperationToken(_, preop) =>
      val typ = if (preop.op != null) " : " + printed(preop.op.typ) else ""
      List("**operation** " + code(preop.opsym.name + typ))
    case OperationDefinitionToken(opdef) =>
      List("**operation definition** " + code(opdef.symloc.sym.name + " : " + printed(opdef.typ))) ++ commentLine(opdef.comment)
    case SortToken(_, tyco) => List("**sort** " + code(tyco.pretycosym.name))
    case SortDefinitionToken(tycodef) => List("**sort definition** " + code(tycodef.symloc.sym.name)) ++ commentLine(tycodef.comment)
    case ProcedureToken(_, preproc) =>
      List("**procedure** " + code(preproc.proc.procsym.name + " : " + printed(preproc.proc.proctype)))
    case ProcedureDefinitionToken(procdef) =>
      List("**procedure definition** " + code(procdef.symloc.sym.name)) ++ commentLine(procdef.comment)
    case SpecificationNameToken(_, strloc) =>
      // The library part is left out if the project lookup throws or if the lookup finds no
      // library.
      val lib = Try(KIVWorkspace.getProject(projectUri).getLibraryNameForSpec(strloc.str)).toOption.flatten
      List("**specification** " + code(strloc.str) + lib.map(l => " (library " + code(l) + ")").getOrElse(""))
    case MachineNameToken(_, symloc) => List("**machine** " + code(symloc.sym.name))
    case LabelDefToken(_, strloc) => List("**label definition** " + code(strloc.str))
    case LabelRefToken(_, strloc) => List("**label** " + code(strloc.str))
    case _ => List(code(token.stringPresentation))
  }

  /** For uses of signature entries: the specification that defines the entry. */
  private def definingSpecLine(token: KIVToken): Option[String] = {
    // Only uses of signature entries are looked up, and an operation whose op is null is skipped.
    // A sort use is rebuilt as a TyCo from its symbol and arity to serve as the key.
    val entry: Option[Sigentry] = token match {
      case OperationToken(_, preop) if preop.op != null => Some(preop.op)
      case SortToken(_, tyco) => Some(TyCo(tyco.pretycosym, tyco.pretycoarity))
      case ProcedureToken(_, preproc) => Some(preproc.proc)
      case _ => None
    }
    // Looks the entry up in the project's map for this document's specName; a thrown lookup or a
    // missing key gives no line.
    entry.flatMap(e => Try(KIVWorkspace.getProject(projectUri).getSignatureEntriesDefSpecs(specName).get(e)).toOption.flatten)
      .map(spec => "defined in specification " + code(spec))
  }
}
