/*
 * Owner record held by a GuidResponse: a company GUID plus linked accounts kept as untyped Object
 * elements, so each arrives in Gson's generic form.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.api.model.GuidResponse;

public class Owner{
    private String companyGuid;
    private Object[] linkedAccounts ;
    public String getCompanyGuid() {
        return companyGuid;
    }

    public void setCompanyGuid(String companyGuid) {
        this.companyGuid = companyGuid;
    }

    public Object[] getLinkedAccounts() {
        return linkedAccounts;
    }

    public void setLinkedAccounts(Object[] linkedAccounts) {
        this.linkedAccounts = linkedAccounts;
    }

}
