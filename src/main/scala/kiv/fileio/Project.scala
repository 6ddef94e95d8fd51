package kiv.fileio

/**
 * A project of the projects file: its name and its directory.
 */
case class Project(name: String, path: String)
