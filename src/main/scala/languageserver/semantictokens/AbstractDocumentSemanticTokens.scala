package languageserver.semantictokens

import languageserver.documents.KIVDocument

/**
 * The semantic tokens of a kind of document: a document trait extends it and gives the locations
 * of every kind of token (declared in SemantikTokenInformation) from its parse trees.
 */
trait AbstractDocumentSemanticTokens extends SemantikTokenInformation {
  self: KIVDocument =>
}
