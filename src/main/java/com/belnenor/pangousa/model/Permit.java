/*
 * Carries one permit record in public mutable fields with no validation, and toString renders
 * every field in declaration order. The fixed serialVersionUID keeps previously serialized
 * instances readable as long as the field layout stays compatible.
 */
package com.belnenor.pangousa.model;

import java.io.Serializable;

public class Permit implements Serializable {

    private static final long serialVersionUID = 1L;
    public int authRenew;
    public String content;
    public long start_time;
    public long end_time;
    public boolean isReadOnly;
    /**
     * An int, unlike the boolean isReadOnly, so readers compare it numerically.
     */
    public int isSupportAutoRenew;
    public int permit_id;
    public int permit_type;
    public String permit_name;

    @Override
    public String toString() {
        return "Permit{" +
                "authRenew=" + authRenew +
                ", content='" + content + '\'' +
                ", start_time=" + start_time +
                ", end_time=" + end_time +
                ", isReadOnly=" + isReadOnly +
                ", isSupportAutoRenew=" + isSupportAutoRenew +
                ", permit_id=" + permit_id +
                ", permit_type=" + permit_type +
                ", permit_name='" + permit_name + '\'' +
                '}';
    }
}
