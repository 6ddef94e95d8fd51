package kiv.signature

import kiv.spec.Spec

trait SignatureFctSpec { this: Spec =>
}
