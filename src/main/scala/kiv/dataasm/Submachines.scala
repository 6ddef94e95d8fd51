package kiv.dataasm

import kiv.parser.Machine
import kiv.spec.Spec

object Submachines {

  /**
   * The machines that specifications using speclist can use as submachines: the data ASMs of
   * speclist and the machines each of them sees, each name once (the first one found).
   */
  def getSubmachines(speclist: List[Spec]): List[Machine] =
    speclist.flatMap(spec => Machine.spec2machine(spec).toList ::: spec.availablesubmachines).distinctBy(_.name)
}
