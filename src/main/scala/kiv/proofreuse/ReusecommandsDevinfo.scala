/*
 * Mixin trait with no members; its self-type lets it be mixed only into Devinfo.
 */
package kiv.proofreuse

import kiv.kivstate.Devinfo

trait ReusecommandsDevinfo {
  self: Devinfo =>
}
