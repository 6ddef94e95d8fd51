package kiv.smt

import kiv.expr.Op

/** The operations of a list instance that map to sequence operations of the solver. */
case class SequenceOps(oneop: Op, appendop: Option[Op], lengthop: Op,
                       firstnop: Option[Op], restnop: Option[Op], lastnop: Option[Op], butlastnop: Option[Op],
                       sublistop: Option[Op], positionop: Option[Op], getop: Option[Op], memberop: Option[Op],
                       prefixop: Option[Op], postfixop: Option[Op],
                       extractop: Op, indexofop: Op, atop: Op, containsop: Op)
