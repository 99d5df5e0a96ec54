/*
 * Base of one run of a device creation template: it carries the node, language and params, and
 * generateData turns them into the unsaved objects for new devices, which are returned in
 * DevCreationTemplateDataResult for the caller to save in order.
 */
package z9.db.importexport.demodata

import org.hibernate.Session
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.dev.Dev

/**
 * One run of a device creation template: from its params, generateData builds the (unsaved)
 * objects that make up the new device(s); the caller saves them.
 */
abstract class DevCreationTemplateData(
    val nodeId: Long?,
    val language: String?,
    val devCreationTemplateParams: DevCreationTemplateParams,
) {
    /**
     * Objects are built under the given parentDev and node; account may be null.
     */
    abstract fun generateData(session: Session, node: Node, parentDev: Dev, account: Account?): DevCreationTemplateDataResult
}
