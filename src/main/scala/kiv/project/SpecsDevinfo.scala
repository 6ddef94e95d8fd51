/*
 * Adds no members; the self-type restricts this trait to Devinfo.
 */
package kiv.project

import kiv.kivstate.Devinfo

trait SpecsDevinfo {
  self: Devinfo =>
}
