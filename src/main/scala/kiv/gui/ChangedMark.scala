package kiv.gui

/** See MarkingType. */
case object ChangedMark extends MarkingType
