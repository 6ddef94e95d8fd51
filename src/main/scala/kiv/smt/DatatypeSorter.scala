package kiv.smt

import kiv.expr.{TyCo, Type}

/**
 * Orders the data types, arrays, lists and sets so that every sort is declared before it is used
 * by another one. Groups that depend on each other cyclically keep their given order.
 */
object DatatypeSorter {
  sealed abstract class Node {
    def defines: List[TyCo]
    def uses: List[TyCo]
  }
  case class DatatypeNode(dataType: OldDatatype) extends Node {
    def defines = dataType.sortlist
    def uses = dataType.constructorlist.flatMap(c => if (c.isConst) Nil else c.constrop.typ.typelist.flatMap(sorts))
  }
  case class ArrayNode(array: UnconstrainedArrayInstance) extends Node {
    def defines = List(array.sort)
    def uses = array.index :: sorts(array.elem)
  }
  case class ListNode(list: ListInstance) extends Node {
    def defines = List(list.sort)
    def uses = sorts(list.elem)
  }
  case class SetNode(set: SetInstance) extends Node {
    def defines = List(set.sort)
    def uses = sorts(set.elem)
  }

  private def sorts(ty: Type): List[TyCo] = if (ty.sortp) List(ty.toSort) else Nil

  def sortDataTypes(dataTypes: List[OldDatatype], unconstrainedArrayInstances: List[UnconstrainedArrayInstance],
                    listInstances: List[ListInstance], setInstances: List[SetInstance]): List[Node] = {
    var todo: List[Node] = dataTypes.map(DatatypeNode) ::: unconstrainedArrayInstances.map(ArrayNode) :::
                           listInstances.map(ListNode) ::: setInstances.map(SetNode)
    var done: List[Node] = Nil
    while (todo.nonEmpty) {
      val pending = todo.flatMap(_.defines)
      // A node is ready when every sort it uses and that another pending node defines is its own.
      val (ready, rest) = todo.partition(n => n.uses.forall(s => n.defines.contains(s) || !pending.contains(s) ||
                                                             todo.forall(m => (m eq n) || !m.defines.contains(s))))
      if (ready.isEmpty) { done = done ::: todo; todo = Nil }
      else { done = done ::: ready; todo = rest }
    }
    done
  }
}
