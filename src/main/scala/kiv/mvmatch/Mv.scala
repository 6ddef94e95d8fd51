package kiv.mvmatch

import kiv.signature.MVentry
import scala.collection.mutable.HashMap

/** Matches: the objects bound to the meta variables. */
object Mv {
  type MVMatch = HashMap[MVentry, Any]
  def newMVMatch(): MVMatch = new HashMap[MVentry, Any]()
}
