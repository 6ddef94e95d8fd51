package kiv.lemmabase

import kiv.kivstate.Devinfo

trait BeginProofDevinfo { self: Devinfo =>
}
