/*
 * A specification paired with strloc, whose location gives the node's span.
 */
package kiv.parser

import kiv.spec.Spec
import kiv.util.KivType

case class SpecAndLocation(spec: Spec, strloc: StringAndLocation) extends KivType with SourceLocation
