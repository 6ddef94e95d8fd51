/*
 * Adds no members to Devinfo; the self-type allows only Devinfo subclasses.
 */
package kiv.project

import kiv.kivstate.Devinfo

trait RenameDevinfo {
  self: Devinfo =>
}
