/*
 * Adds no members to Devinfo; only Devinfo may mix it in.
 */
package kiv.project

import kiv.kivstate.Devinfo

trait UninstallDevinfo {
  self: Devinfo =>
}
