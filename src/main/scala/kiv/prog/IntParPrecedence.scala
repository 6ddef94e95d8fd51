package kiv.prog

/**
 * Which side of an interleaved parallel composition may step: both (PrecSame), the left or the
 * right one first, or one side only because the other is blocked.
 */
sealed abstract class IntParPrecedence

case object PrecSame extends IntParPrecedence
case object PrecLeft extends IntParPrecedence
case object PrecRight extends IntParPrecedence
case object PrecLeftBlocked extends IntParPrecedence
case object PrecRightBlocked extends IntParPrecedence
