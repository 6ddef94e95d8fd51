/*
 * Holds no members; its self-type lets only a PatExpr mix it in.
 */
package kiv.command

import kiv.mvmatch.PatExpr

trait PatternsPatExpr {
  self: PatExpr =>
}
