package kiv.lemmabase

/** The assertions of the labels named here, which the proof used, changed. */
case class Assertionschanged(changedlabels: List[String]) extends Validstate
