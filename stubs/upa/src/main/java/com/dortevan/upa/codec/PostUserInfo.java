/* Stand-in for the UPA library (written from the project's calls): poster identity of a PostMsg. */
package com.dortevan.upa.codec;

/**
 * The poster's address and user id.
 */
public class PostUserInfo
{
    private long userAddr;
    private long userId;

    PostUserInfo()
    {
    }

    /** Resets both fields. */
    public void clear()
    {
        userAddr = 0;
        userId = 0;
    }

    /** @return the user address */
    public long userAddr()
    {
        return userAddr;
    }

    /** @param a the user address */
    public void userAddr(long a)
    {
        userAddr = a;
    }

    /** @return the user id */
    public long userId()
    {
        return userId;
    }

    /** @param id the user id */
    public void userId(long id)
    {
        userId = id;
    }
}
