/*
 * Crash settings: optional predicates for the crash, its domain, the synced state and the
 * re-execution restriction, plus two flags.
 */
package kiv.parser

import kiv.util.KivType

case class PreCrashSpecification(crashpred: Option[PreExpr], crashdomain: Option[PreExpr], withcrashneutrality: Boolean, syncedpred: Option[PreExpr], reexecrestriction: Option[PreExpr], introducingsynced: Boolean) extends KivType with SourceLocation
