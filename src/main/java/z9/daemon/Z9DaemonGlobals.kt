package z9.daemon

import org.hibernate.SessionFactory
import z9.config.DaemonConfig
import z9.drivers.diagnostics.HealthCheckHandler

/** What every driver shares: the configuration, the database and the health-check handler. */
class Z9DaemonGlobals(
    val daemonConfig: DaemonConfig,
    val sessionFactory: SessionFactory,
    val healthCheckHandler: HealthCheckHandler,
)
