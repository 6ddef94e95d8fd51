package kiv.proof

/** Functions on proof trees. */
trait TreeFctTree {
  self: Tree =>
}
