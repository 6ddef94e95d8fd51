/*
 * Empty trait whose self-type lets only Devinfo mix it in.
 */
package kiv.lemmabase

import kiv.kivstate.Devinfo

trait RenameLemmasDevinfo { self: Devinfo =>
}
