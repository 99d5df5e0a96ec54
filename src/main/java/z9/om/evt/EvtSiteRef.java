/*
 * Embeddable unid and name pair, filled field by field.
 */
package z9.om.evt;

import jakarta.persistence.Embeddable;

/** A copy of a Site's identity. */
@Embeddable
public class EvtSiteRef {
    public Integer unid;
    public String name;
}
