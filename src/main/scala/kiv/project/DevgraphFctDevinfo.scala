/*
 * Empty mixin; its self-type lets only a Devinfo mix it in.
 */
package kiv.project

import kiv.kivstate.Devinfo

trait DevgraphFctDevinfo {
  self: Devinfo =>
}
