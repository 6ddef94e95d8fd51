package kiv.project

import kiv.spec.Spec

/** A specification of the development graph: the specifications it uses and (once installed) the specification. */
case class Devspec(override val specname: String, override val specstatus: Unitstatus, override val specusing: List[String],
                   override val specspec: Option[Spec], libp: Boolean, libname: String) extends Devunit {
  def unitname: Unitname = Specname(specname)
  def unitstatus: Unitstatus = specstatus
}
