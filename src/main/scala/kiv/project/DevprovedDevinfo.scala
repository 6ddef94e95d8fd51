/*
 * Empty mixin for Devinfo, enforced by its self-type; it adds no members.
 */
package kiv.project

import kiv.kivstate.Devinfo

trait DevprovedDevinfo {
  self: Devinfo =>
}
