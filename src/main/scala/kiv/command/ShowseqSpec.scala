/*
 * Holds no members; its self-type lets only a Spec mix it in.
 */
package kiv.command

import kiv.spec.Spec

trait ShowseqSpec {
  self: Spec =>
}
