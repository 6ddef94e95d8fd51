package kiv.gui

/** See MarkingType. */
case object RuleMark extends MarkingType
