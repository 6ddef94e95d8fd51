package kiv.smt

import kiv.expr.TyCo
import kiv.proof.Seq

/**
 * A group of data types defined together (in specification specname, instance instname): their
 * sorts, their constructors, whether they are freely generated, and for each sort the
 * extensionality axiom, if there is one.
 */
case class OldDatatype(specname: String, instname: String, sortlist: List[TyCo], constructorlist: List[Constructor],
                       freely: Boolean, extensionalityAxioms: List[Option[(KIVLemmaName, Seq)]])
