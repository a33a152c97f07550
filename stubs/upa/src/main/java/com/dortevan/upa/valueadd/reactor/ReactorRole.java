/* Stand-in for the UPA library (written from the project's calls): callbacks shared by the consumer and provider roles. */
package com.dortevan.upa.valueadd.reactor;

/**
 * The callbacks a role gives the reactor: channel events, login, directory and dictionary messages, and everything
 * else.
 */
abstract class ReactorRole
{
    ReactorChannelEventCallback channelEventCallback;
    DefaultMsgCallback defaultMsgCallback;
    RDMLoginMsgCallback loginMsgCallback;
    RDMDirectoryMsgCallback directoryMsgCallback;
    RDMDictionaryMsgCallback dictionaryMsgCallback;

    /** @param callback receives channel events */
    public void channelEventCallback(ReactorChannelEventCallback callback)
    {
        channelEventCallback = callback;
    }

    /** @param callback receives messages of the other domains */
    public void defaultMsgCallback(DefaultMsgCallback callback)
    {
        defaultMsgCallback = callback;
    }

    /** @param callback receives login messages */
    public void loginMsgCallback(RDMLoginMsgCallback callback)
    {
        loginMsgCallback = callback;
    }

    /** @param callback receives source directory messages */
    public void directoryMsgCallback(RDMDirectoryMsgCallback callback)
    {
        directoryMsgCallback = callback;
    }

    /** @param callback receives dictionary messages */
    public void dictionaryMsgCallback(RDMDictionaryMsgCallback callback)
    {
        dictionaryMsgCallback = callback;
    }
}
