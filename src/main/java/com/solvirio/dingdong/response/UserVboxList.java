/*
 * Holds the speaker entries of an account's list reply.
 */
package com.solvirio.dingdong.response;

import java.util.List;

public class UserVboxList {
    public List<VBoxEntry> vboxes;
}
