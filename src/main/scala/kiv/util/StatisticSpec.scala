package kiv.util

import kiv.spec.Spec

/**
 * Statistics of specifications (mixed into Spec); the project statistics are computed in
 * Statistic.
 */
trait StatisticSpec { self: Spec =>
}
