package kiv.command

import kiv.util.KivType

/** Where a context menu was opened: at one formula path or at several, with shift pressed or not. */
abstract class Ctxtarg extends KivType {
  def shiftp: Boolean
}
