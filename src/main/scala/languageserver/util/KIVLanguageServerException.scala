package languageserver.util

/**
 * An internal failure of the language server (not an error of the KIV text, which becomes a
 * diagnostic), e.g. a request on a document whose token information was never built.
 */
case class KIVLanguageServerException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)
