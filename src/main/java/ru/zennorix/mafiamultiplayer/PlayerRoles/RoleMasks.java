/*
 * Single-bit role flags and their unions: ALL_EXCEPT_WATCHERS is mafia|citizen (3), ALL_ROLES adds
 * WATCHER (7) and ALL adds NO_ROLE (15); Percentage holds whole-percent limits.
 */
package ru.zennorix.mafiamultiplayer.PlayerRoles;

public class RoleMasks {
    public final static int MASK_MAFIA = 0b0001;

    public final static int MASK_CITIZEN = 0b0010;

    public final static int WATCHER = 0b0100;

    public final static int NO_ROLE = 0b1000;

    public final static int ALL_EXCEPT_WATCHERS = 0b0011;

    public final static int ALL_ROLES = 0b0111;

    public final static int ALL = 0b1111;

    public static class Percentage {
        public final static int PERCENTAGE_CITIZEN = 99;

        public final static int PERCENTAGE_MAFIA = 33;
    }
}
