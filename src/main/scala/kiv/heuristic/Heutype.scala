package kiv.heuristic

import kiv.util.KivType

/** The kind of heuristic an instantiation search serves; it values the clauses and sets the border. */
abstract class Heutype extends KivType
