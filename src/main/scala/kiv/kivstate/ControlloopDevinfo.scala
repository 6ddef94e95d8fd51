package kiv.kivstate

import kiv.communication.CosiCommand
import kiv.util.Basicfuns

trait ControlloopDevinfo {
  self: Devinfo =>

  /**
   * One step of the control loop: runs the next pending command (a failing command that may be
   * tried leaves the state unchanged), or, without pending commands, the next command of the user.
   */
  def apply_a_command: Devinfo = devinfocurrentcommands match {
    case (cmd, tryp) :: rest =>
      val devinfo = copy(devinfocurrentcommands = rest, devinfononinteractivep = rest.nonEmpty)
      if (tryp) Basicfuns.orl(devinfo.run_command(cmd), devinfo) else devinfo.run_command(cmd)
    case Nil => run_command(read_user_command)
  }

  /** The next command of the user (from the dialog). */
  def read_user_command: CosiCommand = ???

  /** Runs the command. */
  def run_command(cmd: CosiCommand): Devinfo = ???
}
