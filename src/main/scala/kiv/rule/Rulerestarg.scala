package kiv.rule

import kiv.util.{KivType, Typeerror}

/**
 * What a rule hands on to its update function besides the tree: the position it worked on, the
 * goalinfos of new premises, ...
 */
abstract class Rulerestarg extends KivType {
  def thefmaposrestarg: Fmapos = throw Typeerror(List(getClass.getSimpleName + ".thefmaposrestarg undefined"))
}
