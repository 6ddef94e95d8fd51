/*
 * Holds no members; its self-type lets only a Devinfo mix it in.
 */
package kiv.command

import kiv.kivstate.Devinfo

trait LemmaPopupDevinfo {
  self: Devinfo =>
}
