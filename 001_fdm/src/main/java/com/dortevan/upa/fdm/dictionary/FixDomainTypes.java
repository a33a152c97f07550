package com.dortevan.upa.fdm.dictionary;

/**
 * The Class FixDomainTypes gives us qualified settings of RDM definitions of query and messaging domains.
 */
public class FixDomainTypes
{
    private static final Integer MAX_MESSAGE_DOMAIN = 255;

    /**
     * This is the query domain.
     */
    public static final Integer FIX_QUERY_DOMAIN = 157;

    /**
     * This is the query domain formulated for PIXL.
     */
    public static final Integer PIXL_QUERY_DOMAIN = 128;

    /**
     * This is the Messaging domain to use.
     */
    public static final Integer MESSAGING_DOMAIN = MAX_MESSAGE_DOMAIN;

}
