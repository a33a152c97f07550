/* Stand-in for the UPA library (written from the project's calls): creates reactors and reactor objects. */
package com.dortevan.upa.valueadd.reactor;

import java.io.IOException;

/**
 * Factory of the reactor and of every option, role and error object.
 */
public final class ReactorFactory
{
    private ReactorFactory()
    {
    }

    /**
     * @param options   the reactor options
     * @param errorInfo filled on failure
     * @return the reactor, or null on failure
     */
    public static Reactor createReactor(ReactorOptions options, ReactorErrorInfo errorInfo)
    {
        try
        {
            return new Reactor(options);
        }
        catch (IOException e)
        {
            errorInfo.set(ReactorReturnCodes.FAILURE, "ReactorFactory.createReactor", e.toString());
            return null;
        }
    }

    /** @return new reactor options */
    public static ReactorOptions createReactorOptions()
    {
        return new ReactorOptions();
    }

    /** @return a new, clear error info */
    public static ReactorErrorInfo createReactorErrorInfo()
    {
        return new ReactorErrorInfo();
    }

    /** @return new dispatch options */
    public static ReactorDispatchOptions createReactorDispatchOptions()
    {
        return new ReactorDispatchOptions();
    }

    /** @return a new consumer role */
    public static ConsumerRole createConsumerRole()
    {
        return new ConsumerRole();
    }

    /** @return a new provider role */
    public static ProviderRole createProviderRole()
    {
        return new ProviderRole();
    }

    /** @return new connect options */
    public static ReactorConnectOptions createReactorConnectOptions()
    {
        return new ReactorConnectOptions();
    }

    /** @return a new host entry for connect options */
    public static ReactorConnectInfo createReactorConnectInfo()
    {
        return new ReactorConnectInfo();
    }

    /** @return new submit options */
    public static ReactorSubmitOptions createReactorSubmitOptions()
    {
        return new ReactorSubmitOptions();
    }

    /** @return new accept options */
    public static ReactorAcceptOptions createReactorAcceptOptions()
    {
        return new ReactorAcceptOptions();
    }

    /** @return a new channel info holder */
    public static ReactorChannelInfo createReactorChannelInfo()
    {
        return new ReactorChannelInfo();
    }

    /** @return new tunnel stream open options */
    public static TunnelStreamOpenOptions createTunnelStreamOpenOptions()
    {
        return new TunnelStreamOpenOptions();
    }

    /** @return new tunnel stream submit options */
    public static TunnelStreamSubmitOptions createTunnelStreamSubmitOptions()
    {
        return new TunnelStreamSubmitOptions();
    }

    /** @return new tunnel stream accept options */
    public static TunnelStreamAcceptOptions createTunnelStreamAcceptOptions()
    {
        return new TunnelStreamAcceptOptions();
    }

    /** @return new tunnel stream reject options */
    public static TunnelStreamRejectOptions createTunnelStreamRejectOptions()
    {
        return new TunnelStreamRejectOptions();
    }
}
