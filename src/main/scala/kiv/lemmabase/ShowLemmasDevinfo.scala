package kiv.lemmabase

import kiv.kivstate.Devinfo

trait ShowLemmasDevinfo { self: Devinfo =>
}
