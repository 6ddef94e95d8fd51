/*
 * Self-typed trait on Spec that declares no members.
 */
package kiv.spec

trait CheckEnrGenDataspecSpec {
  self: Spec =>
}
