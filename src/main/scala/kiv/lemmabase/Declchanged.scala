package kiv.lemmabase

/** The declaration of the lemma changed; the list names the changed procedures. */
case class Declchanged(changedprocs: List[String]) extends Validstate
