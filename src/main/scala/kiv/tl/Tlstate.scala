package kiv.tl

import kiv.expr.Xov
import kiv.kivstate.Devinfo
import kiv.proof.Goalinfo
import kiv.rule.Rulearg
import kiv.simplifier.Csimprule

/**
 * The state a temporal logic rule works on: the object st_obj (a Tlseq, a list of premises, a
 * match, ...) and what every rule may read or extend.
 * st_weakenp: 1 where the formula may be replaced by a weaker one, 0 where by a stronger one.
 * st_dnfp: the formula is to be brought into disjunctive (true) or conjunctive (false) form.
 * st_path: the position (context path) the user selected, consumed by the path strategies.
 * st_thearg: the rule argument; st_useds: the simplifier rules and declarations used so far;
 * st_infos: the goal infos of the premises in st_obj.
 */
case class Tlstate[A](st_obj: A, st_weakenp: Int, st_dnfp: Boolean, st_path: List[Int], st_thearg: Rulearg,
                      st_useds: List[Csimprule], st_infos: List[Goalinfo], st_vars: List[Xov],
                      st_allvars: List[Xov], st_devinfo: Devinfo) {
  def setSt_obj[B](obj: B): Tlstate[B] = Tlstate(obj, st_weakenp, st_dnfp, st_path, st_thearg, st_useds, st_infos,
                                                  st_vars, st_allvars, st_devinfo)
  def setSt_weakenp(weakenp: Int): Tlstate[A] = copy(st_weakenp = weakenp)
  def setSt_dnfp(dnfp: Boolean): Tlstate[A] = copy(st_dnfp = dnfp)
  def setSt_path(path: List[Int]): Tlstate[A] = copy(st_path = path)
  def setSt_thearg(arg: Rulearg): Tlstate[A] = copy(st_thearg = arg)
  def setSt_useds(useds: List[Csimprule]): Tlstate[A] = copy(st_useds = useds)
  def setSt_infos(infos: List[Goalinfo]): Tlstate[A] = copy(st_infos = infos)
}
