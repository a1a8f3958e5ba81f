package com.cyvezo.exampleplugin.model;

public enum RestoreScope {
    /** Restore every supported section. */
    ALL,
    /** Restore world data only. */
    WORLDS,
    /** Restore plugin data only. */
    PLUGINS,
    /** Restore config data only. */
    CONFIG;

    /**
     * Parse scope argument.
     *
     * @param raw raw argument value
     * @return parsed restore scope
     */
    public static RestoreScope fromArgument(String raw) {
        if (raw == null || raw.isBlank()) {
            return ALL;
        }

        return switch (raw.toLowerCase()) {
            case "world", "worlds" -> WORLDS;
            case "plugin", "plugins" -> PLUGINS;
            case "config" -> CONFIG;
            default -> ALL;
        };
    }
}
