/*
 * Builds a new Machine from this one with its declarations, thread id, crash, data ASM type, state
 * lists, options and available submachines mapped through the morphism. Its name and used
 * submachines are carried over unchanged.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.prog.Opdeclaration0
import kiv.parser.Machine

//extension for machines

trait ApplyMorphismMachine { self: Machine =>
  def apply_morphism (morphism : Morphism) : Machine = {
    // Simply maps f over the list; used for the state, local state and ghost state variables, each
    // renamed through ap_morphism_xov.
    def marroption (f : Xov=>Xov, l : List[Xov]) : List[Xov] = l map f

    def mapproc = (decl:Opdeclaration0) => decl apply_morphism morphism

    val decl_ = this.decllist map mapproc
    
    val theothreadid = this.threadid map (_ ap_morphism_xov morphism)

    val theocrash = this.crash apply_morphism morphism
    
    val theodataasmtype = this.dataasmtype apply_morphism morphism
    
    val theostate = marroption(_ ap_morphism_xov morphism, this.state)
    
    val theolocalstate = marroption(_ ap_morphism_xov morphism, this.localstate)

    val theoghoststate = marroption(_ ap_morphism_xov morphism, this.ghoststate)

    val theooptions = this.options map (_ apply_morphism morphism)

    val theoavailablesubmachines = this.availablesubmachines map (_ apply_morphism morphism)

    val theousedsubmachines = this.usedsubmachines

    new Machine(this.name, decl_, theothreadid, theocrash, theodataasmtype, theostate, theolocalstate, theoghoststate, theooptions, theoavailablesubmachines, theousedsubmachines)  
  }
}
