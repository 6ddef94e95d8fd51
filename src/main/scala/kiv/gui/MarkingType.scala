package kiv.gui

/**
 * Why a part of a shown sequent is marked: changed by the last rule (ChangedMark), the part the
 * last rule was applied to (RuleMark), or both (RuleChangedMark).
 */
abstract class MarkingType
