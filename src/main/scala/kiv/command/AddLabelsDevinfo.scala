/*
 * Declares no members; its self-type lets it be mixed only into Devinfo.
 */
package kiv.command

import kiv.kivstate.Devinfo

trait AddLabelsDevinfo {
  self: Devinfo =>
}
