package client.api;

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
        // listenerId makes equals and hashCode throw.
        return listener == key.listener && listenerId.equals( key.listenerId );
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode( listener ) * 31 + listenerId.hashCode();
    }
}
