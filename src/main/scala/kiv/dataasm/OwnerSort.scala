package kiv.dataasm

import kiv.expr.{Op, Type}
import kiv.util.KivType

/**
 * The sort of owners of a concurrent data ASM with its predicates: readp (o.r?(tid), thread tid
 * may read what o owns), writep (o.w?(tid)) and rely (owner-rely(tid, o, o'), how the
 * environment of tid may change an owner).
 */
case class OwnerSort(owner: Type, readp: Op, writep: Op, rely: Op) extends KivType
