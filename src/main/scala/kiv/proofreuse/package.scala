package kiv

package object proofreuse {
  /** whether the message says that the replayed step was left out */
  def leave_out_message(mess: String): Boolean = mess == ReplayAdjust.param_left_out
}
