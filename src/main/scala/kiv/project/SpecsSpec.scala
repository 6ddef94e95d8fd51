/*
 * Declares no members; its self-type lets only Spec mix it in.
 */
package kiv.project

import kiv.spec.Spec

trait SpecsSpec {
  self: Spec =>
}
