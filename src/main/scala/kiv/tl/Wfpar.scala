package kiv.tl

/**
 * The well-founded interleaving lemmas; TLToplevel imports them, no member is used yet.
 */
object Wfpar
