package kiv.mvmatch

import kiv.util.KivType

/** A pattern that, instantiated with a match, gives an object of type T. */
trait Pat[+T] extends KivType
