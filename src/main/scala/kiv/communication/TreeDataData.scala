package kiv.communication

/**
 * How the user interface is to take a TreeData: as a new drawing of the tree (TreeDataBegin) or
 * as a change of the drawing it shows (TreeDataUpdate).
 */
abstract class TreeDataData
