/*
 * Empty mixin that its self-type restricts to Module; it adds no members.
 */
package kiv.project

import kiv.module.Module

trait DevreloadModule {
  self: Module =>
}
