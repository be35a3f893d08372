package com.hd.fashion.provider;

import java.util.List;

/**
 * The values needed to ask a font provider for a font: its authority and package, the query and
 * the certificate sets its signature may match. The certificate list is kept as given (it may be
 * immutable).
 */
public final class ProviderRequest {
    private final String providerAuthority;
    private final String providerPackage;
    private final String query;
    private final List<List<byte[]>> certificates;

    public ProviderRequest(String providerAuthority, String providerPackage, String query,
                           List<List<byte[]>> certificates) {
        this.providerAuthority = providerAuthority;
        this.providerPackage = providerPackage;
        this.query = query;
        this.certificates = certificates;
    }
}
