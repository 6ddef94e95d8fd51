package kiv.spec

import kiv.util.KivType

/**
 * An option of a reduced data ASM: relabelling of the reduced declarations (relabelp) or keeping
 * of their labels (keeplabelp).
 */
abstract class DataASMReductionOption extends KivType {
  def relabelp: Boolean = false
  def keeplabelp: Boolean = false
}
