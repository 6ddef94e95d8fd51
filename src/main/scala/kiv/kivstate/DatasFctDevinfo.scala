/*
 * An empty trait whose self-type lets only Devinfo mix it in.
 */
package kiv.kivstate

trait DatasFctDevinfo {
  self: Devinfo =>
}
