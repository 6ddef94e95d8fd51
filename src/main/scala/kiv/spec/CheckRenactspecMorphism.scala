/*
 * An empty trait whose self-type lets it be mixed only into a Morphism.
 */
package kiv.spec

trait CheckRenactspecMorphism {
  self: Morphism =>
}
