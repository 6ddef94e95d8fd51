/*
 * Empty trait whose self-type lets only Tree mix it in.
 */
package kiv.lemmabase

import kiv.proof.Tree

trait RenameLemmasTree { self: Tree =>
}
