package kiv.prog

import kiv.util.KivType

/**
 * Where an assertion holds: everywhere, in the named proofs or in the named specifications.
 */
abstract class AssertionScope extends KivType
