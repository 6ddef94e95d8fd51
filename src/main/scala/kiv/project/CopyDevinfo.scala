/*
 * Empty mixin that its self-type restricts to Devinfo; it adds no members.
 */
package kiv.project

import kiv.kivstate.Devinfo

trait CopyDevinfo {
  self: Devinfo =>
}
