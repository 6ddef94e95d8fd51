package kiv.signature

import kiv.spec.Spec

trait SignatureFctSpec { this: Spec =>
  /** The signature of the specification without its parameter. */
  def spectargetsignature: Signature = specsignature.rawsignature_difference(specparamsignature)
}
