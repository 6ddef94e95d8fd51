/*
 * Declares no members; its self-type lets only Devinfo mix it in.
 */
package kiv.project

import kiv.kivstate.Devinfo

trait SelectDevinfo {
  self: Devinfo =>
}
