package kiv.command

import kiv.spec.Spec

trait HtmlSpec {
  self: Spec =>
}
