package kiv.gui

/** See MarkingType. */
case object RuleChangedMark extends MarkingType
