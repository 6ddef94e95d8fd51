/*
 * Holds one proof node's Seq, History, Goalinfo, Treepath and nodefromrule in an immutable case
 * class. Each setter returns a new Nodeinfo with only that field replaced and leaves the receiver
 * unchanged.
 */
package kiv.proofreuse
import kiv.proof.{Seq,History,Goalinfo,Treepath}
import kiv.util.{KivType, Fileerror}

case class Nodeinfo(nodeseq: Seq, nodehist: History, nodegoalinfo: Goalinfo, treepath: Treepath, nodefromrule: Int) extends KivType {
  def nodeinfop = true
  def setNodeseq(x : Seq) = Nodeinfo(x, nodehist, nodegoalinfo, treepath, nodefromrule)
  def setNodehist(x : History) = Nodeinfo(nodeseq, x, nodegoalinfo, treepath, nodefromrule)
  def setNodegoalinfo(x : Goalinfo) = Nodeinfo(nodeseq, nodehist, x, treepath, nodefromrule)
  def setTreepath(x :Treepath) = Nodeinfo(nodeseq, nodehist, nodegoalinfo, x, nodefromrule)
  def setNodefromrule(x : Int) = Nodeinfo(nodeseq, nodehist, nodegoalinfo, treepath, x)
  /**
   * Saving always fails with a Fileerror, so a Nodeinfo cannot be written out through convertSave.
   */
  override def convertSave : (String, List[Any]) = throw new Fileerror(List("Cannot save Nodeinfo"))
}
