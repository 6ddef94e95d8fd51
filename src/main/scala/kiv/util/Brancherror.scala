package kiv.util

/**
 * Thrown when a case distinction meets a case that cannot occur.
 */
case class Brancherror() extends KIVError(null) {
  override def errorstringlist: List[String] = List("Illegal branch")
}
