package kiv.tl

/**
 * The registry of the rules of the calculus; RGchoose imports it, no member is used yet.
 */
object tlregistry
