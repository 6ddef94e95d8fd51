package kiv.tl

import kiv.util.Hashval
import kiv.tl.Param.MT

/**
 * The primitive form of a strategy from the goal O down to a part I: prims_downfun selects the
 * part (failing if the strategy does not apply) together with the match it made, prims_upfun
 * puts the changed part back into the old goal.
 */
case class Primstrategy[O, I](prims_hash: Hashval, prims_down: Tlstate[O] => (Tlstate[I], MT),
                              prims_up: (Tlstate[O], MT, Tlstate[I]) => Tlstate[O]) {
  def prims_downfun(): Tlstate[O] => (Tlstate[I], MT) = prims_down
  def prims_downfun(state: Tlstate[O]): (Tlstate[I], MT) = prims_down(state)
  def prims_upfun(): (Tlstate[O], MT, Tlstate[I]) => Tlstate[O] = prims_up
  def prims_upfun(state: Tlstate[O], mt: MT, rulestate: Tlstate[I]): Tlstate[O] = prims_up(state, mt, rulestate)
}
