package kiv.signature

import kiv.proof.Seq

trait SignatureFctSeq { this: Seq =>
}
