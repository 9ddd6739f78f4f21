/*
 * Identifies an API client by the triple of Api, options and tag, so that equal triples act as one
 * key in hash-based collections.
 */
package client.api;

import common.ObjectEquality;
import gms.api.Api;

public final class ApiKey<O extends Api.ApiOptions>
{
    private final Api api;
    private final Api.ApiOptions options;
    private final String tag;
    private final int hash;

    private ApiKey( Api api, Api.ApiOptions options, String tag )
    {
        this.api = api;
        this.options = options;
        this.tag = tag;

        // The hash is taken once from the same three values that equals compares, and hashCode
        // returns this cached value.
        hash = ObjectEquality.hash( api, options, tag );
    }

    static public final < O extends Api.ApiOptions > ApiKey< O > of( Api< O > api, O options, String tag )
    {
        return new ApiKey<>( api, options, tag );
    }

    public final String getApiName()
    {
        return api.getName();
    }

    @Override
    public final boolean equals( Object object )
    {
        if ( object == null )
        {
            return false;
        }
        else if ( object == this )
        {
            return true;
        }
        else if ( !( object instanceof ApiKey ) )
        {
            return false;
        }

        ApiKey that = ( ApiKey ) object;
        // All three fields must match; the type parameter O plays no part, because only the stored
        // values are compared.
        return ( ObjectEquality.equal( this.api, that.api ) ) &&
            ( ObjectEquality.equal( this.options, that.options ) ) &&
            ( ObjectEquality.equal( this.tag, that.tag ) );
    }

    @Override
    public final int hashCode()
    {
        return hash;
    }
}
