package client.api;

import java.util.Objects;

public final class ListenerKey<L>
{
    private Object listener;
    private String listenerId;

    @Override
    public boolean equals( Object object )
    {
        if ( this == object )
            return true;

        if ( !( object instanceof ListenerKey ) )
            return false;

        ListenerKey<?> key = ( ListenerKey<?> ) object;
        // listener is compared by identity, to match identityHashCode in hashCode. A null
        // listenerId is compared and hashed as null.
        return listener == key.listener && Objects.equals( listenerId, key.listenerId );
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode( listener ) * 31 + Objects.hashCode( listenerId );
    }
}
