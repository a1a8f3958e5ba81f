// Stand-in for Bukkit's Particle (Paper API is not served here): the particles the plug-ins show.
package org.bukkit;

public enum Particle {
    CLOUD, DUST_COLOR_TRANSITION, HEART, END_ROD;

    public static class DustTransition {
        private final Color from;
        private final Color to;
        private final float size;

        public DustTransition(Color from, Color to, float size) {
            this.from = from;
            this.to = to;
            this.size = size;
        }

        @Override
        public String toString() {
            return "dust " + from + " -> " + to + " size " + size;
        }
    }
}
