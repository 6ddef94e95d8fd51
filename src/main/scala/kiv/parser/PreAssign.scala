/*
 * The common base of assignment trees such as PreAsg and PreCasg; it declares no members.
 */
package kiv.parser

import kiv.util.KivType

abstract class PreAssign extends KivType with SourceLocation
