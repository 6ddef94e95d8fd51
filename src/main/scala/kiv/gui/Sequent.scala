package kiv.gui

import kiv.communication.ContextNode
import kiv.proof.Seq

/**
 * A sequent as the user interface shows it: its printed text, the sequent, the marked parts of
 * the text and the context tree that maps the text to the sequent's parts.
 */
case class Sequent(text: String, seq: Seq, markings: List[Marking], ctxt: ContextNode)
