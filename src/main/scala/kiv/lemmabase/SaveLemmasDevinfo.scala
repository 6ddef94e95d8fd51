package kiv.lemmabase

import kiv.kivstate.Devinfo

trait SaveLemmasDevinfo { self: Devinfo =>
}
