/*
 * Declares no members; its self-type restricts mixing in to Devinfo.
 */
package kiv.project

import kiv.kivstate.Devinfo

trait ReloadUnitDevinfo {
  self: Devinfo =>
}
