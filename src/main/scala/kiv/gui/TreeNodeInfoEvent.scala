package kiv.gui

import kiv.proof.History

/**
 * What the selected node of tree window id allows, for the user interface's menus: prune (a rule
 * was applied), the rule history if the node has one, open goal, goal info present, validation
 * present, collapsed, collapseable, has a comment, comment editable.
 */
case class TreeNodeInfoEvent(id: Int, prune: Boolean, opthistory: Option[History], opengoal: Boolean,
                             ginfo: Boolean, validation: Boolean, collapsed: Boolean, collapseable: Boolean,
                             has_comment: Boolean, editable_comment: Boolean) extends JKIVEvent
