package kiv.gui

/**
 * A tree that the painter can draw (proof trees and other trees, see kiv.proof.Tree).
 */
trait PTTree {
}
