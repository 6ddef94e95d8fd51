package kiv.parser

/** A meta variable for a list of exception handlers ($ehl). */
case class PreMetaHandler(mv: PreMetaVar) extends PreExceptionHandler
