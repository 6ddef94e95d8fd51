/*
 * An empty trait that can only be mixed into kiv.proof.Seq; it adds no members.
 */
package kiv.expr

import kiv.proof.Seq

trait FreeSeqOld { self: Seq =>
}
