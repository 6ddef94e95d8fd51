package languageserver.semantictokens

import org.eclipse.lsp4j.{SemanticTokenTypes => LSPTypes}

import scala.jdk.CollectionConverters._

/**
 * The legend of the semantic tokens: the name of each token type, at the index of its id in
 * SemanticTokenTypes. Kinds that LSP knows get its standard names, so that any client colours
 * them; the others get names of their own. KIV tokens have no modifiers.
 */
object SemanticTokensLegend {
  import SemanticTokenTypes._

  val tokenTypeNames: Map[SemanticTokenTypes.Value, String] = Map(
    KEYWORD -> LSPTypes.Keyword,
    THEOREM -> "theorem",
    SPECIFICATION -> LSPTypes.Namespace,
    SORT -> LSPTypes.Type,
    VARIABLE -> LSPTypes.Variable,
    UNDECLARED_VARIABLE -> "undeclaredVariable",
    META_VARIABLE -> LSPTypes.TypeParameter,
    OP -> LSPTypes.Function,
    STRING -> LSPTypes.String,
    NUMERAL -> LSPTypes.Number,
    PROGRAM -> "program",
    PROCEDURE -> LSPTypes.Method,
    COMMENT -> LSPTypes.Comment,
    ANNOTATION -> LSPTypes.Decorator,
    LABEL -> "label",
    NAME -> LSPTypes.Property
  )

  val KIV_SEMANTIC_TOKENS_LEGEND: org.eclipse.lsp4j.SemanticTokensLegend =
    new org.eclipse.lsp4j.SemanticTokensLegend(new java.util.ArrayList(SemanticTokenTypes.values.toList.map(tokenTypeNames).asJava),
      new java.util.ArrayList[String]())
}
