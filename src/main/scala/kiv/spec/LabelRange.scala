package kiv.spec

import kiv.util.KivType

/**
 * The labels from fromlabel to tolabel (in the order in which they stand in the declarations).
 */
case class LabelRange(fromlabel: String, tolabel: String) extends KivType {
  /** the labels of the range among the labels (in their order); none if a bound is missing */
  def matchedlabels(labels: List[String]): List[String] = {
    val (i, j) = (labels.indexOf(fromlabel), labels.indexOf(tolabel))
    if (i < 0 || j < 0) Nil else labels.slice(i, j + 1)
  }
}
