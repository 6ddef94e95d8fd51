package kiv.parser

/** A meta variable for a list of exception specifications ($esl). */
case class PreMetaExceptionSpecification(mv: PreMetaVar) extends PreExceptionSpecification
