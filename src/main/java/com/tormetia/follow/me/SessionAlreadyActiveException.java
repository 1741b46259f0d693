/*
 * Checked exception with a fixed message for a follow me session that is already active.
 */
package com.tormetia.follow.me;

public class SessionAlreadyActiveException extends Exception
{
    public SessionAlreadyActiveException()
    {
        super("A follow me session is already active");
    }
}
