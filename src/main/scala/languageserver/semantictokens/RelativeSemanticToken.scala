package languageserver.semantictokens

/** A semantic token in the encoding of LSP: its five integers, place relative to the previous token. */
case class RelativeSemanticToken(deltaLine: Int, deltaStartChar: Int, length: Int, tokenType: Int, tokenModifiers: Int)
