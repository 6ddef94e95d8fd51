/*
 * An empty trait whose self-type lets only SpeclemmabaseList mix it in.
 */
package kiv.spec

import kiv.lemmabase.SpeclemmabaseList

trait SpecFctSpeclemmabaseList {
  self: SpeclemmabaseList =>
}
