/*
 * Devinfo mixin trait; it declares no members.
 */
package kiv.lemmabase

import kiv.kivstate.Devinfo

trait TocosiDevinfo { self: Devinfo =>
}
