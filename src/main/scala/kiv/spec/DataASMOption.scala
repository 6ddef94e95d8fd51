package kiv.spec

import kiv.util.KivType

/** An option of a data ASM (see DataASMOptions). */
abstract class DataASMOption extends KivType {
  def apply_morphism(morphism: Morphism): DataASMOption = this
}
