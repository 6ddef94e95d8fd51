package kiv.dataasm

import kiv.spec.{DataASMRenamingSpec, DataASMSpec7, Spec, Varren}

/** The renaming of data ASMs. */
object Renaming {

  /**
   * The specification specname of the data ASM dataasm (of basespec) with its state renamed by
   * varrens and the ASMs (itself and its submachines) renamed by nameRenaming.
   */
  def mkdataasmrenamingspec(specname: String, basespec: Spec, dataasm: DataASMSpec7, varrens: List[Varren],
                            nameRenaming: Map[Symbol, Symbol]): Spec =
    DataASMRenamingSpec(specname, basespec, dataasm, renameDataASM(dataasm, varrens, nameRenaming), varrens, nameRenaming)

  /** The data ASM with its state variables renamed by varrens and the ASM names by nameRenaming. */
  def renameDataASM(dataasm: DataASMSpec7, varrens: List[Varren], nameRenaming: Map[Symbol, Symbol]): DataASMSpec7 = ???
}
