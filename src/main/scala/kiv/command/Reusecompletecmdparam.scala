/*
 * Bundles eight fields (four string lists, a proof-step count, saved Options, a console flag and
 * CosiCommands) into one immutable case class value.
 */
package kiv.command

import kiv.communication.CosiCommand
import kiv.kivstate.Options

/**
 * As a case class, it gets structural equality and copy, so one field can be replaced while the
 * others are kept.
 */
case class Reusecompletecmdparam(reusecompletetodo: List[String],
                                 reusecompletesuccess: List[String],
                                 reusecompletefailure: List[String],
                                 reusecompleteheus: List[String],
                                 reusecompleteproofsteps: Int,
                                 reusecompleteoldoptions: Options,
                                 reusedisplayresultsconsole: Boolean,
                                 reusecompletecommands: List[CosiCommand]){}
