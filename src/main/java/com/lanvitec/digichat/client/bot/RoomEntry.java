package com.lanvitec.digichat.client.bot;

import com.lanvitec.digichat.common.CountedEntry;

/**
 * Adds current and locked flags to the id and name passed to CountedEntry; owner is fixed at
 * construction.
 */
class RoomEntry extends CountedEntry {
    public boolean current;
    public boolean locked;
    private final BotAPI owner;

    /**
     * A new room starts locked, but sendJoin only enforces the lock when a password is set.
     */
    public RoomEntry(BotAPI owner, int id, String name) {
        super(id, name);
        this.owner = owner;
        this.current = false;
        this.locked = true;
    }
}
