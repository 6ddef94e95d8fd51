package kiv.kivstate

import kiv.util.KivType

/**
 * The state of the system in a unit: no unit selected, no proof, a proof without goals, or a
 * proof with a current goal; cntexp says whether counter examples are searched (strong mode).
 */
abstract class Sysstate extends KivType {
  def cntexp: Boolean
}
